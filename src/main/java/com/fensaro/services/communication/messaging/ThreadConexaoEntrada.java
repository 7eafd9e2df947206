package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoNenhumaThreadDisponivel;
import com.fensaro.services.communication.access.ExcecaoServicoNaoDefinido;
import com.fensaro.services.communication.messaging.filetransfer.ConstantesTransfArquivos;
import com.fensaro.services.communication.util.ClassUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Esta classe eh uma Thread que trata uma determinada conexao de entrada
 * estabelecida com o servico local por outro servico. A mesma atende a um
 * objeto Conector, que possui uma conexao ao qual se deve atender, uma
 * referencia a Thread controladora da fila de entrada do sistema-local
 * e uma referencia ao repositorio de mensagens de entrada.</p>
 * <p>Em modo multi-mensagem, ela permanece tratando mensagens vindas pela
 * conexao atribuida ateh que ocorra um erro de conexao ou que a conexao
 * deva ser mantida para outro uso.</p>
 * <p>Para cada mensagem recebida, ela faz a autenticacao do cabecalho, para
 * certificar-se que a mensagem nasceu em um sistema do tipo CSI, e entao
 * passa a mensagem para as camadas apropriadas de acordo com o seu tipo:
 * mensagens imediatas sao tratadas de forma sincrona (ou colocadas na fila
 * de entrada, caso haja tratador nao imediato registrado para elas),
 * mensagens assincronas sao colocadas na fila de entrada e mensagens
 * assincronas prioritarias sao gravadas no repositorio de entrada.</p>
 *
 * @see GerenciadorDeConexoes
 * @see RepositorioDeMensagens
 **/

final class ThreadConexaoEntrada extends Thread implements ConstantesLocais,
		ConstantesTransfArquivos
{
	private static final Logger
			LOGGER = LoggerFactory.getLogger( ThreadConexaoEntrada.class );
	private static String
			logSrc = ClassUtil.obterNomeSimplesClasse( ThreadConexaoEntrada.class );

	private Conector
			conexao;
	private Servico
			svcRemoto;
	private ThreadControleFilaEntrada
			threadControleFilaEntrada;
	private RepositorioDeMensagens
			repEntrada;
	private GerenciadorDeConexoes
			gerConexoes;
	private boolean
			multiMensagem = false,
			finalizar = false;

	ThreadConexaoEntrada(
	        Conector conexao,
            ThreadControleFilaEntrada threadControleFilaEntrada,
            RepositorioDeMensagens repEntrada, boolean multiMensagem,
            GerenciadorDeConexoes gerConexoes )
        throws ExcecaoNenhumaThreadDisponivel
	{
		this.conexao = conexao;
		this.threadControleFilaEntrada = threadControleFilaEntrada;
		this.repEntrada = repEntrada;
		this.multiMensagem = multiMensagem;
		this.gerConexoes = gerConexoes;

		try
		{
			svcRemoto = conexao.getServicoRemoto();
		}

		catch ( ExcecaoServicoNaoDefinido e )
		{
			throw new ExcecaoNenhumaThreadDisponivel( "COM013" );
		}
	}

	@Override
	public void run()
	{
		String
				msgDebug = logSrc + "::run() -> ";
		finalizar = !multiMensagem;

		do
		{
			Exception
					erroConexao = null;
			boolean
                    manterConexao = false;

			try
			{
				if ( multiMensagem )
				{
					// Setar o timeout para "aguardar indefinidamente"
					// para a conexao...
					conexao.setTimeout( 0 );
				}

				try
				{
					manterConexao = trataConexaoEntrada();
				}

				catch ( SocketTimeoutException ste )
				{
					LOGGER.error(
							msgDebug +	"socket timeout!" );

					if ( multiMensagem )
						continue;

					throw ste;
				}
			}

			catch ( ExcecaoConexaoNaoEstabelecida e )
			{
				LOGGER.error( msgDebug +
						"erro conexao nao estabelecida com " + svcRemoto.toStrLog(), e );

				erroConexao = e;
			}

			catch ( EOFException e )
			{
				LOGGER.error( msgDebug +
						"desconectado pelo sistema remoto " + svcRemoto.toStrLog(), e );

				erroConexao = e;
			}

			catch ( IOException e )
			{
				LOGGER.error( msgDebug +
						"erro de I/O conexao com " + svcRemoto.toStrLog(), e );

				erroConexao = e;
			}

			catch ( Exception e )
			{
				LOGGER.error( msgDebug +
						"erro tratando entrada vinda de " + svcRemoto.toStrLog(), e );
			}

			finally
			{
				if ( ( multiMensagem == false && manterConexao == false ) || ( erroConexao != null ) )
				{
                    gerConexoes.desalocarConexaoEntrante(
                            conexao, erroConexao != null );
				}

				else
				{
					LOGGER.info( msgDebug +
							"a conexao foi mantida!" );

					if ( manterConexao )
						finalizar = true;
				}

				if ( erroConexao != null )
					finalizar = true;
			}
		}

		while ( finalizar == false );

		LOGGER.info( msgDebug +
				"finalizando a thread de entrada para " + svcRemoto.toStrLog() );
	}

	/**
	 * Este metodo efetivamente trata uma mensagem vinda de um dado
	 * sistema remoto<br>
	 * A thread esperara por uma mensagem do sistema remoto atraves da conexao
	 * de entrada dada, e a mesma serah tratada adequadamente assim que chegar<br>
	 * Caso a mensagem recebida seja uma solicitacao interna de conexao
	 * (transferencia de arquivos ou conexao permanente) e o seu tratamento
	 * indique que a conexao deve ser mantida, este metodo retorna
	 * <code>true</code><br>
	 * Este metodo decide o que fazer com a propria mensagem de acordo com o
	 * tipo de mensagem informado no cabecalho<br>
	 * <br>
	 * @return
	 * boolean: true, caso a conexao deva ser mantida para o tratamento
	 * solicitado, do contrario, devolve false
	 */

	private boolean trataConexaoEntrada()
			throws ExcecaoConexaoNaoEstabelecida, IOException, ClassNotFoundException
	{
		String
				msgDebug = logSrc + "::trataConexaoEntrada() -> ";
		InputStream
				entrada = conexao.getFluxoEntrada();
		OutputStream
                saida = conexao.getFluxoSaida();
		CabecalhoMensagem
                cabec = ( CabecalhoMensagem )
                    TransmissorDeMensagens.recebeObjetoSerializado( entrada );
		String
				aut = cabec.getAutenticacao();

		if ( ( ( aut.startsWith( "Msg " ) ) &&
                ( aut.endsWith( " (CSI)" ) ) ) )
		{
			LOGGER.debug( msgDebug +
					"cabec: id svc origem = '" + cabec.getIdServicoOrigem() + "'" );

			LOGGER.debug( msgDebug +
					"conexao origem: " + svcRemoto.toStrLog() );

			String
					sistemaOrigem = cabec.getSubsistemaOrigem();
			Servico
                    origem = ajustarServicoRemoto(
                    svcRemoto, cabec.getIdServicoOrigem(), multiMensagem,
                    sistemaOrigem );

			if ( origem == null )
			{
				LOGGER.info( msgDebug +
						"erro ajustando servico remoto ao contexto da conexao vinda de " + svcRemoto.toStrLog() +
						( sistemaOrigem.equals( "CSI" ) ? "" : " (" + sistemaOrigem + ")" ) + ". A mensagem foi descartada!" );

                TransmissorDeMensagens.enviaCodRet( saida, -1 );

				return false;
			}

			this.svcRemoto = origem;

			Mensagem
					msgRecebida = null;
			int
					codRet = 0;
			Throwable
					excecao = null;

			try
			{
				if ( cabec.getFormatoEnvio().equals( "JavaObject" ) )
				{
					msgRecebida = (Mensagem)
                            TransmissorDeMensagens.recebeObjetoSerializado( entrada );
				}

				else
				{
					LOGGER.warn( msgDebug +
							"erro, formato desconhecido " + "mensagem vinda de " + svcRemoto.toStrLog() + " foi descartada" );

					codRet = -3;
				}
			}

			catch ( ClassNotFoundException cnfe )
			{
				codRet = -3;
				excecao = cnfe;
			}

			catch ( ClassCastException cce )
			{
				codRet = -3;
				excecao = cce;
			}

			if ( codRet != 0 )
			{
				LOGGER.error( msgDebug +
						"erro recebendo mensagem de " + svcRemoto.toStrLog(), excecao );

				TransmissorDeMensagens.enviaCodRet( saida, codRet );

				return false;
			}

			LOGGER.info( msgDebug +
					"mensagem '" + msgRecebida + "' recebida de " + svcRemoto.toStrLog() );

			boolean
					manter = false;

			switch ( cabec.getTipoMsg() )
			{
				case 1:

					ListaTratamentoNaoImediatoMsgImediatas
							lt = ControladorDeMensagens.obterListaTratamentoNaoImediatoMsgImediatas();
					TratadorDeMensagensNaoImediatas
							tmni = lt.obterTratadorMsg( msgRecebida.getClass() );

					if ( tmni != null )
					{
						LOGGER.info( msgDebug + "manipulando msg imediata '" + msgRecebida + "' como nao imediata" );

						TransmissorDeMensagens.manipulaMensagemAssincrona(
								saida, origem, msgRecebida, threadControleFilaEntrada.getFilaEntrada(),
								true, lt.obterRespostaPadraoMsg(
										msgRecebida.getClass() ), cabec.getFormatoEnvio() );

						threadControleFilaEntrada.notificacaoMensagem();

						break;
					}

                    Mensagem
                            msgTmp = msgRecebida;
                    boolean
                            msgInternaConexao =
                            ( msgRecebida instanceof MsgSolicConexaoTransfArquivos ) ||
                                    ( msgRecebida instanceof MsgSolicConexaoPermanente );
                    boolean
                            msgInterna =
                            ( msgInternaConexao || ( msgRecebida instanceof MsgNotifIdentificacaoServico ) );

					if ( msgInterna )
					{
						msgTmp = new MensagemInterna(
                                msgRecebida, conexao );
					}

                    Mensagem
                            resp =
                            TransmissorDeMensagens.manipulaMensagemSincrona(
							saida, origem, msgTmp, cabec.getFormatoEnvio() );

					if ( msgInternaConexao )
					{
						if ( resp instanceof MsgRespGenerica )
							manter = ( ( MsgRespGenerica ) resp ).isSucesso();
						else if ( resp instanceof RespostaMensagemInterna )
							manter = ( ( RespostaMensagemInterna ) resp ).isManterConexao();
					}

					break;

				case 2:

                    TransmissorDeMensagens.manipulaMensagemAssincrona(
                            saida, origem, msgRecebida,
                            threadControleFilaEntrada.getFilaEntrada(), false,
                            null, null );

                    threadControleFilaEntrada.notificacaoMensagem();

					break;

				case 3:

                    TransmissorDeMensagens.manipulaMensagemAssincronaPrioritaria(
                            saida, origem, msgRecebida, repEntrada );

					break;
			}

			return manter;
		}

		else
		{
			LOGGER.warn( msgDebug +
					"erro de autenticacao, mensagem de " + svcRemoto.toStrLog() + " foi descartada..." );

			return false;
		}
	}

	/**
	 * Monta o servico de origem da mensagem a partir do host da conexao e
	 * dos dados do cabecalho, atualizando o cache de servicos nomeados
	 */
    private static Servico ajustarServicoRemoto( Servico servicoRemoto,
                                                 String idOrigem,
                                                 boolean multiMensagem,
                                                 String nomeServico )
    {
        Servico
                ret = null;
        boolean
                nomeado = !nomeServico.equals( "CSI" );

        try
        {
            Host
                    host = servicoRemoto.getHost();

            if ( nomeado )
            	ret = new ServicoNomeado( host, idOrigem, nomeServico );

			else
            	ret = new Servico( host, idOrigem );
        }

		catch ( Exception e ){}

        if ( ( !multiMensagem ) && nomeado )
        {
            CacheServicosRemotosNomeados.atualizar(
                    ( ServicoNomeado ) ret, 2 );
            CacheServicosRemotosNomeados.atualizar(
                    ( ServicoNomeado ) ret, 1 );
        }

        ret = CacheServicosRemotosNomeados.promoverSvcParaSvcNom( ret,
                2 );

        return ret;
    }
}

package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.messaging.filetransfer.ConstantesTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.GerenciadorSessoesTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.ProvedorTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.SessaoTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.SessaoTransfArquivosProvedor;
import com.fensaro.services.communication.messaging.filetransfer.ftp.ProvedorTransfArquivosFTP;
import com.fensaro.services.communication.util.ClassUtil;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Tratador de mensagens internas
 * </p>
 */
class TratadorDeMensagensInternas extends TratadorDeMensagensImediatas implements ConstantesLocais, ConstantesTransfArquivos
{
    /** Logger desta classe */
    private static final Logger LOGGER = LoggerFactory.getLogger(TratadorDeMensagensInternas.class);

    /**
     * Nome simples desta classe para impressao em log
     */
    private static String logSrc = ClassUtil.obterNomeSimplesClasse(TratadorDeMensagensInternas.class);

    /** Referencia ao gerenciador de conexoes local */
    private GerenciadorDeConexoes gerConexoes;

    /**
     * <p>
     * Construtor do tratador de mensagens internas
     * </p>
     *
     * @param gerConexoes
     *            Referencia ao gerenciador de conexoes local usado para criacao de conectores e
     *            outras funcoes auxiliares
     */
    TratadorDeMensagensInternas(GerenciadorDeConexoes gerConexoes)
    {
        this.gerConexoes = gerConexoes;

        try
        {
            // Registers MensagemInterna as the message type this handler accepts.
            this.incluiTipoDeMensagem(MensagemInterna.class);
        }
        catch(ExcecaoTipoMensagemInvalido e)
        {}
    }

    /**
     * <p>
     * Trata a mensagem, tipicamente sujeito a varias verificacoes e depois disparando a operacao
     * apropriadas
     * </p>
     */
    @Override
    public Mensagem trataMensagem(Mensagem msg, Servico origem)
    {
        // Verificar o tipo de mensagem recebida
        String logMsg = logSrc + "::trataMensagem() -> ";

        // Consistencia de parametros (nao pode ser nula)
        if(!(msg instanceof MensagemInterna))
        {
            LOGGER.error(logMsg + "Erro! mensagem '" + ClassUtil.obterNomeSimplesClasse(msg.getClass()) + "' nao suportada por este tratador!");

            return new RespostaMensagemInterna(false, false);
        }

        MensagemInterna msgInt = ((MensagemInterna) msg);
        // Dispatch is on the wrapped original message, not on the wrapper. The identification
        // handler gets only the unwrapped message. The connection handlers get the wrapper because
        // they also need its connector.
        Mensagem msgOri = msgInt.getMsgOri();

        if(msgOri instanceof MsgNotifIdentificacaoServico)
        {
            return this.trataNotifIdentificacaoServico(((MsgNotifIdentificacaoServico) msgOri), origem);
        }
        else if(msgOri instanceof MsgSolicConexaoPermanente)
        {
            return this.trataSolicConexaoPermanente(msgInt, origem);
        }
        else if(msgOri instanceof MsgSolicConexaoTransfArquivosDireta)
        {
            return this.trataSolicConexaoTransfArquivosDireta(msgInt, origem);
        }
        else if(msgOri instanceof MsgSolicConexaoTransfArquivosReversa)
        {
            return this.trataSolicConexaoTransfArquivosReversa(msgInt, origem);
        }

        LOGGER.error(logMsg + "Erro! Mensagem interna desconhecida: " + ClassUtil.obterNomeSimplesClasse(msg.getClass()));

        return new RespostaMensagemInterna(false, false);
    }

    /**
     * <p>
     * Trata uma solicitacao de criacao de conexao permanente
     * </p>
     *
     * @param msg
     *            mensagem recebida
     * @param origem
     *            Objeto que representa a origem da mensagem
     * @return mensagem com recursos que referenciam a operacao
     */
    private MsgRespGenerica trataSolicConexaoPermanente(MensagemInterna msg, Servico origem)
    {
        int tipo = ((MsgSolicConexaoPermanente) msg.getMsgOri()).getTipo();
        Conector conexao = msg.getConexao();

        // Inverter o sentido da conexao (1 <-> 2) para o lado local
        if(tipo == 1)
        {
            tipo = 2;
        }
        else
        {
            tipo = 1;
        }

        LOGGER.info(logSrc + "::trataSolicConexaoPermanente() -> " + "recebido pedido de conexao permanente " + ((tipo == 2) ? "entrante" : "sainte")
                + " de '" + origem.toString() + "'");

        boolean sucesso = false;
        try
        {
            // Any Throwable from building or registering the fixed connection leaves sucesso
            // false. The caller then still gets a response, with failure set.
            ConexaoFixa cf = new ConexaoFixa(conexao, origem, false, tipo);
            sucesso = this.gerConexoes.cadastrarConexaoFixaRemota(cf);
        }
        catch(Throwable e)
        {}

        // Devolver o resultado do cadastro
        MsgRespGenerica resp = new MsgRespGenerica(sucesso);

        // Devolver o nome deste servico (se houver)
        String nomeSvcLocal = this.gerConexoes.getNomeSvcLocal();

        // NOME_SERVICO is set only when a local service name exists. Otherwise the response
        // carries no return map.
        if(nomeSvcLocal != null)
        {
            HashMap<Object, Object> objRet = new HashMap<Object, Object>();
            objRet.put("NOME_SERVICO", nomeSvcLocal);
            resp.setObjRet(objRet);
        }

        return resp;
    }

    /**
     * <p>
     * Trata a mensagem de notificacao de identificacao de servico
     * </p>
     *
     * @param msg
     *            mensagem de notificação
     * @param origem
     *            Servico (cliente) que enviou a mensagem com a identificacao do servico (servidor)
     * @return resposta indicando sucesso se a notificacao for aceita
     */
    private MsgRespGenerica trataNotifIdentificacaoServico(MsgNotifIdentificacaoServico msg, Servico origem)
    {
        String logMsg = logSrc + "::trataNotifIdentificacaoServico() -> ";

        String nomeSvc = msg.getNomeServico();
        String strSvc = msg.getStrIdServico();

        MsgRespGenerica resp = new MsgRespGenerica(false);

        // Verificar consistencia dos dados para este cliente
        if((nomeSvc == null) || (strSvc == null) || (nomeSvc.trim().equals("")) || (strSvc.trim().equals("")))
        {
            LOGGER.error(logMsg + "atributos invalidos na mensagem!");

            return resp;
        }

        // Dados do servico (servidor) válidos
        ServicoNomeado svcNom = null;

        try
        {
            // A malformed service ID string makes the constructor throw, and the request is
            // answered with failure.
            svcNom = new ServicoNomeado(strSvc, nomeSvc);
        }
        catch(Exception e)
        {
            LOGGER.error(logMsg + "identicacao de servico invalida!");

            return resp;
        }

        // Incluir o servico nomeado no cache (atualiza se ja estiver cadastrado)
        CacheServicosRemotosNomeados.atualizar(svcNom, 2);
        // The same named service is stored in the cache under both keys, 2 and 1. Dropping either
        // call leaves lookups that use that key without the name.
        CacheServicosRemotosNomeados.atualizar(svcNom, 1);

        // Confirmar a identificacao do servico com sucesso
        LOGGER.info(logMsg + "nome '" + nomeSvc + "' atribuido ao servico '" + strSvc + "' com sucesso");

        resp.setSucesso(true);
        return resp;
    }

    /**
     * <p>
     * Trata a solicitacao de conexao de transferencia de arquivos direta
     * </p>
     */
    private RespostaSolicConexaoTransfArquivos trataSolicConexaoTransfArquivosDireta(MensagemInterna msg, Servico svcOrigem)
    {
        String logMsg = logSrc + "::trataSolicConexaoTransfArquivosDireta() -> ";

        Conector conector = msg.getConexao();

        MsgSolicConexaoTransfArquivosDireta msgOri = (MsgSolicConexaoTransfArquivosDireta) msg.getMsgOri();

        int tipo = msgOri.getTipoConexao();
        long idSessaoOrigem = msgOri.getIdSessaoOrigem();
        long idSessaoCmdOrigem = msgOri.getIdSessaoCmdOrigem();
        long idSessaoDestino = msgOri.getIdSessaoDestino();

        LOGGER.info(logMsg + "tratando pedido de conexao tranf. arquivos (" + (tipo == 1 ? "cmd" : "dad") + ") de " + svcOrigem.toStrLog()
                + " com ID sessao origem = " + idSessaoOrigem + ", ID sessao (cmd) origem = " + idSessaoCmdOrigem + ", ID sessao destino = " + idSessaoDestino
                + " , respReversa = " + msgOri.isRespReversa());

        // Verificar se o servico pediu uma conexao reversa da qual esta respondendo a solicitacao
        if(msgOri.isRespReversa())
        {
            // Associar o conector recebido a conexao reversa de transf. arquivos
            this.gerConexoes.setConectorConexaoReversaTransfArquivos(svcOrigem, idSessaoOrigem, conector);

            // Neste caso nao e criada sessao de transf. arquivos
            RespostaSolicConexaoTransfArquivos resp = new RespostaSolicConexaoTransfArquivos(true, true);
            // The reply echoes the destination ID the requester sent, which identifies the session
            // it already knows on this side.
            resp.setIdSessaoRemota(idSessaoDestino);

            return resp;
        }

        // Instanciar o provedor de transferencia de arquivos especificado
        ProvedorTransfArquivos pta = estabelecerProvedorTransfArquivos(svcOrigem, tipo, idSessaoCmdOrigem);

        if(pta == null)
        {
            return new RespostaSolicConexaoTransfArquivos(false, false);
        }

        // Provedor de transf. arquivos OK, criar a nova sessao de transf. arquivos associada
        // a nova conexao
        ConexaoTransfArquivos cta = new ConexaoTransfArquivos(conector, svcOrigem, tipo, idSessaoOrigem);

        // The session manager assigns the local ID, which is returned so the peer can address this
        // session.
        SessaoTransfArquivosProvedor ss = GerenciadorSessoesTransfArquivos.criarSessaoTransfArquivosProvedor(pta, cta);
        long idSessaoLocal = ss.getIdSessaoLocal();

        LOGGER.info(logMsg + "sessao local criada com sucesso com " + "ID = " + idSessaoLocal);

        RespostaSolicConexaoTransfArquivos resp = new RespostaSolicConexaoTransfArquivos(true, true);
        resp.setIdSessaoRemota(idSessaoLocal);

        return resp;
    }

    /**
     * <p>
     * Estabelece o provedor de transferencia de arquivos solicitado
     * </p>
     *
     * @param svcOrigem
     *            Servico (cliente) origem para pedido de conexao
     * @param tipo
     *            tipo de conexao (cmd ou dados)
     * @param idSessaoCmdOrigem
     *            ID da sessao remota de comandos usada pelo cliente a fim de utilizar a mesma
     *            instancia de provedor do canal de comandos, somente usado no caso de conexao de
     *            transf. arquivos identificada como de dados
     * @return objeto ProvedorTransfArquivos previamente instanciado ou null caso nao seja possivel
     *         identifica-lo
     */
    private ProvedorTransfArquivos estabelecerProvedorTransfArquivos(Servico svcOrigem, int tipo, long idSessaoCmdOrigem)
    {
        String logMsg = logSrc + "::estabelecerProvedorTransfArquivos() -> ";

        ProvedorTransfArquivos pta = null;

        switch(tipo)
        {
        case 1:

            // Criar os recursos para o provedor de transf. de arquivos
            try
            {
                // The provider is built from the configured base directory and the flag for
                // accepting absolute references to it. It must be started before use. Any failure
                // in either step yields null.
                pta = new ProvedorTransfArquivosFTP(MessagingConstants.getDirBaseTransfArquivos(), MessagingConstants.getAceitarRefAbsDirBaseTransfArquivos());
                pta.start();
            }
            catch(Exception e)
            {
                LOGGER.error(logMsg + "erro instanciando provedor " + "transf. arquivos!", e);

                return null;
            }

            break;

        case 2:

            // Recuperar o mesmo provedor de transf. arquivos usado pela sessao de controle
            String chaveSessaoCmd = GerenciadorSessoesTransfArquivos.getChaveRemota(svcOrigem, idSessaoCmdOrigem);
            // The command session is found by origin service plus the remote command-session ID.
            // The key string is built only for the error logs.
            SessaoTransfArquivos sessaoCmd = GerenciadorSessoesTransfArquivos.getSessaoTransfArquivosPorIdRemoto(svcOrigem, idSessaoCmdOrigem);

            if(sessaoCmd == null)
            {
                LOGGER.error(logMsg + "Erro! Sessao de comandos nao encontrada para '" + chaveSessaoCmd + "'!");

                return null;
            }

            // Only provider-side sessions hold a provider, so any other session kind is rejected.
            if(!(sessaoCmd instanceof SessaoTransfArquivosProvedor))
            {
                LOGGER.error(logMsg + "Erro! Sessao de comandos incorreta para " + "'" + chaveSessaoCmd + "'!");

                return null;
            }

            pta = ((SessaoTransfArquivosProvedor) sessaoCmd).getProvedor();

            break;

        default:
            LOGGER.error(logMsg + "Erro! Tipo de conexao desconhecido!");
            return null;
        }

        return pta;
    }

    /**
     * <p>
     * Trata a solicitacao de conexao de transferencia de arquivos reversa
     * </p>
     */
    private RespostaSolicConexaoTransfArquivos trataSolicConexaoTransfArquivosReversa(MensagemInterna msg, Servico svcOrigem)
    {
        String logMsg = logSrc + "::trataSolicConexaoTransfArquivosReversa() -> ";

        MsgSolicConexaoTransfArquivosReversa msgOri = (MsgSolicConexaoTransfArquivosReversa) msg.getMsgOri();

        int tipo = msgOri.getTipoConexao();
        long idSessaoOrigem = msgOri.getIdSessaoOrigem();
        long idSessaoCmdOrigem = msgOri.getIdSessaoCmdOrigem();
        long idSessaoDestino = msgOri.getIdSessaoDestino();

        LOGGER.info(logMsg + "tratando pedido de conexao tranf. arquivos (" + (tipo == 1 ? "cmd" : "dad") + ") de " + svcOrigem.toStrLog()
                + " com ID sessao origem = " + idSessaoOrigem + ", ID sessao (cmd) origem = " + idSessaoCmdOrigem + ", ID sessao destino = " + idSessaoDestino);

        // Instanciar o provedor de transferencia de arquivos especificado
        ProvedorTransfArquivos pta = estabelecerProvedorTransfArquivos(svcOrigem, tipo, (tipo == 1) ? idSessaoOrigem : idSessaoCmdOrigem);

        if(pta == null)
        {
            return new RespostaSolicConexaoTransfArquivos(false, false);
        }

        // Provedor de transf. arquivos OK, abrir a conexao reversa associada
        // Determinar o ID da sessao local
        long idSessaoLocal = GerenciadorSessoesTransfArquivos.novoIdSessaoLocal();
        // The freshly allocated local ID is passed in two positions, and the same value is then
        // given to the session below. The connection and the provider session therefore
        // share one local ID. If opening fails, that ID is used up and no session exists for it.
        ConexaoTransfArquivos cta = this.gerConexoes.criarConexaoTransfArquivosDireta(svcOrigem, tipo, idSessaoLocal, idSessaoOrigem, idSessaoLocal, true);

        if(cta == null)
        {
            LOGGER.error(logMsg + "Erro abrindo conexao!");

            // o provedor criado para esta conexao de comandos nao tera' sessao
            if(tipo == 1)
                pta.finalizar();

            return new RespostaSolicConexaoTransfArquivos(false, false);
        }

        // Conexao aberta OK, criar a nova sessao de transf. arquivos associada a esta conexao
        SessaoTransfArquivosProvedor ss = GerenciadorSessoesTransfArquivos.criarSessaoTransfArquivosProvedor(pta, cta, idSessaoLocal);

        LOGGER.info(logMsg + "sessao local criada com sucesso com ID " + ss.getIdSessaoLocal());

        // Tudo OK
        RespostaSolicConexaoTransfArquivos resp = new RespostaSolicConexaoTransfArquivos(true, false);
        resp.setIdSessaoRemota(idSessaoLocal);

        return resp;
    }
}

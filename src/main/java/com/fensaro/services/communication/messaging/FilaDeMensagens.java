package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ByteUtil;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.FileUtil;
import com.fensaro.services.communication.util.FiltroExtensaoArquivo;
import com.fensaro.services.communication.util.StreamUtil;
import com.fensaro.services.communication.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe que implementa uma fila fisica de mensagens que pode ser gravada em disco. Cada mensagem sera gravada 
 * em um arquivo separado, com nome proporcional ao ID atribuido a mesma quando do enfileiramento. Sera criado um
 * arquivo de controle que ira conter: o id da 1a mensagem e o id da ultima mensagem.<br>
 * A cada nova mensagem, será gerado um novo id e adicionado no final da fila. A cada remocao, não havera' alteracao
 * nos ids, apenas o arq de controle sera' atualizado com o id da nova 1a msg. 
 * Esta classe e' uma package-visible-only!
 *  
 */
class FilaDeMensagens  
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FilaDeMensagens.class);

    private static String logSrc = ClassUtil.obterNomeSimplesClasse( FilaDeMensagens.class );

	// extensao para arquivos de mensagens da versao antiga da fila física
	private static final String EXT_ARQ_MSG_OLD = ".dat";
	
	// extensao para arquivos de mensagens comuns
	private static final String EXT_ARQ_MSG_COMUM = ".mc";
	
	// extensao para arquivos de mensagens identificadas
	private static final String EXT_ARQ_MSG_IDENT = ".mi";
	
	// extensao para arquivos de mensagens desabilitadas (temporarias)
	private static final String EXT_ARQ_MSG_DES = ".tmp";
	
   	// nome do arquivo de controle
   	private static final String NOME_ARQ_CTRL = "!control.dat";

   	// tamanho do nome do arquivo de mensagem
   	private static final int TAM_NOME_ARQ_MSG = 20;
   	
    // nome desta fila 
   	private String nomeFila;

    // diretorio onde fila esta' armazenada 
   	private String dirBase;

   	// diretorio "interno" da fila (comeca e termina c/ barra)
   	private String dirFila;

   	// id da primeira mensagem da fila
   	private long idPrimeiraMsg = 0; 

   	// id da ultima mensagem da fila
   	private long ultimoId = 0;
   	
   	// arquivo que contem os IDs de controle
   	private File arqControle;
   	
   	// mapa que associa a chave da msg em um determinado id  
   	private HashMap cacheChaveIdMsgIdent = new HashMap(); // <ChaveMsgIdent, IdMsg>

   	// mapa que associa um determinado id a chave da msg  
   	private HashMap cacheIdChaveMsgIdent = new HashMap(); // <IdMsg, ChaveMsgIdent>

   	// lista temporária dos ids + chaves das novas msgs identificadas 
   	private HashMap mapaIdChaveMsgIdentTemp = new HashMap(); // <IdMsg, ChaveMsgIdent>

   	/**
   	 * Indica que a msg solicitada esta desabilitada
   	 */
   	class ExcecaoMensagemDesabilitada extends Exception
   	{
   		private static final long serialVersionUID = -2861974669527328559L;
   	}
   	
   	/**
   	 * Construtor
   	 */
	FilaDeMensagens(String dirBase, String nomeFila) throws ExcecaoParametroInvalido, ExcecaoErroAcessoFila
	{
		this.setNomeFila( nomeFila );

		// trata parms
		if(this.dirFila == null) this.dirFila = "";
		if(dirBase == null) dirBase = "";

		// formata, se necessario
		dirBase = dirBase.trim();
		// The separator is added only to a non-empty base. An empty base puts the queue under the
		// working directory, with dirFila ending in the separator, e.g. "base/fila/".
		if(!dirBase.endsWith( File.separator ) && !dirBase.equals( "" ))
		{
			dirBase += File.separator;
		}
		this.dirBase = dirBase;
		this.dirFila = dirBase + this.getNomeFila() + File.separator;

		this.estabelecerFila();
	}

    /**
     * Rotina auxiliar para o estabelecerFila()
     * <p>
     * @param msgs array contendo lista dos nomes dos arquivos de mensagens
     * @see estabelecerFila
     */
	private synchronized void contingenciaArqControle( String[] msgs )
	{
       	final String msgDebug = logSrc + "::contingenciaArqControle() -> ";

		LOGGER.info( msgDebug + "'" + this.dirFila + "' antes: idPrimeira=" + this.idPrimeiraMsg + " ultimoId=" + this.ultimoId );

		int tamLista = msgs.length;
		String nomeArq;
		long idMsg;
		for(int i=0; i < tamLista; i++)
		{
			nomeArq = msgs[i];
			idMsg = this.obterIdMsgDeNomeArq( nomeArq );
			// Entries blanked to "" by estabelecerFila (invalid, removed or unreadable files) have
			// no dot, so they yield -1 and are skipped. Only the surviving names define the id
			// range.
			if(idMsg == -1) continue;
			
			// recalcula "idPrimeiraMsg"
			if(this.idPrimeiraMsg == 0 || idMsg < this.idPrimeiraMsg)
			{
				this.idPrimeiraMsg = idMsg;
			}

			// recalcula "ultimoId"
			if((this.ultimoId == 0) || (idMsg > this.ultimoId))
			{
				this.ultimoId = idMsg;
			}
		}

		LOGGER.info( msgDebug + "'" + this.dirFila + "' depois: idPrimeira=" + this.idPrimeiraMsg + " ultimoId=" + this.ultimoId );
	}

	/**
	 * 
	 * @param nomeArq
	 * @return id da msg obtida a partir do nome do arquivo
	 */
	private long obterIdMsgDeNomeArq(String nomeArq)
	{
		final String msgDebug = logSrc + "::obterIdDeNomeArqMsg() -> ";

		if(nomeArq == null) return -1;

		// Obtem indice do '.', que somente deve estar na extensao do arquivo 
		int j = nomeArq.lastIndexOf( '.' );

		// Se o nome do arquivo nao tem o tamanho esperado...
		if(j != TAM_NOME_ARQ_MSG) return -1; // retorna -1
			
		// ...senao, obtem id do arquivo 
		long idMsg = -1;
		try
		{
			// The dot sits at index 20, so the prefix is the zero-padded id. For example,
			// "00000000000000000042.mi" gives 42. If parsing fails, the error is logged and -1 is
			// returned, the same as for a name of the wrong length.
			idMsg = Long.parseLong( nomeArq.substring( 0, j ) );
		}
		catch(Exception e)
		{
			LOGGER.error( msgDebug + "erro de parsing em '" + nomeArq + "'", e );
		}

		return idMsg;
	}
	
	/**
	 * Verifica os arquivos de mensagens da fila, recalcula os ids e grava o arq de controle.
	 */
	private synchronized void estabelecerFila()
	throws ExcecaoErroAcessoFila 
	{
    	final String msgDebug = logSrc + "::estabelecerFila() -> ";

    	File dFila = checkDir( this.dirFila );

		this.arqControle = new File( this.dirFila + NOME_ARQ_CTRL );
		{
			// Define o filtro de extensoes dos arquivos de mensagens
	    	LOGGER.info( msgDebug + "verificando '" + this.dirFila + "'..." );
		    String[] ext = {EXT_ARQ_MSG_OLD, EXT_ARQ_MSG_COMUM, EXT_ARQ_MSG_IDENT, EXT_ARQ_MSG_DES};
	    	
			// mantem um array dos arquivos que sofreram remocao, insercao ou alteracao
			String[] msgs = dFila.list( new FiltroExtensaoArquivo( ext ) ); int tamLista = msgs.length;

			int cErros=0,cAntigas=0,cComuns=0,cIdent=0,cDesab=0,cConvComuns=0,cConvIdent=0;
			String nomeArq, nomeNovo, strIdMsg, chave, chaveNova;
			long id;
			Mensagem msgFila;
			MensagemIdentificada msg;
			boolean isMsgIdent;
			
			for(int i=0; i < tamLista; i++)
			{
				nomeArq = msgs[i];

				// busca ID da msg no nome do arq
				id = this.obterIdMsgDeNomeArq( nomeArq );
				// Se o nome do arq e' invalido...
				if(id == -1)
				{
					// Blanked so contingenciaArqControle ignores this entry when computing the
					// first and last ids.
					msgs[i] = ""; // marca a subst c/ "string vazia"
					continue;
				}
				
				// Se for msg comum...
				if(nomeArq.endsWith( EXT_ARQ_MSG_COMUM ))
				{
					// OK
					cComuns++;
				}
				else
				// se for msg desabilitada...
				if(nomeArq.endsWith( EXT_ARQ_MSG_DES ))
				{
					// significa que houve algum erro de insercao ou falta de energia... remover o arquivo...
	    			LOGGER.info( msgDebug + "removendo '" + nomeArq + "' de '" + this.dirFila + "'..." );
	    			File f = new File( this.dirFila + File.separator + nomeArq ); 
	    			if(!f.delete())
	    			{
	    				LOGGER.error( msgDebug + "erro removendo '" + nomeArq + "' de '" + this.dirFila + "'" );
	    			}
					msgs[i] = ""; // marca a subst c/ "string vazia"
			    	cDesab++;
				}
				else
				{
					// tenta buscar a mensagem do arquivo
					msgFila = null;
					try
					{
						File arqMsg = new File( this.dirFila + nomeArq );
						// The explicit File is passed because obterNomeArqMsg picks the extension
						// from the key caches, which are still being filled during this scan. Any
						// failure here, including a corrupted file that buscarMensagem removes,
						// leaves msgFila null.
						msgFila = this.buscarMensagem( id, arqMsg  ).getMensagem();
					}
					catch(Exception e){}

					// se a msg e' invalida (formato antigo, por exemplo)...
					if(msgFila == null)
					{
						LOGGER.error( msgDebug + "arquivo '" + nomeArq + "' de '" + this.dirFila + "' nao contem msg valida!" );
						msgs[i] = ""; // marca a subst c/ "string vazia"
				    	cErros++;
					}
					else
					{
						// Verifica de msg e' identificada
						isMsgIdent = nomeArq.endsWith( EXT_ARQ_MSG_IDENT ) || msgFila instanceof MensagemIdentificada;
						
						// Se o arquivo estiver no formato antigo...
						if(nomeArq.endsWith( EXT_ARQ_MSG_OLD ))
						{
				    		cAntigas++;
						
							// Converte o arquivo para msg comum ou msg identificada:

							// define novo nome para o arq com extensao antiga
							nomeNovo = nomeArq.substring( 0, nomeArq.length() - EXT_ARQ_MSG_OLD.length() );  
	
							// Se a msg e' identificada...
							if(isMsgIdent)
							{
								nomeNovo += EXT_ARQ_MSG_IDENT;
					    		cConvIdent++;
							}
							// ...senao, e' msg comum
							else
							{
								nomeNovo += EXT_ARQ_MSG_COMUM;
					    		cConvComuns++;
							}
					
							// renomeia o arquivo
							File src = new File( this.dirFila + nomeArq ); 
							File dst = new File( this.dirFila + nomeNovo );
							// Rename attempts stop after 2000 ms. On failure the entry keeps its
							// .dat name in msgs, so it still counts toward the id range.
							if(!FileUtil.renameFileTimeout( src, dst, 2000 ))
							{
								LOGGER.error( msgDebug + "erro renomeando '" + nomeArq + "' para '" + nomeNovo + "' em '" + this.dirFila + "'!" );
								cErros++;
								continue;
							}
							// msgs is updated so later steps see the converted name.
							msgs[i] = nomeArq = nomeNovo;
						}
						
						// Se a msg e' identificada...
						if(isMsgIdent)
						{
							strIdMsg = id + "";
	
							// obtem a chave da msg
							chave = null;
							msg = null;
							try
							{
								msg = (MensagemIdentificada) msgFila;
								chave = msg.getChave();
							}
							catch(Exception e){}
	
							// Se a chave e' valida...
							if(chave != null)
							{
								// adiciona a chave no mapa
								cIdent++;
								// Cache keys have the form "<full class name>:<chave>", the same
								// form built in inserirMensagem and looked up by isMensagemNaFila.
								// Two classes can then reuse the same chave without colliding.
								chaveNova = msg.getClass().getName() + ":" + chave; 
								this.cacheIdChaveMsgIdent.put( strIdMsg, chaveNova );
								this.cacheChaveIdMsgIdent.put( chaveNova, strIdMsg );
							}
							// Se a chave e' invalida...
							else
							{
								// define a msg como "comum"
								LOGGER.error( msgDebug + "erro obtendo chave da msg " +
										"identificada do arquivo '" + nomeArq + "' em '" + this.dirFila + "'. " +
										"Definindo como msg comum..." );
								// A message whose key cannot be read is demoted: its file is
								// renamed to .mc and it is left out of both key caches.
								cComuns++;

								// renomeia o arquivo
								int j = nomeArq.lastIndexOf( '.' );	
								nomeNovo = nomeArq.substring( 0, j ) + EXT_ARQ_MSG_COMUM; 
								File src = new File( this.dirFila + nomeArq ); 
								File dst = new File( this.dirFila + nomeNovo );
								if(!FileUtil.renameFileTimeout( src, dst, 2000 ))
								{
									LOGGER.error( msgDebug + "erro renomeando '" + nomeArq + "' para '" + nomeNovo + "' em '" + this.dirFila + "'!" );
									cErros++;
									continue;
								}
								msgs[i] = nomeArq = nomeNovo;
							}
						}    	
					}
				}
			}

			LOGGER.info( msgDebug + "verificacao de '" + this.dirFila + "' concluida:" );
			if(cErros > 0) 
			{
    			LOGGER.error( msgDebug + cErros + " erro(s) encontrado(s)" );
			}
			if(cDesab > 0) 
			{
        		LOGGER.info( msgDebug + cDesab + " msg(s) desabilitada(s) " + "removida(s)" );
			}
			if(cComuns > 0) 
			{
    			LOGGER.info( msgDebug + cComuns + " msg(s) comum(s) " + "encontrada(s)" );
			}
			if(cIdent > 0) 
			{
    			LOGGER.info( msgDebug + cIdent + " msg(s) identificada(s) " + "encontrada(s)" );
			}
			if(cAntigas > 0) 
			{
	    		LOGGER.info( msgDebug + cAntigas + " msg(s) em formato antigo " + "encontradas(s)" );
			}
			if(cConvComuns > 0) 
			{
	    		LOGGER.info( msgDebug + cConvComuns + " msg(s) em formato " +
	    				"antigo convertidas para msg comum" );
			}
			if(cConvIdent > 0) 
			{
	    		LOGGER.info( msgDebug + cConvIdent + " msg(s) em formato " +
	    				"antigo convertidas para msg identificada" );
			}
			
			// Atualiza o ID da msg inicial e final da fila 
			this.contingenciaArqControle( msgs );

			// grava o arq de controle
			this.gravarArqControle();
		} 
	}

	/**
	 * @return nome da fila
	 */
	synchronized String getNomeFila()
	{
		return this.nomeFila;
	}

	/**
	 * @param nomeFila novo nome da fila
	 */
	private synchronized void setNomeFila(String nomeFila) throws ExcecaoParametroInvalido
	{
		if (nomeFila == null || nomeFila.trim().equals( "" ) )
		{
			throw new ExcecaoParametroInvalido( "COM117" );
		}

		this.nomeFila = nomeFila.trim();
	}

	/**
	 * Grava o arquivo de controle com o ID da primeira e ultima mensagem (msgs comuns OU
	 * identificadas) de determinada fila.
	 * @throws ExcecaoErroAcessoFila 
	 */
	private synchronized void gravarArqControle() throws ExcecaoErroAcessoFila 
	{
    	final String msgDebug = logSrc + "::gravarArqControle() -> ";

		// apaga o arq de controle (aqui o arq pode nao existir!)
		checkDir( this.dirFila );
		this.arqControle.delete();
		
		// tenta criar um novo arquivo de controle
		FileOutputStream fos = null;
		// Creation of the control file is retried for up to 2000 ms with 50 ms pauses, about 40
		// attempts. Until a write succeeds, no control file exists.
		long marcador = System.currentTimeMillis();
		Exception erro = null;
		while((fos == null) && (System.currentTimeMillis() - marcador < 2000))
		{
			try
			{
				fos = new FileOutputStream( this.arqControle );
			}
			catch(FileNotFoundException e)
			{
				LOGGER.warn( msgDebug + "tentando recuperar-se de erro na " + 
						"criacao do arq controle para '" + this.dirFila + "'..." );
				erro = e;
				try{ Thread.sleep( 50 ); }catch(Exception e1){}
			}
		}
		
		// Se nao foi possivel criar o arq e todas as tentativas falharam...
		if(fos == null)
		{
			{
				LOGGER.error( msgDebug + "erro criando arq controle para '" + this.dirFila + "'" );
			}
			if(erro != null) LOGGER.error( erro.getMessage(), erro );
			throw new ExcecaoErroAcessoFila( "COM070", erro );
		}
		
		try
		{
			// Layout: 16 bytes, first id then last id, 8 bytes each in ByteUtil's byte order.
			// lerArqControle depends on this size and order.
			writeLong( fos, this.idPrimeiraMsg );
			writeLong( fos, this.ultimoId );

				StreamUtil.persistData( fos );
		} 
		catch(IOException e)
		{
			LOGGER.error( msgDebug + "erro gravando arq controle para '" + this.dirFila + "'", e );
			throw new ExcecaoErroAcessoFila( "COM070", e );
		}
		finally
		{
			// fos is never null here, because the null case threw above.
			try { fos.close(); } catch(Exception e) { LOGGER.info( e.getMessage(), e ); }
		}
	}

	/**
	 * Le o arquivo de controle com o ID da primeira e ultima mensagem de determinada fila.
	 * @return true se arq lido com sucesso, senao false (arq corrompido) 
	 */
	private synchronized boolean lerArqControle() 
	{
    	final String msgDebug = logSrc + "::lerArqControle() -> ";
    	FileInputStream fis = null;
    	String msgDebug2 = msgDebug + "arquivo de controle '" + this.dirFila + "' ";

    	// Se o arquivo nao existe...
    	if(!this.arqControle.exists())
    	{
        	LOGGER.warn( msgDebug2 + "inexistente (fila vazia?)" );
        	return false;
    	}
        
    	// Se nao for um arquivo (eh um diretorio)...
    	if(this.arqControle.isDirectory()) 
    	{
    		LOGGER.warn( msgDebug2 + "invalido!" );
    		return false;
    	}
    	
    	// Se o arquivo nao ha' o tamanho esperado...
		if(this.arqControle.length() != 16)
		{
    		LOGGER.warn( msgDebug2 + "corrompido!" );
			return false;
		}

		// abre o arquivo de controle
		try { fis = new FileInputStream( this.arqControle ); } 
		catch(Exception e)
		{
			LOGGER.error( msgDebug + "erro abrindo arquivo de controle de '" + this.dirFila + "'", e ); 
			return false; 
		}
		
		// le os ids da primeira e ultima msg
		boolean retorno = true;
		try 
		{
			this.idPrimeiraMsg = readLong( fis ); 
			this.ultimoId = readLong( fis ); 
		}
		catch(IOException e)
		{
			LOGGER.error( msgDebug + "erro lendo arquivo de controle de '" + this.dirFila + "'", e );
			retorno = false;
		} 
		finally
		{
			// fecha o arquivo
			try { fis.close(); } catch(Exception e) { LOGGER.error( e.getMessage(), e ); }
		}
		
		return retorno;
	}

	/**
	 * Limpa a fila, removendo todas as mensagens
	 * @throws ExcecaoErroAcessoFila 
	 */
	synchronized void limparFila() throws ExcecaoErroAcessoFila 
	{
		LOGGER.info( logSrc + "::limparFila() -> '" + this.dirFila + "'" );

		// Zero means the queue is empty. Errors on single ids are ignored so the remaining files
		// are still removed. Each removal of the first id moves idPrimeiraMsg forward as the loop
		// runs.
		if(this.idPrimeiraMsg == 0) return;

		// remove todos os arquivos fisicos
		for(long i=this.idPrimeiraMsg; i <= this.ultimoId; i++)
		{
			try { this.removerMensagem( i ); }
			catch(Exception e){}
		}
	}

	/**
	 * A extensao dos arquivos cujo nome e' retornado por este metodo pode indicar que estas
	 * mensagens estao: comum (.mc); identificadas (.mi). Obtem o nome do arquivo, dado uma 
	 * msg id
	 * @param idMsg id da msg
	 * @param msgIdent se a msg e' identificada ou nao
	 */
	private synchronized String obterNomeArqMsg(long idMsg, boolean msgIdent) 
	{
		String extensao = msgIdent ? EXT_ARQ_MSG_IDENT : EXT_ARQ_MSG_COMUM;
		// The id is padded with '0' to TAM_NOME_ARQ_MSG characters. obterIdMsgDeNomeArq only
		// accepts names whose dot is at index 20, so both must keep the same length.
		return this.dirFila + StringUtil.completaString( idMsg + "", TAM_NOME_ARQ_MSG, '0', true ) + (extensao);
	}

	/**
	 * Tenta indicar se a msg do id e' uma msg comum (.mc) ou identificadas (.mi). 
	 * Obtem o nome do arquivo, dada uma msg id. 
	 * @param idMsg id da msg
	 */
	private synchronized String obterNomeArqMsg(long idMsg) 
	{
		String strId = idMsg + "";
		// The extension comes from the caches: .mi if the id has a key, either already enabled
		// (cacheIdChaveMsgIdent) or still pending (mapaIdChaveMsgIdentTemp), otherwise .mc. Keys
		// in both maps are the id as a decimal string, never a Long.
		boolean msgIdent =
			this.cacheIdChaveMsgIdent.get( strId ) != null ||
			this.mapaIdChaveMsgIdentTemp.get( strId ) != null;
		
		return this.obterNomeArqMsg( idMsg, msgIdent );
	}

	/**
	 * Le um long de um fluxo
	 * @param arq stream
	 * @return long lido 
	 */
	private long readLong(FileInputStream arq) throws IOException
	{
		byte[] num = new byte[8];
		arq.read( num );

		return ByteUtil.byteArrayToLong( num );
	}

	/**
	 * Grava um long em um fluxo
	 * @param arq stream
	 * @param val long a ser gravado 
	 */
	private void writeLong(FileOutputStream arq, long val) throws IOException
	{
		// The byte order must match readLong, because both go through ByteUtil.
		byte[] num = ByteUtil.longToByteArray( val );
		arq.write( num );
	}
	
	/**
	 * Remove da fila todas as mensagens (desabilitadas ou nao) de determinado tipo
	 * @param tipo classe da mensagem a ser removida 
	 * @throws ExcecaoErroAcessoFila 
	 */
	synchronized void removerMensagensTipo(Class tipo) throws ExcecaoErroAcessoFila
    {
       	final String msgDebug = logSrc + "::removerMensagensTipo() -> ";

       	LOGGER.info( msgDebug + "removendo mensagens tipo '" + ClassUtil.obterNomeSimplesClasse( tipo ) + "' de '" + this.dirFila + "'" );

		if(this.idPrimeiraMsg == 0) return;

		// remove todos os arquivos fisicos do tipo informado
		MensagemFilaComData msg; 
		for(long i=this.idPrimeiraMsg; i <= this.ultimoId; i++)
		{
			try
			{
				// uma msg desabilitada so' existe com o nome .tmp
				File arq = new File( this.obterNomeArqMsg( i ) );
				msg = this.buscarMensagem( i, arq.exists() ? arq : new File( this.obterNomeArqMsgDesab( i ) ) );

				// Se a msg e' do tipo solicitado...
				if(msg.getMensagem().getClass().getName().equals( tipo.getName() ))
				{
					// remove a msg
					this.removerMensagem(i);
					LOGGER.info( msgDebug + "removida a msg " + i + " de '" + this.dirFila + "'" );
				}
			}
			catch(ExcecaoErroAcessoFila e)
			{
				LOGGER.error( msgDebug + "erro removendo a msg " + i + " de '" + this.dirFila + "'", e );
				// Only access errors abort the loop. Ids with no readable file are skipped.
				throw e;
			}
			catch(Exception e) {}
		}
    }
	
	/**
	 * Obtem uma mensagem da fila de uma determinada posicao independentemente se a msg foi
	 * habilitada
	 * @param idMsg ID da msg a ser obtida 
	 * @throws ExcecaoObjetoInexistente 
	 * @throws ExcecaoErroAcessoFila 
	 * @throws ExcecaoMensagemDesabilitada 
	 */
    private synchronized MensagemFilaComData buscarMensagem(long idMsg) 
    throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente, ExcecaoMensagemDesabilitada
    {
       	final String msgDebug = logSrc + "buscarMensagem() -> ";

		// cria o objeto do arquivo da msg solicitada
       	File arqMsg = null;
       	try
       	{ 
       		arqMsg = new File( this.obterNomeArqMsg( idMsg ) ); 
       	}
       	catch(Exception e) 
       	{  
       		LOGGER.error( msgDebug + "erro obtendo nome para msg ID " + idMsg + " de '" + this.dirFila + "'", e ); 
       		throw new ExcecaoObjetoInexistente( "COM071" );
       	}
       	
       	return this.buscarMensagem( idMsg, arqMsg );
    }

	/**
	 * Obtem uma mensagem da fila de uma determinada posicao independentemente se a msg foi
	 * habilitada, a partir de um objeto File da msg
	 * @param idMsg ID da msg a ser obtida 
	 * @param arqMsg objeto File da msg
	 * @throws ExcecaoObjetoInexistente 
	 * @throws ExcecaoErroAcessoFila 
	 * @throws ExcecaoMensagemDesabilitada 
	 */
	private synchronized MensagemFilaComData buscarMensagem(long idMsg, File arqMsg) 
    throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente, ExcecaoMensagemDesabilitada
    {
       	final String msgDebug = logSrc + "buscarMensagem() -> ";

    	// valida o arquivo da msg solicitada
       	if((arqMsg == null) || !arqMsg.exists() || !arqMsg.isFile())
       	{ 
       		LOGGER.error( msgDebug + "arquivo invalido!" );
       		throw new ExcecaoObjetoInexistente( "COM071" );
       	}

    	// busca o arquivo da msg e converte para o formato original para retorno
    	FileInputStream fis = null;
		try { fis = new FileInputStream( arqMsg ); } 
		catch(FileNotFoundException e) 
		{
			LOGGER.error( msgDebug + "erro abrindo arquivo da msg " + idMsg + " de '" + this.dirFila + "'", e );
			throw new ExcecaoObjetoInexistente( "COM071" );
		}
		catch(SecurityException e) 
		{
			LOGGER.error( e.getMessage(), e );
			throw new ExcecaoErroAcessoFila( "COM071", e );
		}

		// tenta ler a msg do arquivo e converte-la para o formato orig - retorna-lo ao final
		MensagemFilaComData resposta = null;
		ObjectInputStream in = null; Exception erro = null;
		boolean corrompida = false;
		try
		{
			in = new ObjectInputStreamClassLoader( fis );
			// Files holding a MensagemFila without a date are wrapped, with the file's
			// last-modified time as the date.
			MensagemFila respostaTemp = (MensagemFila) in.readObject();
			if(respostaTemp instanceof MensagemFilaComData)
				resposta = (MensagemFilaComData) respostaTemp;
			else
				resposta = new MensagemFilaComData( respostaTemp, new Date(arqMsg.lastModified()) );
		}
		catch(EOFException e)
		{
			// Only a truncated or malformed stream marks the file as corrupted. Other errors, such
			// as a missing class, keep the file on disk.
			erro = e;
			corrompida = true;
		}
		catch(StreamCorruptedException e)
		{
			erro = e;
			corrompida = true;
		}
		catch(Exception e)
		{
			erro = e;
		}
		finally
		{
			// Closing the ObjectInputStream also closes fis. fis is closed directly only if the
			// object stream was never created or its close failed.
			boolean fechaArq = true;

			if(in != null) 
			{
				try 
				{
					in.close();
					fechaArq = false;
				}
				catch(Exception e) 
				{
					LOGGER.error( msgDebug + "erro fechando obj stream ao buscar " + 
							"msg " + idMsg + " de '" + this.dirFila + "'", e );
				}
			}
			
			if(fechaArq && fis != null) 
			{
				try { fis.close(); } 
				catch(Exception e) 
				{
					LOGGER.error( msgDebug + "erro fechando explicitamente o arquivo " + 
							"da msg " + idMsg + " de '" + this.dirFila + "'!", e );
				}
			}
		}
		
		if(erro != null) 
		{
			if(corrompida)
			{
				LOGGER.error( msgDebug + "erro! msg " + idMsg + " de '" + this.dirFila + "' corrompida, removendo..." );
				// If this id is the first, the removal also advances idPrimeiraMsg and rewrites
				// the control file. The file itself is deleted by its own name, since during the
				// startup scan the key caches cannot yet tell its extension.
				arqMsg.delete();
				this.removerMensagem( idMsg ); 
			}
			else
			{
				LOGGER.error( msgDebug + "erro buscando msg " + idMsg + " de '" + this.dirFila + "'", erro );
			}
			throw new ExcecaoErroAcessoFila( "COM071", erro );
		}

		return resposta;
    }
	
	/**
	 * Reencontra o ID da primeira mensagem habilitada 
	 */
	private synchronized void encontrarIdPrimeiraMensagem()
	{
		long id = this.idPrimeiraMsg;
		File f;
		// The scan moves forward from the current first id until an enabled or disabled file
		// exists. Passing ultimoId sets the id to 0, meaning empty. For example, with first=5,
		// last=7 and only file 7 present, ids 5 and 6 are checked and 7 is chosen. If first is
		// already 0, nothing is scanned.
		while(id > 0)
		{
			// tenta buscar o arquivo, verificando se e' uma msg habilitada
			f = new File( this.obterNomeArqMsg( id ) );
			if(f.exists()) break; // se encontrado, sai do laco
			
			// busca o arquivo, verificando se e' uma msg desabilitada
			f = new File( this.obterNomeArqMsgDesab( id ) );
			if(f.exists()) break; // se encontrado, sai do laco
			
			// incrementa o indice
			id++;
			if(id > this.ultimoId) id = 0;
		}
		
		// muda o id de primeira msg
		this.idPrimeiraMsg = id; 
		
		// grava o arq controle
		try { this.gravarArqControle(); } catch(Exception e){}
	}
	
	/**
	 * Reencontra o ID da primeira mensagem e obtem a mesma, que deve estar habilitada
	 * @return mensagem obtida 
	 * @throws ExcecaoMensagemDesabilitada 
	 * @throws ExcecaoObjetoInexistente 
	 * @throws ExcecaoErroAcessoFila 
	 */
	public synchronized MensagemFilaComData buscarPrimeiraMensagem() 
	throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente, ExcecaoMensagemDesabilitada 
	{
       	final String msgDebug = logSrc + "::buscarPrimeiraMensagem() -> ";

		// reencontra o ID da primeira mensagem (idPrimeiraMsg e' alterado aqui!)
		this.encontrarIdPrimeiraMensagem();
		// se a fila esta' vazia...
		if(this.idPrimeiraMsg == 0)
		{
			throw new ExcecaoObjetoInexistente( "COM071" );
		}
		
		// log
		LOGGER.info( msgDebug + "ID da 1a msg de '" + this.dirFila + "' = " + this.idPrimeiraMsg );
		
		// If the first message is still disabled, this throws ExcecaoMensagemDesabilitada instead
		// of returning it.
		MensagemFilaComData retorno = this.buscarMensagemHabilitada( this.idPrimeiraMsg );
		
		return retorno;
	}
	
	/**
	 * @return se a fila esta vazia
	 */
	synchronized boolean estaVazia() 
	{
		return this.idPrimeiraMsg == 0;
	}

	/**
	 * Insere uma mensagem na fila (gravada como desabilitada)
	 * <p>
	 * @param mensagem objeto da mensagem
	 * @return ID da insercao
	 * @throws ExcecaoErroAcessoFila 
	 */
	synchronized long inserirMensagem(Mensagem mensagem, Servico servico)
	throws ExcecaoErroAcessoFila
	{
    	final String msgDebug = "FilaDeMensagens::inserirMensagemFila() -> ";

		checkDir( this.dirFila );
		
		// New ids always follow the highest id ever assigned, even if later messages were removed.
		long idMsg = this.ultimoId + 1; 
		MensagemFilaComData msg = new MensagemFilaComData( servico, mensagem, idMsg );

		File f = new File( this.obterNomeArqMsg( idMsg ) );

		// se ja' existir um objeto File da msg...
		if(f.exists())
		{
			// alerta, por se tratar de um fato indevido
			LOGGER.error( msgDebug + "erro! ja' existe msg habilitada com ID " + idMsg + " em '" + this.dirFila + "'!" );

			// apaga o arquivo ja' existente
			LOGGER.info( msgDebug + "apagando arquivo indevido..." );
			f.delete();
		}

		// a msg e' gravada no arquivo de msg desabilitada
		f = new File( this.obterNomeArqMsgDesab( idMsg ) );

		if(f.exists())
		{
			// alerta sobre o fato indevido
			LOGGER.error( msgDebug + "erro! ja' existe msg desabilitada com ID " + idMsg + " em '" + this.dirFila + "'" );

			// joga uma excecao pela ocorrencia
			throw new ExcecaoErroAcessoFila( "COM021" );
		}
		
        // grava a msg no arquivo
        FileOutputStream fos = null; ByteArrayOutputStream baos = null; 
        try { fos = new FileOutputStream( f ); } 
		catch(IOException e) 
		{ 
			LOGGER.error( msgDebug + "erro criando arquivo msg '" + mensagem + "' com " +
					"ID " + idMsg + " em '" + this.dirFila + "'", e ); 
			throw new ExcecaoErroAcessoFila( "COM021", e );
		}

		try
		{
			baos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream( baos );
			out.writeObject( msg ); 
			// The object is serialized into memory first and then written with a single write, so
			// the file receives the whole byte array or the write fails.
			fos.write( baos.toByteArray() );
				StreamUtil.persistData( fos );
		} 
		catch(IOException e) 
		{ 
			LOGGER.error( msgDebug + "erro gravando arquivo msg '" + mensagem + "' com " +
					"ID " + idMsg + " em '" + this.dirFila + "'", e ); 
			// A partially written .tmp file is deleted, so the id can be retried later.
			f.delete();
			throw new ExcecaoErroAcessoFila( "COM021", e );
		}
		finally
		{
			if(baos != null)
			{
				try { baos.close(); } catch(Exception e){ LOGGER.error( msgDebug + "erro!", e ); }
			}

			try { fos.close(); } catch(Exception e) { LOGGER.error( e.getMessage(), e ); }
		}
		
		// recalcula os valores "idPrimeiraMsg" e "ultimoId"
		long bkIdPrimeiraMsg = this.idPrimeiraMsg;
		// The ids are updated before the control file is written. If that write fails, they are
		// restored below and the .tmp file is deleted, so memory and disk stay consistent.
		if(this.idPrimeiraMsg == 0)
			this.idPrimeiraMsg = idMsg;
		this.ultimoId++;

		// grava o arq de controle
		try { this.gravarArqControle(); }
		catch(ExcecaoErroAcessoFila e)
		{
			f.delete();
			this.ultimoId--;
			LOGGER.error( msgDebug + "erro gravando arq controle de '" + this.dirFila + "' " +
					"para a msg '" + mensagem + "' com ID " + idMsg, e );
			this.idPrimeiraMsg = bkIdPrimeiraMsg;
			throw e; 
		}

		// se msg e' identificada, atualiza mapeamento
		if(mensagem instanceof MensagemIdentificada)
		{
			MensagemIdentificada mi = (MensagemIdentificada)mensagem; 
			// The key is held as pending until habilitarMensagem succeeds. Meanwhile
			// isMensagemNaFila does not report it, but obterNomeArqMsg already treats the id as
			// identified.
			this.mapaIdChaveMsgIdentTemp.put( idMsg + "", mensagem.getClass().getName() + ":" + mi.getChave() ); 
		}
		
		LOGGER.info( msgDebug + "msg '" + mensagem + "' inserida em '" + this.dirFila + "' com ID " + idMsg );

		// Here ultimoId equals idMsg.
		return this.ultimoId;
	}

	/**
	 * Remove a mensagem de determinada posicao da fila (habilitada/desabilitada).
	 * @param idMsg id da mensagem a ser removida
	 * @return true, se a msg removida era a 1a; false se nao era a 1a ou se a fila esta vazia.
	 * @throws ExcecaoErroAcessoFila 
	 */
	synchronized boolean removerMensagem(long idMsg) throws ExcecaoErroAcessoFila
    {
       	final String msgDebug = logSrc + "::removerMensagem() -> ";

       	LOGGER.info( msgDebug + "removendo a msg " + idMsg + " de '" + this.dirFila + "'..." );

       	// remove a msg habilitada
		File f = new File( this.obterNomeArqMsg( idMsg ) );
		// The enabled name (.mc or .mi) is tried first, then the .tmp name. The result of the
		// delete is not checked.
		if(!f.exists())
		{
			// ok, nao existe, procura a msg desabilitada correspondente
			f = new File( this.obterNomeArqMsgDesab( idMsg ) );
		}
		f.delete();

		// remove msg ident do map e do cache c/ IDs
		String strMsgId = idMsg + "";
		String chaveMsgId = (String) this.cacheIdChaveMsgIdent.get( strMsgId );
		// remove a entrada c/ a chave do cache
		this.cacheIdChaveMsgIdent.remove( strMsgId );
		// remove a entrada c/ a chave da msg ident que esta em criacao
		this.mapaIdChaveMsgIdentTemp.remove( strMsgId );
		
		// Se existe uma chave para uma msg ident...
		if(chaveMsgId != null)
		{
			// remove a chave do cache da chave
			LOGGER.info( msgDebug + "removendo a chave '" + chaveMsgId + "' da msg " + strMsgId + " do cache de '" + this.dirFila + "'..." );
			this.cacheChaveIdMsgIdent.remove( chaveMsgId ); 
		}
		
		// se a msg removida nao e' a 1a, nao precisa mudar os ids: retorna
		if(idMsg != this.idPrimeiraMsg) return false;
		
		// neste ponto, idMsg = idPrimeiraMsg
		
		// Se a msg removida e' a ultima...
		if(this.idPrimeiraMsg == this.ultimoId)
		{
			// zera o id da primeira msg (fila vazia)
			this.idPrimeiraMsg = 0;
			// grava o arq de controle
			this.gravarArqControle();
		}
		// se nao...
		else
		{
			// incrementa o id 
			this.idPrimeiraMsg++;

			// reencontra o ID da primeira mensagem 
			this.encontrarIdPrimeiraMensagem();
		}
		
		return true;
    }

	/**
	 * Remove a mensagem da 1a posicao da fila.
	 * @throws ExcecaoObjetoInexistente 
	 * @throws ExcecaoErroAcessoFila 
	 */
	synchronized void removerPrimeiraMensagem() 
	throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente 
	{
		if(this.idPrimeiraMsg == 0)
		{
			throw new ExcecaoObjetoInexistente( "COM072" ); // elemento inexistente
		}
		
		try
		{
			this.removerMensagemHabilitada( this.idPrimeiraMsg );
		}
		catch(ExcecaoMensagemDesabilitada e)
		{
			// A disabled first message is reported to callers as nonexistent.
			throw new ExcecaoObjetoInexistente( "COM072" ); // elemento inexistente
		}
	}

	/**
	 * Obtem uma mensagem da fila de uma determinada posicao, sendo que a msg deve estar
	 * habilitada para ser retornada
	 * @param idMsg ID da msg a ser obtida 
	 * @throws ExcecaoErroAcessoFila 
	 * @throws ExcecaoObjetoInexistente 
	 * @throws ExcecaoMensagemDesabilitada 
	 */
    private synchronized MensagemFilaComData buscarMensagemHabilitada(long idMsg) 
    throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente, ExcecaoMensagemDesabilitada
    {
       	File f = new File( this.obterNomeArqMsgDesab( idMsg ) );
       	// The .tmp check comes first, because the enabled name computed by buscarMensagem never
       	// points at a disabled file.
       	if(f.exists()) throw new ExcecaoMensagemDesabilitada();
       	
		return this.buscarMensagem( idMsg );
    }

    /**
     * Torna uma determinada mensagem visivel ao pool.
     * @param idMsg ID da msg
     */
    synchronized void habilitarMensagem(long idMsg) throws ExcecaoErroAcessoFila
    {
       	final String msgDebug = logSrc + "::habilitarMensagem() -> ";

		checkDir( this.dirFila );
		
		// define nome do novo arquivo
		File novo = new File( this.obterNomeArqMsg( idMsg ) );

		// se ja' existir um objeto File da msg...
		if(novo.exists())
		{
			// alerta, por se tratar de um fato indevido
			LOGGER.error( msgDebug + "erro! ja' existe msg habilitada com ID " + idMsg + " em '" + this.dirFila + "'!" );

			// apaga o arquivo ja' existente
			LOGGER.info( msgDebug + "apagando arquivo indevido..." );
			novo.delete();
		}

		// define nome do arquivo atual, com msg desabilitada
		File velho = new File( this.obterNomeArqMsgDesab( idMsg ) );
		
		// efetua a troca dos arquivos
		if(!FileUtil.renameFileTimeout( velho, novo, 2000 ))
		{
			LOGGER.error( msgDebug + "erro habilitando msg " + idMsg + " em '" + this.dirFila + "'!" );
			throw new ExcecaoErroAcessoFila( "COM075" );
		}

		// efetiva a mudanca da chave da msg ident no cache, se for msg ident
		String strMsgId = idMsg + "";
		String chaveMsgId = (String) this.mapaIdChaveMsgIdentTemp.get( strMsgId );
		
		// Se existe uma chave para uma msg ident...
		if(chaveMsgId != null)
		{
			// define chave no cache das chaves
			LOGGER.info( msgDebug + "efetivando a chave '" + chaveMsgId + "' da msg " + strMsgId + " do cache de '" + this.dirFila + "'..." );
			// The caches are updated only after a successful rename, so a failed enable leaves the
			// key pending.
			this.cacheChaveIdMsgIdent.put( chaveMsgId, strMsgId ); 
			// define id da msg para acessar a chave no cache dos ids
			this.cacheIdChaveMsgIdent.put( strMsgId, chaveMsgId ); 
			// remove a entrada c/ a chave da msg ident que esta' em criacao
			this.mapaIdChaveMsgIdentTemp.remove( strMsgId );
		}
    }

    /**
	 * Obtem o nome do arquivo com terminacao <i>.tmp</i>
	 * @return String
	 */
	private synchronized String obterNomeArqMsgDesab(long idMsg)
	{
		return this.dirFila + StringUtil.completaString( idMsg + "", TAM_NOME_ARQ_MSG, '0', true ) + EXT_ARQ_MSG_DES;
	}

	/**
	 * Remove a mensagem de determinada posicao da fila, sendo que a msg deve ser habilitada, senao
	 * a remocao nao ocorre. Em outras palavras, somente e' possivel remover uma msg habilitada
	 * @param idMsg id da mensagem a ser removida
	 * @return true, se a msg removida era a 1a; false se nao era a 1a ou se a fila esta vazia.
	 * @throws ExcecaoErroAcessoFila 
	 * @throws ExcecaoMensagemDesabilitada 
	 */
	private synchronized boolean removerMensagemHabilitada(long idMsg) throws ExcecaoErroAcessoFila, ExcecaoMensagemDesabilitada
    {
       	final String msgDebug = logSrc + "::removerMensagemHabilitada() -> ";

       	// se a msg esta desabilitada...
		File f = new File( this.obterNomeArqMsgDesab( idMsg ) );
		if(f.exists())
		{
			// alerta
			LOGGER.error( msgDebug + "erro! msg " + idMsg + " de '" + this.dirFila + "' esta desabilitada!" );
			// quebra a regra do metodo...
			throw new ExcecaoMensagemDesabilitada();
		}

		// remove a msg 
		return this.removerMensagem( idMsg );
    }

	/**
	 * @return quantidade de msgs na fila
	 */
	synchronized long getQuantidadeMensagens()
	{
		// This is the width of the id range, not a file count; removed ids in the middle are still
		// counted.
		return (this.idPrimeiraMsg == 0) ? 0 : this.ultimoId - this.idPrimeiraMsg + 1;
	}

	/**
	 * Obtem se uma msg ja esta na fila 
	 * @param classeMsg classe da msg a ser verificada
	 * @param chave chave da mesma
	 * @return boolean 
	 */
	synchronized boolean isMensagemNaFila(Class classeMsg, String chave)
	{
		// se a classe em questao nao referencia uma classe de msg identificada... 
		if(!MensagemIdentificada.class.isAssignableFrom( classeMsg )) return false;

		// retorna se a msg existe na cache
		return this.cacheChaveIdMsgIdent.get( classeMsg.getName() + ":" + chave ) != null;
	}

	/**
	 * Renomeia o nome da pasta de determinada fila.
	 * @param novoNome novo nome da fila
	 * @return true, se ok; false, senao
	 * @throws ExcecaoErroAcessoFila 
	 * @throws ExcecaoParametroInvalido 
	 */
	synchronized boolean renomearFila(String novoNome) throws ExcecaoParametroInvalido, ExcecaoErroAcessoFila
	{
       	final String msgDebug = logSrc + "::renomearFila() -> ";

		if(novoNome == null || (novoNome = novoNome.trim()).equals( "" ))
		{
			LOGGER.error( msgDebug + "nome invalido para fila: '" + novoNome + "'" );
			throw new ExcecaoParametroInvalido( "COM117" );
		}

		// define novo caminho da fila
		String novoDirFila = this.dirBase + novoNome + File.separator;
		File novoDir = new File( novoDirFila );
		File velhoDir = new File( this.dirFila );

		// tenta “renomear” o diretorio da fila
		boolean ok = false;
		try { ok = FileUtil.renameFileTimeout( velhoDir, novoDir, 2000 ); }
		catch(Exception e) { LOGGER.error( e.getMessage(), e ); }

		// Se nao foi possivel renomear...
		if(!ok)
		{
			LOGGER.error( msgDebug + "erro renomeando fila '" + this.getNomeFila() + "' " +
					"para '" + novoNome + "' em '" + this.dirBase + "'" );
			throw new ExcecaoErroAcessoFila( "COM069" );
		}

		LOGGER.info( msgDebug + "fila '" + this.getNomeFila() + "' renomeada para '" + novoNome + "' em '" + this.dirBase + "'" );
		
		// atualiza os atributos da classe e sai
		this.setNomeFila( novoNome );
		this.dirFila = novoDirFila;
		this.arqControle = new File( this.dirFila + NOME_ARQ_CTRL );

		return true;
	}
	
	private static File checkDir( String path ) throws ExcecaoErroAcessoFila
	{
		File dir = new File(path);
		String absPath = dir.getAbsolutePath();
		if(!dir.isDirectory())
		{
			// Anything at this path that is not a directory, such as a plain file of the same
			// name, is deleted before the directory and its parents are created.
			dir.delete();
			LOGGER.info( "Diretorio \"{}\" inexistente, criando...", absPath );
			if(!dir.mkdirs())
			{
				LOGGER.error( "Nao foi possivel criar diretorio \"{}\"", absPath );
				throw new ExcecaoErroAcessoFila( "COM069" );
			}
			LOGGER.info( "Diretorio \"{}\" criado com sucesso", absPath );
		}
		return dir;
	}
}

/*
 * Tracks the connections a messaging service uses toward its peers: an optional inbound server,
 * temporary outgoing connections opened on demand, and long-lived fixed connections in both
 * directions. Fixed connections come from one of two sources. Some are kept locally by one
 * ThreadMantenedoraConexaoFixaLocal per remote service, which checks about every ten seconds and
 * reopens whatever is missing. Others are handed in by the remote side through
 * cadastrarConexaoFixaRemota. Both kinds are indexed by connector and by service key in
 * per-direction maps, each guarded by its own lock. An outgoing fixed connection is lent to one
 * thread at a time: alocarConexaoSainte reserves it and desalocarConexaoSainte releases it, so
 * every allocation must be paired with a deallocation. File-transfer connections are opened
 * directly, or, when the peer registered the outgoing fixed connection, requested over it, with
 * the answering connector delivered through setConectorConexaoReversaTransfArquivos.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoJaEstabelecida;
import com.fensaro.services.communication.access.ExcecaoConexaoRecusada;
import com.fensaro.services.communication.access.ExcecaoErroInstanciacaoConector;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.ExcecaoNenhumaThreadDisponivel;
import com.fensaro.services.communication.access.ExcecaoServicoLocalNaoDisponivel;
import com.fensaro.services.communication.access.ExcecaoServicoNaoDefinido;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.access.NetUtil;
import com.fensaro.services.communication.access.Servidor;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.messaging.filetransfer.ConstantesTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.GerenciadorSessoesTransfArquivos;
import com.fensaro.services.communication.util.ClassUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Direction codes used throughout are 1 for outgoing (sainte) and 2 for incoming (entrante), as
 * sentidoToStr prints them; several branches treat any value other than 1 or 2 as the opposite
 * direction.
 */
public final class GerenciadorDeConexoes implements ConstMessaging,ConstantesLocais,ConstantesTransfArquivos
{
	private static final Logger LOGGER = LoggerFactory.getLogger(GerenciadorDeConexoes.class);

	/**
	 * Simple class name, used as the prefix of every log message.
	 */
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(GerenciadorDeConexoes.class);

	/**
	 * Server accepting incoming connections; stays null when maxNumMsgEntrada is zero or less,
	 * when an optional server failed to start, and after finalizar.
	 */
	private Servidor servidorConexoes = null;

	/**
	 * Once true, incluirSvcsConFixasLocais, cadastrarConexaoFixaRemota, alocarConexaoSainte and
	 * estabelecerConexao refuse to do any work.
	 */
	private boolean finalizado = false;

	private NetUtil netUtil;

	private String tipoAcesso;

	/**
	 * Handed, together with repPrioridadesEntrada, to every ThreadConexaoEntrada built by
	 * getThreadConexaoEntrada.
	 */
	private ThreadControleFilaEntrada threadControleFilaEntrada = null;

	private RepositorioDeMensagens repPrioridadesEntrada = null;

	/**
	 * Outer lock taken only by the two desalocar methods, so that a lookup and the invalidation
	 * that follows it run as one step.
	 */
	private Object lockListasConexoesFixas = new Object();

	/**
	 * Guards the three outgoing maps and is also the wait/notify monitor for reservations in
	 * reservarConexaoSainte and liberarConexaoSainte.
	 */
	private Object lockListasConexoesFixasSaintes = new Object();

	private Object lockListasConexoesFixasEntrantes = new Object();

	/**
	 * Remote service key to the thread that maintains its fixed connections; it is synchronized on
	 * itself, and an entry means the service's fixed connections are kept from this side.
	 */
	private HashMap listaThreadsConexoesFixasLocaisPorServico = new HashMap();

	/**
	 * Connector to incoming fixed connection; lets desalocarConexaoEntrante tell a fixed connector
	 * from a temporary one.
	 */
	private HashMap listaConexoesFixasEntrantesPorConector = new HashMap();

	/**
	 * Connector to outgoing fixed connection; desalocarConexaoSainte closes any connector missing
	 * from this map as temporary.
	 */
	private HashMap listaConexoesFixasSaintesPorConector = new HashMap();

	/**
	 * Service key to outgoing fixed connection, consulted by alocarConexaoSainte before it opens a
	 * temporary connection.
	 */
	private HashMap listaConexoesFixasSaintesPorServico = new HashMap();

	private HashMap listaConexoesFixasEntrantesPorServico = new HashMap();

	/**
	 * Outgoing fixed connection to the thread currently holding its reservation; an absent entry
	 * means the connection is free.
	 */
	private HashMap listaConexoesFixasSaintesEmUso = new HashMap();

	/**
	 * Gate for incluirSvcsConFixasLocais; it is set by the constructor when no server is created,
	 * or by habilitarConexoesFixasLocais, and is never cleared.
	 */
	private boolean conFixasLocaisHabilitadas = false;

	/**
	 * Protocol parameters passed to both the server and connector factories of
	 * GerenciadorDeAcesso.
	 */
	private HashMap paramsTipoAcesso = null;

	/**
	 * Single slot holding the connector that arrived for a reverse file-transfer request, paired
	 * with the session key in the next field; lockConectorConexaoReversa guards both.
	 */
	private Conector conectorConexaoReversa = null;

	private String idUnicaSessaoConectorConexaoReversa = null;

	private Object lockConectorConexaoReversa = new Object();

    private String nomeSvcLocal = null;

	/**
	 * One instance per remote service with locally maintained fixed connections. Its run loop,
	 * holding the thread's own monitor except while waiting, opens the outgoing connection first
	 * and then the incoming one, until it is finalized and both connections are gone.
	 */
	final class ThreadMantenedoraConexaoFixaLocal extends Thread
	{
		private Servico svcRemoto = null;

		/**
		 * Current connection per direction; null means there is none, and the next round of
		 * fazerRondaPrincipal tries to rebuild it.
		 */
		private ConexaoFixa conSainte = null;

		private ConexaoFixa conEntrante = null;

		private boolean finalizada = false;

		Servico getServicoRemoto(){ return svcRemoto; }
		ConexaoFixa getConexaoSainte(){ return conSainte; }
		ConexaoFixa getConexaoEntrante(){ return conEntrante; }

		/**
		 * Resolves the service, falling back to the given object if resolution fails. A named
		 * service is also pushed into the name cache for both directions.
		 */
		ThreadMantenedoraConexaoFixaLocal(Servico svcRemoto) throws ExcecaoParametroInvalido
		{
			if (svcRemoto == null)
				throw new ExcecaoParametroInvalido("COM009");

			try { svcRemoto = netUtil.getServicoUnico(svcRemoto); }
			catch (Exception e) {}

			this.svcRemoto = svcRemoto;

			if (svcRemoto instanceof ServicoNomeado)
			{
				ServicoNomeado[] sn = {(ServicoNomeado)svcRemoto};
				CacheServicosRemotosNomeados.atualizar(sn,2);
				CacheServicosRemotosNomeados.atualizar(sn,1);
			}
		}

		/**
		 * Opens a connection and sends MsgSolicConexaoPermanente with the requested direction and
		 * the local identity. It then waits for the reply, which may be MsgRespGenerica, possibly
		 * carrying the peer's name under "NOME_SERVICO", or else RespostaMensagemInterna. Every
		 * failure closes the connector and returns null, so the caller simply retries in a later
		 * round.
		 */
		private synchronized ConexaoFixa criarConexaoFixaLocal(int sentido)
		{
			String logMsg = logSrc+"$ThreadMantenedoraConexaoFixaLocal"+"::criarConexaoFixa() -> ";
			Conector conexao = null;
			InputStream entrada = null;
			OutputStream saida = null;

			LOGGER.info(logMsg+"estabelecendo conexao fixa "+sentidoToStr(sentido)+" (local) com "
					+svcRemoto.toStrLog());
			try
			{
				conexao = estabelecerConexao(svcRemoto);
			}
			catch (Exception e)
			{
				LOGGER.error(logMsg+"erro criando/abrindo conexao fixa "
						+sentidoToStr(sentido)+" (local) com "+svcRemoto.toStrLog(), e);
				if (conexao != null)
					try { conexao.fechaConexao(); } catch (Exception e1) {}
				return null;
			}

			boolean sucesso = false;
			String nomeRemoto = null;

			try
			{
				MsgSolicConexaoPermanente solic = new MsgSolicConexaoPermanente(sentido,
						MessagingConstants.getIdentServicoLocal());

				entrada = conexao.getFluxoEntrada();
				saida = conexao.getFluxoSaida();
				TransmissorDeMensagens.transmiteMensagem(entrada, saida, solic, 1);
			}
			catch (Exception e)
			{
				LOGGER.error(logMsg+"erro enviando mensagem para "+svcRemoto.toStrLog(), e);
				try { conexao.fechaConexao(); } catch (Exception e1) {}
				return null;
			}

			try
			{
				// Any reply of another type fails the cast below and ends in the catch, like a
				// read error.
				Mensagem msgResp = (Mensagem)TransmissorDeMensagens.recebeObjetoSerializado(entrada);
				if (msgResp instanceof MsgRespGenerica)
				{
					MsgRespGenerica mr = (MsgRespGenerica)msgResp;
					sucesso = mr.isSucesso();
					if (mr.getObjRet() != null)
					{
						HashMap hm= (HashMap) mr.getObjRet();
						nomeRemoto = (String)hm.get("NOME_SERVICO");
					}
					LOGGER.info(logMsg+ "nome recebido do svc remoto e' "
						   +(nomeRemoto!= null? ("'" +nomeRemoto+ "'") :"nulo"));
				}
				else
				{
					RespostaMensagemInterna r = (RespostaMensagemInterna)msgResp;
					sucesso = r.isSucesso();
				}
			}
			catch (Exception e)
			{
				LOGGER.error(logMsg+"erro recebendo resposta de "
						+svcRemoto.toStrLog(), e);
				try { conexao.fechaConexao(); } catch (Exception e1) {}
				return null;
			}

			// A refusal from the peer is treated like a transport failure: the connection is
			// closed and null is returned.
			if (!sucesso)
			{
				LOGGER.warn(logMsg+"servico "+svcRemoto.toStrLog()+" negou o pedido!");
				try { conexao.fechaConexao(); } catch (Exception e) {}
				return null;
			}

			// A name mismatch on a named service is only logged and the connection is kept. An
			// unnamed service is instead recorded in the cache under the name the peer reported,
			// for this direction only.
			if (nomeRemoto!= null)
			{
				if (svcRemoto instanceof ServicoNomeado)
				{
					String nomeSvc = ((ServicoNomeado)svcRemoto).getNomeServico();
					if (!nomeRemoto.equals(nomeSvc))
					LOGGER.error(logMsg+"Erro de configuracao "
						 +"identificado! Nome svc remoto '"+nomeRemoto
					     +"' difere do nome no svc da conexao fixa local '"
						 +nomeSvc+"'");
				}
				else
				{
					ServicoNomeado sn = null;
				    try { sn = new ServicoNomeado(svcRemoto.getHost(),
				    		svcRemoto.getIdentificadorServico(),nomeRemoto); }
				    catch (Exception e){}
				    if (sn != null)
				    	CacheServicosRemotosNomeados.atualizar(new ServicoNomeado[]{sn},sentido);
				}
			}
			return new ConexaoFixa(conexao, svcRemoto,true,sentido);
		}

		/**
		 * Sets the flag before reset so that the run loop, seeing both connections null, exits
		 * instead of rebuilding them.
		 */
		synchronized void finalizar()
		{
			LOGGER.info(logSrc+"$ThreadMantenedoraConexaoFixaLocal"+"::finalizar() -> "
					+"finalizando a thread mantenedora do "+"servico "+svcRemoto.toStrLog());
			finalizada = true;
			reset();
		}

		/**
		 * Closes and unregisters both connections; unless the thread was finalized, the next round
		 * reopens them. Called by desalocarConexaoSainte and desalocarConexaoEntrante after an
		 * error on a local fixed connection.
		 */
		synchronized void reset()
		{
			LOGGER.info(logSrc+"$ThreadMantenedoraConexaoFixaLocal"+"::reset() -> "
					+"resetando a thread mantenedora do "+"servico "+svcRemoto.toStrLog());

			descadastrarConexaoFixa(conSainte);
			conSainte = null;
			descadastrarConexaoFixa(conEntrante);
			conEntrante = null;
		}

		public void run()
		{
			// The loop holds this thread's monitor, and wait inside fazerRondaPrincipal releases
			// it, which is when finalizar and reset can get in.
			synchronized(this)
			{
				while (!finalizada || conSainte != null || conEntrante != null)
				{
					fazerRondaPrincipal();
				}
			}

			// Drops this thread's registration once it stops; after the manager's finalizar has
			// already cleared the map, the remove finds nothing.
			synchronized (listaThreadsConexoesFixasLocaisPorServico)
			{
				String strSvc = svcRemoto.toStrChave();
				listaThreadsConexoesFixasLocaisPorServico.remove(strSvc);
			}
		}

		private void fazerRondaPrincipal()
		{
			String logMsg = logSrc+"$ThreadMantenedoraConexaoFixaLocal"+"::fazerRondaPrincipal() -> ";
			// Outgoing first: a null result from criarConexaoFixaLocal is ignored by
			// cadastrarConexaoFixaLocal and retried on the next round.
			if (!finalizada && ((conSainte == null)|| (conSainte.getConector() == null)))
			{
				conSainte = criarConexaoFixaLocal(1);
				cadastrarConexaoFixaLocal(conSainte);
			}
			// The incoming connection is only attempted once an outgoing one exists, so a round
			// where the outgoing open fails opens nothing else.
			if (!finalizada && (conSainte != null) &&
				((conEntrante == null) || (conEntrante.getConector() == null)))
			{
				LOGGER.info(logMsg+"conexao fixa entrante com "+this.svcRemoto.toStrLog());
				conEntrante = criarConexaoFixaLocal(2);
				cadastrarConexaoFixaLocal(conEntrante);
				if (conEntrante != null)
				{
					synchronized (lockListasConexoesFixasEntrantes)
				    {
						listaConexoesFixasEntrantesPorConector.put(conEntrante.getConector(),conEntrante);
						Servico svcRemoto = conEntrante.getServicoRemoto();
						String strSvc = svcRemoto.toStrChave();
						listaConexoesFixasEntrantesPorServico.put(strSvc,conEntrante);
				    }
					Thread t = null;
					try
					{
						// The incoming connection needs its own multi-message reader thread; t
						// stays null only when building it threw, and then reset drops both
						// connections so that the next round starts over.
						t = getThreadConexaoEntrada(conEntrante.getConector(), true);
					}
					catch(ExcecaoNenhumaThreadDisponivel e)
					{
						LOGGER.error(logMsg
								+"erro criando thread para tratar conexao"
								+"fixa entrante para "+this.svcRemoto.toStrLog(),e);
					}

					if (t == null)
					{
						reset();
					}
					else
						t.start();
				}
			}
			// Pause of 10000 ms between rounds; after finalizar the loop ends without waiting.
			if (!finalizada)
			{
				try { wait(10000L); }
				catch (Exception e) {}
			}

		}
	}

	/**
	 * The server is created only when maxNumMsgEntrada is positive. Without a server, the service
	 * can only reach peers through connections it opens, so local fixed connections are enabled
	 * instead.
	 */
	GerenciadorDeConexoes(final String tipoAcesso, NetUtil netUtil, Servico svcLocal,String nomeSvcLocal,
			int maxNumMsgEntrada,
            TratadorDeConexoesDeEntrada tratConEntrada,
			ThreadControleFilaEntrada threadControleFilaEntrada, RepositorioDeMensagens repPrioridadesEntrada,
			HashMap paramsProto,boolean servidorOpcional)
		throws ExcecaoComunicacao
	{
		this.tipoAcesso = tipoAcesso;
		this.netUtil = netUtil;
		this.threadControleFilaEntrada = threadControleFilaEntrada;
		this.repPrioridadesEntrada = repPrioridadesEntrada;
        this.paramsTipoAcesso = paramsProto;
        this.nomeSvcLocal = nomeSvcLocal;

		if (maxNumMsgEntrada > 0)
		{
			try
			{
		    	servidorConexoes = GerenciadorDeAcesso.getInstanciaServidor(tipoAcesso,svcLocal,
		    			tratConEntrada, maxNumMsgEntrada, paramsProto);
		    	LOGGER.info(logSrc+" -> servidor estabelecido em: "+svcLocal.toStrLog());
			}
			catch (ExcecaoComunicacao e)
			{
				// With servidorOpcional the failure is only logged and servidorConexoes stays
				// null, which isServidorEstabelecido reports as false.
				if (servidorOpcional)
				{
					LOGGER.warn(logSrc+" -> erro estabelecendo servidor em: "+svcLocal.toStrLog()
							+", porem, como o estabelecimento"
							+" do servidor era opcional, igorando o erro...");
				}
				else
					throw e;
			}
		}
		else
		{
			LOGGER.info(logSrc+" -> maxNumMsgEntrada="+maxNumMsgEntrada
					+", nenhum servidor foi estabelecido!");

			habilitarConexoesFixasLocais();
		}
		this.finalizado = false;
	}

	/**
	 * Idempotent; only the first call logs.
	 */
	void habilitarConexoesFixasLocais()
	{
		if (!conFixasLocaisHabilitadas)
		{
			LOGGER.info(logSrc+"::habilitarConexoesFixas() -> "
					+"habilitando o uso de conexoes fixas de origem local...");
			conFixasLocaisHabilitadas = true;
		}
	}

	/**
	 * Starts one maintaining thread per distinct service in the array. Null entries are skipped
	 * with a warning, and services whose key already has a thread are skipped as repeats. When the
	 * manager is finalized or local fixed connections are not enabled, it returns without doing
	 * anything; a null array throws ExcecaoParametroInvalido with "COM009".
	 */
	synchronized void incluirSvcsConFixasLocais(Servico[] servicos)
		throws ExcecaoParametroInvalido
	{
		String logMsg = logSrc+"::incluirSvcsConFixasLocais() -> ";

		if (finalizado)
		{
			LOGGER.warn(logMsg+"gerenciador finalizado!");
			return;
		}

		if (!conFixasLocaisHabilitadas)
		{
			LOGGER.warn(logMsg+"AVISO! O uso de conexoes fixas locais "
					+"nao foi previamente habilitado!");
			return;
		}

		if (servicos == null)
		{
			LOGGER.error(logMsg+"lista de servicos esta' nula!");
			throw new ExcecaoParametroInvalido("COM009");
		}

		for (int i = 0; i < servicos.length; i ++)
		{
			Servico svc = servicos[i];
			if (svc == null)
				LOGGER.warn(logMsg+"ERRO! servico["+i+"] eh nulo!");
			else
			{
                // Resolution failures keep the given service. Promotion through the name cache for
                // direction 1 makes the key match the one used by alocarConexaoSainte and
                // isSvcConexaoFixaSainteRemota.
                try { svc = netUtil.getServicoUnico(servicos[i]); }
                catch (Exception e) {}
			    svc = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(svc,1);

			    String strSvc = svc.toStrChave();

                synchronized (listaThreadsConexoesFixasLocaisPorServico)
                {
                    Object o = listaThreadsConexoesFixasLocaisPorServico.get(strSvc);
                    if (o != null)
                    {
                        LOGGER.warn(logMsg+"servico["+i+"]='"+svc+"' repetido...");
                        continue;
                    }
				}
				// The thread is started before it is put in the map, outside the map's lock; the
				// whole method is still serialized by the manager's monitor.
				ThreadMantenedoraConexaoFixaLocal tmcfl = new ThreadMantenedoraConexaoFixaLocal(svc);
				tmcfl.start();
				synchronized (listaThreadsConexoesFixasLocaisPorServico)
				{
					listaThreadsConexoesFixasLocaisPorServico.put(strSvc,tmcfl);
				}
				LOGGER.info(logMsg+"'"+svc+"' reconhecido como de conexao fixa com manutencao local");
			}
		}
	}

	/**
	 * Registers a fixed connection the remote side opened to this service and returns whether it
	 * was accepted. A local maintaining thread for the same service is finalized, since a service
	 * cannot be fixed from both sides. An earlier fixed connection in the same direction is closed
	 * and replaced. An incoming one also gets a reader thread started.
	 */
	synchronized boolean cadastrarConexaoFixaRemota(ConexaoFixa cf)
	{
		String logMsg = logSrc+"::cadastrarConexaoFixaRemota() -> ";

		if (cf == null)
		{
			LOGGER.warn(logMsg+"conexao nula!");
			return false;
		}

		if (finalizado)
		{
			LOGGER.warn(logMsg+"gerenciador finalizado!");
			return false;
		}

		LOGGER.info(logMsg+"cadastrando conexao fixa remota "+sentidoToStr(cf.getSentido())+
			" de '"+cf.getServicoRemoto()+"'...");

        Servico svcRemoto = cf.getServicoRemoto();
        String strSvcRemoto = svcRemoto.toStrChave();

	    // The lookups below use the key promoted through the name cache for direction 2, while the
	    // new connection is stored under the unpromoted key strSvcRemoto.
	    Servico servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(
                cf.getServicoRemoto(),2);

        String strSvc = servico.toStrChave();

		synchronized (listaThreadsConexoesFixasLocaisPorServico)
		{
			ThreadMantenedoraConexaoFixaLocal t =
				(ThreadMantenedoraConexaoFixaLocal)listaThreadsConexoesFixasLocaisPorServico.get(strSvc);
			if (t != null)
			{
				LOGGER.error(logMsg+"Erro de configuracao detectado: "
						+"servico fixo local cadastrado como fixo tambem "
						+"remotamente, abandonando configuracao fixa local...");

				t.finalizar();
			}
			listaThreadsConexoesFixasLocaisPorServico.remove(strSvc);
		}

		// Only the previous connection of the same direction is closed; an existing connection in
		// the other direction is left as it is.
		if (cf.getSentido() == 2)
		{
			synchronized (lockListasConexoesFixasEntrantes)
			{
				ConexaoFixa cfAnterior = (ConexaoFixa)listaConexoesFixasEntrantesPorServico.get(strSvc);
				if (cfAnterior != null)
				{
					LOGGER.info(logMsg+"Desfazendo conexao fixa "
							+"entrante, estabelecida previamente com o "+"servico "
							+servico.toStrLog()+"...");
					listaConexoesFixasEntrantesPorConector.remove(cfAnterior.getConector());
					listaConexoesFixasEntrantesPorServico.remove(cfAnterior.getServicoRemoto().toString());
					try { cfAnterior.getConector().fechaConexao(); } catch (Exception e){}
				}
			}
		}
		else if (cf.getSentido() == 1)
		{
			synchronized (lockListasConexoesFixasSaintes)
			{
				ConexaoFixa cfAnterior = (ConexaoFixa)listaConexoesFixasSaintesPorServico.get(strSvc);
				if (cfAnterior != null)
				{
					LOGGER.info(logMsg+"Desfazendo conexao fixa "
							+"sainte, estabelecida previamente com o "+"servico "
							+servico.toStrLog()+"...");
					listaConexoesFixasSaintesPorConector.remove(cfAnterior.getConector());
					listaConexoesFixasSaintesPorServico.remove(cfAnterior.getServicoRemoto().toString());
					try { cfAnterior.getConector().fechaConexao(); } catch (Exception e){}
				}
			}
		}

		// Any direction other than 2 falls into the else branch and is registered as outgoing,
		// with no reader thread.
		if (cf.getSentido() == 2)
		{
			synchronized(lockListasConexoesFixasEntrantes)
			{
				listaConexoesFixasEntrantesPorConector.put(cf.getConector(),cf);
				listaConexoesFixasEntrantesPorServico.put(strSvcRemoto,cf);
			}


			LOGGER.info(logMsg+"criando thread...");
			Thread t = null;
			try
			{
				t = getThreadConexaoEntrada(cf.getConector(), true);
			}
			catch (ExcecaoNenhumaThreadDisponivel e)
			{
				LOGGER.error(logMsg
						+"erro criando thread para tratar conexao"
						+"fixa entrante de "
						+cf.getServicoRemoto(), e);
			}
			// Without a reader thread the incoming connection cannot be served, so it is closed,
			// unregistered and its connector cleared before returning false.
			if (t == null)
			{
				LOGGER.error(logMsg+"erro! thread nula!");

				try { cf.getConector().fechaConexao(); } catch (Exception e) {}

				synchronized(lockListasConexoesFixasEntrantes)
				{
					listaConexoesFixasEntrantesPorConector.remove(cf.getConector());
					listaConexoesFixasEntrantesPorServico.remove(strSvcRemoto);
				}
				cf.setConexao(null);
				return false;
			}
			t.start();
		}
		else
		{

			synchronized(lockListasConexoesFixasSaintes)
			{
				listaConexoesFixasSaintesPorConector.put(cf.getConector(),cf);
				listaConexoesFixasSaintesPorServico.put(strSvcRemoto,cf);
			}

		}

		LOGGER.info(logMsg+"conexão cadastrada com sucesso.");
		return true;
	}

	/**
	 * Stops the server and finalizes every maintaining thread; fixed connections registered by
	 * remote peers are not closed here.
	 */
	synchronized void finalizar()
	{
		finalizado = true;
		LOGGER.info(logSrc+"::finalizar() -> "
				+"finalizando o gerenciador de conexoes");
		if (servidorConexoes != null)
			servidorConexoes.finalizarServidor();
		servidorConexoes = null;

		synchronized (listaThreadsConexoesFixasLocaisPorServico)
		{
			Collection c = listaThreadsConexoesFixasLocaisPorServico.values();
			Iterator i = c.iterator();
			while (i.hasNext())
			{
				ThreadMantenedoraConexaoFixaLocal t = (ThreadMantenedoraConexaoFixaLocal)i.next();
				t.finalizar();
			}
            listaThreadsConexoesFixasLocaisPorServico.clear();
		}
	}

    /**
     * Waits up to timeout milliseconds for cf to be free, then marks it as owned by the calling
     * thread. Example: with timeout 30000, a second thread that has waited 12000 ms waits at most
     * another 18000 ms before returning false. A reservation already held by the caller succeeds
     * at once, so reservations are reentrant but are not counted.
     */
    private boolean reservarConexaoSainte(ConexaoFixa cf,int timeout)
    {
        synchronized(lockListasConexoesFixasSaintes)
        {
            String logMsg = logSrc+"::reservarConexaoSainte() -> ";

            long marcador = System.currentTimeMillis();
            while (System.currentTimeMillis() - marcador < timeout)
            {
                Thread t = (Thread)listaConexoesFixasSaintesEmUso.get(cf);
                if (t == null)
                {
                    listaConexoesFixasSaintesEmUso.put(cf,Thread.currentThread());
                    // Wakes the other waiters; they find the entry taken and go back to waiting.
                    lockListasConexoesFixasSaintes.notifyAll();
                    LOGGER.info(logMsg+"conexao fixa sainte ("+(cf.isLocal()?"local":"remota")+")"+
                            " para "+cf.getServicoRemoto().toStrLog()+" foi reservada com sucesso");
                    return true;
                }
                else if (t == Thread.currentThread())
                {
                    LOGGER.info(logMsg+"conexao ja' reservada para esta thread...");
                    return true;
                }

                LOGGER.info(logMsg+"conexao em uso por outra thread, aguardando...");
                // Math.max keeps the wait at least 1 ms, because wait(0) would block with no
                // limit. Waiting releases the lock even when the caller already held it.
                try { lockListasConexoesFixasSaintes.wait(Math.max(1, timeout - (System.currentTimeMillis() - marcador))); }
                catch (Exception e) {}
            }
            LOGGER.info(logMsg+"timeout aguardando reserva da conexao!");
            return false;
        }
    }

    /**
     * Frees cf only when the caller holds its reservation; otherwise it only logs, leaving any
     * other thread's reservation in place.
     */
    private void liberarConexaoSainte(ConexaoFixa cf)
    {
        synchronized(lockListasConexoesFixasSaintes)
        {
            String logMsg = logSrc+"::liberarConexaoSainte() -> ";

            Thread t = (Thread)listaConexoesFixasSaintesEmUso.get(cf);
            if (t == null || t != Thread.currentThread())
            {
                LOGGER.warn(logMsg+"conexao nao esta' reservada para esta thread!");
                return;
            }

            listaConexoesFixasSaintesEmUso.remove(cf);

            lockListasConexoesFixasSaintes.notifyAll();

            LOGGER.info(logMsg+"conexao fixa ("+(cf.isLocal()?"local":"remota")+")"+
                    " para '"+cf.getServicoRemoto()+"'"+" foi "+"liberada com sucesso");
        }
    }

	/**
	 * Returns a connector to the service: the reserved outgoing fixed connection when one is
	 * registered, otherwise a newly opened temporary one. Either way the caller must hand it back
	 * through desalocarConexaoSainte, which releases the reservation or closes the temporary
	 * connector.
	 */
	Conector alocarConexaoSainte(Servico servico)
		throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoConector, ExcecaoServicoNaoDefinido,
		ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel, ExcecaoConexaoJaEstabelecida,
		ExcecaoConexaoRecusada
	{
		String logMsg = logSrc+"::alocarConexaoSainte() -> ";

		if (finalizado)
		{
			LOGGER.error(logMsg+"gerenciador finalizado!");
			throw new ExcecaoConexaoRecusada("COM002");
		}

			try { servico = netUtil.getServicoUnico(servico); }
			catch (Exception e) {}

			servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servico,1);

			// A named service whose host or ID is empty is replaced by the entry found in the name
			// cache for direction 1, if any; otherwise it is kept and fails at the host/ID check
			// further down.
			if ((servico instanceof ServicoNomeado) && (servico.getHost().toString().equals("") ||
					servico.getIdentificadorServico().equals("")))
			{
				LOGGER.warn(logMsg+"servico "+servico.toStrLog()
						+" sem host/ID, "+"procurando informacao no cache...");
				ServicoNomeado svc = CacheServicosRemotosNomeados.obterSvcNomIdentNome(
						((ServicoNomeado)servico).getNomeServico(),1);
				if (svc != null)
				{
					LOGGER.info(logMsg+"encontrado '"+svc.toStrChave()+"' para "+servico.toStrLog());
					servico = svc;
				}
			}

		ConexaoFixa cf = null;

		synchronized(lockListasConexoesFixasSaintes)
		{
			String strSvc = servico.toStrChave();
			cf = (ConexaoFixa)listaConexoesFixasSaintesPorServico.get(strSvc);
			if (cf != null)
			{
				LOGGER.info(logMsg+"conexao fixa sainte encontrada "
						+"para "+servico.toStrLog());

				// Reserving while holding lockListasConexoesFixasSaintes is possible because the
				// wait inside reservarConexaoSainte releases that lock. A timeout after 30000 ms
				// raises "COM002".
				if (!reservarConexaoSainte(cf,30000))
				{
					LOGGER.error(logMsg+"timeout reservando a conexao fixa...");
					throw new ExcecaoConexaoRecusada("COM002");
				}

				Conector con = cf.getConector();
				if (con == null)
				{
					LOGGER.error(logMsg+"conexao esta' invalida!");
					liberarConexaoSainte(cf);
					throw new ExcecaoConexaoRecusada("COM002");
				}

				LOGGER.info(logMsg+"conexao fixa reservada com sucesso");
				// Returned still reserved; other threads asking for the same service block until
				// desalocarConexaoSainte releases it.
				return con;
			}
		}

		LOGGER.info(logMsg+"nenhuma conexao fixa sainte foi "
				+"encontrada para "+servico.toStrLog());

		// A service with a local maintaining thread must not fall back to a temporary connection;
		// while its fixed connection is down, allocation fails with "COM002".
		synchronized (listaConexoesFixasEntrantesPorConector)
		{
			Object o = listaThreadsConexoesFixasLocaisPorServico.get(servico.toString());
			if (o != null)
			{
				LOGGER.error(logMsg+"erro! conexao fixa eh obrigatoria para o servico " + servico.toStrLog());

				throw new ExcecaoConexaoRecusada("COM002");
			}
		}

		// Without host and ID there is nothing to connect to, so allocation fails with "COM001".
		if (servico.getHost().toString().equals("") ||
			servico.getIdentificadorServico().equals(""))
		{
			LOGGER.error(logMsg+"erro! host/ID indefinidos para "+servico.toStrLog());
			throw new ExcecaoConexaoRecusada("COM001");
		}

    	LOGGER.info(logMsg+"alocando conexao temporaria para "+servico.toStrLog());
		Conector conector = estabelecerConexao(servico);
    	LOGGER.info(logMsg+"conexao temporaria para "+servico.toStrLog()+" alocada com sucesso");

    	return conector;
	}


	/**
	 * Creates a connector for this access type and opens it; any failure from the factory or from
	 * abreConexao propagates to the caller.
	 */
	Conector estabelecerConexao(Servico servico)
			throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoConector, ExcecaoServicoNaoDefinido,
			ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel, ExcecaoConexaoJaEstabelecida,
			ExcecaoConexaoRecusada
    {
		String logMsg = logSrc+"::criarConector() -> ";

		if (finalizado)
		{
			LOGGER.error(logMsg+"gerenciador finalizado!");
			throw new ExcecaoConexaoRecusada("COM002");
		}

		Conector conector = GerenciadorDeAcesso.getInstanciaConector(tipoAcesso,servico,paramsTipoAcesso);
		conector.abreConexao();

		return conector;
    }


	/**
	 * Hands back a connector obtained from alocarConexaoSainte. A fixed connection has its
	 * reservation released and stays open unless erro is set. On error, a local one is rebuilt by
	 * its maintaining thread, while a remote one is closed together with the remote incoming
	 * connection of the same service. Any connector not found among the fixed ones is closed as
	 * temporary.
	 */
	void desalocarConexaoSainte(Conector conector,boolean erro)
	{
		String logMsg = logSrc+"::desalocarConexaoSainte() -> ";

		if (conector == null)
		{
			LOGGER.warn(logMsg+"conector nulo!");
			return;
		}

		ConexaoFixa cf = null;

		synchronized(lockListasConexoesFixas)
		{
			synchronized(lockListasConexoesFixasSaintes)
			{
				cf = (ConexaoFixa)listaConexoesFixasSaintesPorConector.get(conector);
			}
			if (cf != null)
			{
				Servico svcRemoto = cf.getServicoRemoto();
				String strSvcRemoto = svcRemoto.toStrChave();

				LOGGER.info(logMsg+"liberando a conexao fixa...");
				// The reservation is released before any error handling, so waiting threads may
				// pick up a connection that is about to be reset or closed.
				liberarConexaoSainte(cf);

				if (!erro)
				{

					LOGGER.info(logMsg+"conexao fixa desalocada com sucesso");
					return;
				}

				LOGGER.error(logMsg+"detectado erro no uso da conexao...");

				if (cf.isLocal())
				{
					LOGGER.info(logMsg+"resetando conexoes fixas locais "
							+"de '"+cf.getServicoRemoto().toStrLog()+"'");

					synchronized(listaThreadsConexoesFixasLocaisPorServico)
					{
						ThreadMantenedoraConexaoFixaLocal t =
							(ThreadMantenedoraConexaoFixaLocal)listaThreadsConexoesFixasLocaisPorServico.get(strSvcRemoto);
						if (t != null)
							t.reset();
					}

					LOGGER.info(logMsg+"conexao fixa desalocada com sucesso");
					return;
				}

				LOGGER.info(logMsg+"invalidando conexoes fixas remotas "
						+"de '"+cf.getServicoRemoto()+"'");

				descadastrarConexaoFixa(cf);

				// The peer owns the remote pair, so both directions are dropped and it has to
				// register them again through cadastrarConexaoFixaRemota.
				synchronized(lockListasConexoesFixasEntrantes)
				{
					cf = (ConexaoFixa)listaConexoesFixasEntrantesPorServico.get(strSvcRemoto);
					if (cf != null)
					{
						if (!cf.isLocal())
							descadastrarConexaoFixa(cf);
					}
				}

				LOGGER.info(logMsg+"conexao fixa desalocada com sucesso");
				return;
			}
		}

		try { conector.fechaConexao(); } catch (Exception e) {}
		LOGGER.info(logMsg+"conexao temporaria desalocada com sucesso");
	}

	/**
	 * Counterpart of desalocarConexaoSainte for incoming connectors. It releases no reservation,
	 * because incoming connections are never reserved; the error handling is the same, with the
	 * roles of the two directions swapped.
	 */
	void desalocarConexaoEntrante(Conector conector,boolean erro)
	{
		String logMsg = logSrc+"::desalocarConexaoEntrante() -> ";

		if (conector == null)
		{
			LOGGER.warn(logMsg+"conector nulo!");
			return;
		}

		ConexaoFixa cf = null;

		synchronized(lockListasConexoesFixas)
		{
			synchronized(lockListasConexoesFixasEntrantes)
			{
				cf = (ConexaoFixa)listaConexoesFixasEntrantesPorConector.get(conector);
			}
			if (cf != null)
			{
				Servico svcRemoto = cf.getServicoRemoto();
				String strSvcRemoto = svcRemoto.toStrChave();

				LOGGER.info(logMsg+"liberando a conexao fixa...");

				if (!erro)
				{
					LOGGER.info(logMsg+"conexao fixa desalocada");
					return;
				}

				LOGGER.error(logMsg+"erro durante o uso da conexao...");

				if (cf.isLocal())
				{
					LOGGER.info(logMsg+"resetando conexoes fixas locais de '"
							+cf.getServicoRemoto()+"'");

					synchronized(listaThreadsConexoesFixasLocaisPorServico)
					{
						ThreadMantenedoraConexaoFixaLocal t =
							(ThreadMantenedoraConexaoFixaLocal)listaThreadsConexoesFixasLocaisPorServico.get(strSvcRemoto);
						if (t != null)
							t.reset();
					}

					LOGGER.info(logMsg+"conexao fixa desalocada com sucesso");
					return;
				}

				LOGGER.info(logMsg+"invalidando conexoes fixas remotas de '"+cf.getServicoRemoto()+"'");

				descadastrarConexaoFixa(cf);

				synchronized(lockListasConexoesFixasSaintes)
				{
					cf = (ConexaoFixa)listaConexoesFixasSaintesPorServico.get(strSvcRemoto);
					if (cf != null)
					{
						if (!cf.isLocal())
							descadastrarConexaoFixa(cf);
					}
				}

				LOGGER.info(logMsg+"conexao fixa desalocada com sucesso");
				return;
			}
		}

		try { conector.fechaConexao(); } catch (Exception e) {}
		LOGGER.info(logMsg+"conexao temporaria desalocada com sucesso");
	}

	/**
	 * Builds the reader thread without starting it; callers call start themselves. Construction
	 * may throw ExcecaoNenhumaThreadDisponivel.
	 */
	ThreadConexaoEntrada getThreadConexaoEntrada(Conector conexao,boolean multiMensagem)
		throws ExcecaoNenhumaThreadDisponivel
	{
		return new ThreadConexaoEntrada(conexao,
				threadControleFilaEntrada, repPrioridadesEntrada,multiMensagem,this);
	}

	/**
	 * Closes cf, clears its connector and removes it from both maps of its direction. Direction 1
	 * means outgoing; anything else is treated as incoming. The reservation map is not touched.
	 */
	private void descadastrarConexaoFixa(ConexaoFixa cf)
	{
		String logMsg = logSrc+"::descadastrarConexaoFixa() -> ";

		if (cf == null)
		{
			LOGGER.warn(logMsg+"conexao nula");
			return;
		}

		LOGGER.info(logMsg+"descadastrando conexao "+(cf.getSentido() == 1?"sainte":"entrante")
				+" com "+cf.getServicoRemoto());

        Servico svcRemoto = cf.getServicoRemoto();
        String strSvcRemoto = svcRemoto.toStrChave();
        // guarda o conector antes de ser anulado, para remove-lo das listas
        Conector conector = cf.getConector();

		// setConexao(null) runs only when fechaConexao returns normally; the map removal below
		// happens either way.
		try { conector.fechaConexao(); cf.setConexao(null); } catch (Exception e) {}

		if (cf.getSentido() == 1)
		{
			synchronized(lockListasConexoesFixasSaintes)
			{
				listaConexoesFixasSaintesPorConector.remove(conector);
				listaConexoesFixasSaintesPorServico.remove(strSvcRemoto);
			}
		}
		else
		{
			synchronized(lockListasConexoesFixasEntrantes)
			{
				listaConexoesFixasEntrantesPorConector.remove(conector);
				listaConexoesFixasEntrantesPorServico.remove(strSvcRemoto);
			}
		}
	}

	/**
	 * Adds a connection built by a maintaining thread to both maps of its direction, replacing any
	 * entry with the same key. A null argument, which is what a failed open produces, is only
	 * logged.
	 */
	private void cadastrarConexaoFixaLocal(ConexaoFixa cf)
	{
		String logMsg = logSrc+"::cadastrarConexaoFixaLocal() -> ";

		if (cf == null)
		{
			LOGGER.warn(logMsg+"conexao nula!");
			return;
		}

		LOGGER.info(logMsg+"cadastrando conexao fixa local "+sentidoToStr(cf.getSentido())+" de '"
				+cf.getServicoRemoto()+"'...");
        Servico svcRemoto = cf.getServicoRemoto();
        String strSvcRemoto = svcRemoto.toStrChave();

		if (cf.getSentido() == 1)
		{
		   synchronized(lockListasConexoesFixasSaintes)
		   {
			  listaConexoesFixasSaintesPorConector.put(cf.getConector(),cf);
			  listaConexoesFixasSaintesPorServico.put(strSvcRemoto,cf);
		   }
		} else
		{
			synchronized(lockListasConexoesFixasEntrantes)
			{
				   listaConexoesFixasEntrantesPorConector.put(cf.getConector(),cf);
				   listaConexoesFixasEntrantesPorServico.put(strSvcRemoto,cf);
			}
		}

		LOGGER.info(logMsg+"conexao cadastrada com sucesso.");
	}

	/**
	 * True only when an outgoing fixed connection is registered for the service and no local
	 * thread maintains it, meaning the remote side registered it. A service that cannot be
	 * resolved gives false.
	 */
	boolean isSvcConexaoFixaSainteRemota(Servico svc)
	{
		String logMsg = logSrc+"::isSvcConexaoFixaSainteRemota() -> ";

		if (svc == null)
			return false;

		try { svc = netUtil.getServicoUnico(svc); }
        catch (Exception e)
        {
          LOGGER.error(logMsg+"erro obtendo identificacao unica para o "
                  +"servico '"+svc+"'!",e);
          return false;
        }

		svc = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(svc,1);

        String strSvc = svc.toStrChave();
		boolean ret;

	    synchronized (lockListasConexoesFixasSaintes)
	    {
    		ret = listaConexoesFixasSaintesPorServico.get(strSvc) != null;
    	}

        synchronized (listaThreadsConexoesFixasLocaisPorServico)
        {
    		ret &= listaThreadsConexoesFixasLocaisPorServico.get(strSvc) == null;
    	}

		return ret;
	}

	/**
	 * Used only to build log text.
	 */
	private static String sentidoToStr(int sentido)
	{
		switch (sentido)
		{
			case 1: return "sainte";
			case 2: return "entrante";
			default: return "???";
		}
	}



    boolean isServidorEstabelecido()
    {
        return servidorConexoes != null;
    }

	/**
	 * Chooses how to open a file-transfer connection: reverse when the peer registered the
	 * outgoing fixed connection, direct otherwise. Returns null on any failure. The direct path is
	 * always called with respReversa false from here.
	 */
	public ConexaoTransfArquivos criarConexaoTransfArquivos(Servico svcDestino,int tipo,
			long idSessaoOrigem,long idSessaoDestino,long idSessaoCmdOrigem)
	{
		String logMsg = logSrc+"::criarConexaoTransfArquivos() -> ";

        boolean reversa = this.isSvcConexaoFixaSainteRemota(svcDestino);
        LOGGER.info(logMsg+"estabelecendo conexao "+(reversa?"reversa":"direta")+" transf. arquivos "+
                "("+(tipo==1?"cmd":"dad")+") com "+svcDestino);

        ConexaoTransfArquivos ret = null;
		if (reversa)
		   ret = criarConexaoTransfArquivosReversa(svcDestino,tipo,idSessaoOrigem,idSessaoDestino,
                    idSessaoCmdOrigem);
        else
		   ret =  criarConexaoTransfArquivosDireta(svcDestino,tipo,idSessaoOrigem,idSessaoDestino,
                    idSessaoCmdOrigem,false);
		 return ret;
	}



    /**
     * Opens a new temporary connector, not a fixed one, and sends the direct request. On success,
     * returns a ConexaoTransfArquivos built with the remote session ID taken from the reply, which
     * replaces the idSessaoDestino argument. Every failure closes the connector and returns null.
     */
    ConexaoTransfArquivos criarConexaoTransfArquivosDireta(Servico svcDestino, int tipo,
            long idSessaoOrigem, long idSessaoDestino, long idSessaoCmdOrigem, boolean respReversa)
    {
        String logMsg = logSrc+"::criarConexaoTransfArquivosDireta() -> ";
        Conector conector = null;
        InputStream entrada = null;
        OutputStream saida = null;

        try
        {
            conector = estabelecerConexao(svcDestino);
        }
        catch(Exception e)
        {
            LOGGER.error(logMsg+"erro abrindo conexao ("+(tipo==1?"cmd":"dad")
                    +") (respReversa="+respReversa+") com "+svcDestino.toStrLog(), e);
            if (conector != null)
                try { conector.fechaConexao(); } catch (Exception e1) {}
            return null;
        }

        RespostaSolicConexaoTransfArquivos resposta = null;

        try
        {
            MsgSolicConexaoTransfArquivosDireta solic = new MsgSolicConexaoTransfArquivosDireta(tipo,
                    idSessaoOrigem,idSessaoDestino,idSessaoCmdOrigem,respReversa);

            entrada = conector.getFluxoEntrada();
            saida = conector.getFluxoSaida();
            TransmissorDeMensagens.transmiteMensagem(entrada,saida,solic,1);
        }
        catch(Exception e)
        {
            LOGGER.error(logMsg+"erro enviando mensagem para "+svcDestino.toStrLog(), e);
            try { conector.fechaConexao(); } catch (Exception e1){}
            return null;
        }

        try
        {
            resposta = (RespostaSolicConexaoTransfArquivos)
                    TransmissorDeMensagens.recebeObjetoSerializado(entrada);
        }
        catch(Exception e)
        {
            LOGGER.error(logMsg+"erro recebendo resposta de "+svcDestino.toStrLog(),e);
            try { conector.fechaConexao(); } catch (Exception e1) {}
            return null;
        }

        // A reply of another type fails the cast above and is handled as a read error; a negative
        // reply closes the connector.
        if (!resposta.isSucesso())
        {
            LOGGER.info(logMsg+"servico "+svcDestino.toStrLog()+" relatou falha na criacao da conexao!");
            try { conector.fechaConexao(); } catch (Exception e) {}
            return null;
        }

        idSessaoDestino = resposta.getIdSessaoRemota();
        LOGGER.info(logMsg+"obtido ID sessao remota "+idSessaoDestino+" de "+svcDestino.toStrLog());
        return new ConexaoTransfArquivos(conector, svcDestino, tipo,idSessaoDestino);
    }

    /**
     * Sends the reverse request over the outgoing fixed connection. It then takes the connector
     * that setConectorConexaoReversaTransfArquivos stored for the answering session. Being
     * synchronized on the manager, it handles one reverse request at a time, which the single slot
     * relies on.
     */
    private synchronized ConexaoTransfArquivos criarConexaoTransfArquivosReversa(Servico svcDestino,int tipo,
            long idSessaoOrigem,long idSessaoDestino,long idSessaoCmdOrigem)
    {
        String logMsg = logSrc+"::criarConexaoTransfArquivosReversa() -> ";

        Conector conexao = null;
        InputStream entrada = null;
        OutputStream saida = null;

        try
        {
            // alocarConexaoSainte reserves the fixed connection, and the timeout for synchronous
            // messages bounds the wait for the reply.
            conexao = alocarConexaoSainte(svcDestino);
            conexao.setTimeout(MessagingConstants.getTimeoutMsgSincrona());
        }
        catch(Exception e)
        {
            LOGGER.error(logMsg+"erro alocando conexao sainte para "+svcDestino.toStrLog(),e);
            // Errors are reported with erro set, which resets or invalidates the fixed connection;
            // when the allocation itself threw, conexao is null and nothing is released.
            if (conexao != null)
                try { desalocarConexaoSainte(conexao,true); } catch (Exception e1) {}
            return null;
        }

        RespostaSolicConexaoTransfArquivos resposta = null;

        try
        {
            MsgSolicConexaoTransfArquivosReversa solic = new MsgSolicConexaoTransfArquivosReversa(tipo,
                    idSessaoOrigem,idSessaoDestino,idSessaoCmdOrigem);

            entrada = conexao.getFluxoEntrada();
            saida = conexao.getFluxoSaida();
            TransmissorDeMensagens.transmiteMensagem(entrada, saida, solic,1);
        }
        catch(Exception e)
        {
            LOGGER.error(logMsg+"erro enviando mensagem para "+svcDestino.toStrLog(), e);
            try { desalocarConexaoSainte(conexao,true); } catch (Exception e1) {}
            return null;
        }

        try
        {
            resposta = (RespostaSolicConexaoTransfArquivos)
                    TransmissorDeMensagens.recebeObjetoSerializado(entrada);
        }
        catch(Exception e)
        {
            LOGGER.error(logMsg+"erro recebendo resposta de "+svcDestino, e);
            try { desalocarConexaoSainte(conexao,true); } catch (Exception e1) {}
            return null;
        }

        // The fixed connection is released as soon as the reply is read, whether the reply is
        // positive or not.
        try { desalocarConexaoSainte(conexao,false); } catch (Exception e1) {}

        if (!resposta.isSucesso())
        {
            LOGGER.info(logMsg+"servico "+svcDestino.toStrLog()+" relatou falha na criacao da conexao!");
            return null;
        }

        ConexaoTransfArquivos ret = null;

        // The connector must already be in the slot when the reply arrives; otherwise null is
        // returned and the slot is left unchanged.
        synchronized (lockConectorConexaoReversa)
        {
            if (conectorConexaoReversa == null)
            {
                LOGGER.warn(logMsg+"conector de "+svcDestino.toStrLog()+" nao disponivel!");
                return null;
            }

            idSessaoDestino = resposta.getIdSessaoRemota();
            LOGGER.info(logMsg+"obtido ID sessao remota "+idSessaoDestino+" de "+svcDestino.toStrLog());

            // The stored key must match the key built from the destination service and the remote
            // session ID in the reply. On a mismatch, the slot is emptied and null is returned.
            String idUnicaEsperada = GerenciadorSessoesTransfArquivos.getChaveRemota(svcDestino,
                    idSessaoDestino);

            if (!idUnicaSessaoConectorConexaoReversa.equals(idUnicaEsperada))
            {
                LOGGER.error(logMsg+"Erro! Esperado conector de '"+idUnicaEsperada+
                        "' e recebido conector de '"+idUnicaSessaoConectorConexaoReversa+"'!");
                conectorConexaoReversa = null;
                idUnicaSessaoConectorConexaoReversa = null;
                return null;
            }

            ret = new ConexaoTransfArquivos(conectorConexaoReversa,svcDestino,tipo,idSessaoDestino);

            LOGGER.info(logMsg+"conector conexao reversa de '"+idUnicaSessaoConectorConexaoReversa
                    +"' atribuido com sucesso 'a sessao local "+idSessaoOrigem);

            // Emptying the slot lets each stored connector go to one session only.
            idUnicaSessaoConectorConexaoReversa = null;
            conectorConexaoReversa = null;

            return ret;
        }
    }

    public NetUtil getNetUtil()
    {
        return this.netUtil;
    }

    /**
     * Updates the local name, updates the server's local service when the server reports one, and
     * notifies every peer with an outgoing fixed connection. Each peer receives
     * MsgNotifIdentificacaoServico with the name and the local service key. The whole loop holds
     * lockListasConexoesFixasSaintes, including network I/O; each connection is reserved for up to
     * 30000 ms first.
     */
    public void setNomeSvcLocal(String nomeSvcLocal,Servico svcLocal)
    {
        String logMsg = logSrc+"::setNomeSvcLocal() -> ";

        this.nomeSvcLocal = nomeSvcLocal;

        // Only logged; with a null svcLocal each notification then fails inside the send block,
        // which releases the reservation and moves on.
        if (svcLocal == null)
            LOGGER.error(logMsg+"erro! svc local nao especificado!");

        if (servidorConexoes != null && servidorConexoes.getServicoLocal() != null)
        {
            try { servidorConexoes.setServicoLocal(svcLocal); }
            catch (ExcecaoParametroInvalido e){ LOGGER.error(logMsg+"erro atualizando nome no svc local!",e);}
        }

	    synchronized (lockListasConexoesFixasSaintes)
	    {
            // copia das chaves: a espera em reservarConexaoSainte libera o lock e o mapa pode mudar
            Iterator chaves = new ArrayList(listaConexoesFixasSaintesPorServico.keySet()).iterator();
            while (chaves.hasNext())
            {
                String strSvc = (String)chaves.next();
                ConexaoFixa cf = (ConexaoFixa)listaConexoesFixasSaintesPorServico.get(strSvc);
                if (cf == null)
                {
                    LOGGER.warn(logMsg+"conexao fixa sainte para '"+strSvc+"' nao encontrada!");
                    continue;
                }

                if (!reservarConexaoSainte(cf,30000))
                {
                    LOGGER.warn(logMsg+"timeout reservando a conexao fixa sainte para '"+strSvc+"'!");
                    continue;
                }

                Conector con = cf.getConector();
                if (con == null)
                {
                    LOGGER.warn(logMsg+"conexao fixa sainte para '"+strSvc+"' em estado invalido!");
                    liberarConexaoSainte(cf);
                    continue;
                }

                InputStream entrada = null;
                OutputStream saida = null;
                boolean sucesso = false;

                try
                {
                    LOGGER.info(logMsg+"enviando notificacao de nome "+"para '"+strSvc+"'");
                    entrada = con.getFluxoEntrada();
                    saida = con.getFluxoSaida();
                    MsgNotifIdentificacaoServico solic = new MsgNotifIdentificacaoServico(nomeSvcLocal,
                        svcLocal.toStrChave());
                    TransmissorDeMensagens.transmiteMensagem(entrada,saida,solic,1);
                }
                catch(Exception e)
                {
                    LOGGER.error(logMsg+"erro enviando notificacao de nome para '"+strSvc+"'!", e);
                    liberarConexaoSainte(cf);
                    continue;
                }


                // A reply that cannot be read or is not MsgRespGenerica leaves sucesso false and
                // is only logged.
                try
                {
                    MsgRespGenerica msgResp = (MsgRespGenerica)
                            TransmissorDeMensagens.recebeObjetoSerializado(entrada);
                    sucesso = msgResp.isSucesso();
                }
                catch (Exception e){}

                LOGGER.info(logMsg+"o servico '"+strSvc+"' "+(sucesso?"":"NAO ")+
                               "recebeu a notificacao de nome"+(sucesso?" com sucesso":"!"));

                // Every path that gets past the reservation releases it, so a failed peer does not
                // block later allocations.
                liberarConexaoSainte(cf);
            }
        }
    }

    public String getNomeSvcLocal()
    {
        return this.nomeSvcLocal;
    }

    public String getTipoAcesso()
    {
        return tipoAcesso;
    }

    public HashMap getParamsTipoAcesso()
    {
        return paramsTipoAcesso;
    }

    /**
     * Stores the connector of a reverse file-transfer connection, with the session key built from
     * origin and idSessaoOrigem, for criarConexaoTransfArquivosReversa to claim. An already
     * occupied slot is logged as an error, and the new connector overwrites what was stored.
     */
    void setConectorConexaoReversaTransfArquivos(Servico origem,long idSessaoOrigem,
            Conector conexao)
    {
        String logMsg = logSrc+"::setConectorConexaoReversaTransfArquivos() -> ";

        String idSessao = GerenciadorSessoesTransfArquivos.getChaveRemota(origem,idSessaoOrigem);

        synchronized (lockConectorConexaoReversa)
        {
            if (this.conectorConexaoReversa != null)
            {
                LOGGER.error(logMsg+"Erro! conector conexao reversa ja' "+
                        "definido! Descartando conector de '"+idSessao+"'...");
            }

            this.idUnicaSessaoConectorConexaoReversa = idSessao;
            this.conectorConexaoReversa = conexao;
            LOGGER.info(logMsg+"recebido conector conexao reversa de '"+idSessao+"'");
        }
    }
}

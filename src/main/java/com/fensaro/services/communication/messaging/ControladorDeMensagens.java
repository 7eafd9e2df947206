/*
 * Runs a single messaging controller that keeps outbound and inbound messages in disk-backed queue
 * groups, each drained by a control thread, and keeps priority messages in repositories with one
 * thread per stored message. On first request the constructor builds the local service identity,
 * the queues, the repositories and a connection manager, then restarts a thread for each priority
 * message left on disk. Queued sends resolve the destination, promote it through
 * CacheServicosRemotosNomeados to a named service when one is known, turn it into a queue name,
 * insert the message and wake the outbound thread. Immediate sends open or borrow a connection and
 * wait for a reply instead of queueing. Handlers are kept in static tables keyed by message class
 * name, and changes in the named-service cache rename queues so stored messages follow the
 * service's name.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoErroInstanciacaoNetUtil;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.ExcecaoNenhumaThreadDisponivel;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.access.NetUtil;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.access.ssl.ConstantesParametrosContextoSSL;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.messaging.filetransfer.ClienteTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.GerenciadorSessoesTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.ftp.ClienteTransfArquivosFTP;
import com.fensaro.services.communication.util.ClassUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most state is static, so there is one controller at a time: getInstanciaControladorDeMensagens
 * creates it lazily and finalizar tears it down and clears the reference so a later call builds a
 * fresh one. Only netUtil and gerConexoes belong to the instance. Handler tables, the local name
 * and servicoLocal are static and are not cleared by finalizar, so registrations made before
 * construction or after a shutdown still apply to the next controller.
 */
public final class ControladorDeMensagens implements ConstantesLocais, ConstMessaging, TratadorDeConexoesDeEntrada, OuvinteCacheServicosRemotosNomeados
{
	private final static Logger LOGGER = LoggerFactory.getLogger(ControladorDeMensagens.class);

	/**
	 * Subdirectory name used twice per direction: it is passed to each queue group's constructor,
	 * and it is the directory of the priority repository. With a base of /q the inbound repository
	 * lives at /q/in/_priority and the outbound one at /q/out/_priority.
	 */
	private static final String DIR_REP_PRIORITARIA						= "_priority";

	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ControladorDeMensagens.class);

	/**
	 * The single controller; null before the first construction and again after finalizar
	 * completes.
	 */
	private static ControladorDeMensagens controlador = null;
	
	/**
	 * Created and started in the constructor; finalizar stops each one and waits for it before
	 * nulling it.
	 */
	private static ThreadControleFilaEntrada threadControleFilaEntrada = null;
	private static ThreadControleFilaSaida threadControleFilaSaida = null;

	/**
	 * Maps a message class name to a non-immediate handler; a later put for the same name replaces
	 * the earlier handler.
	 */
	private static Hashtable tratadores = new Hashtable();
	/**
	 * Maps a message class name to an immediate handler; the constructor also puts the internal
	 * handlers here.
	 */
	private static Hashtable tratadoresImediatos = new Hashtable();
	
	/**
	 * Maps a message class name to its error handler, filled by incluirTratadoresDeErros.
	 */
	private static Hashtable tratadoresErros = new Hashtable();

	/**
	 * Trimmed, lower-cased local name, or null while none is set; the constructor reads it to
	 * decide whether servicoLocal is a named service.
	 */
	private static String nomeServicoLocal = null;
	
	/**
	 * Identity of this process as a service, built by the constructor and rebuilt by
	 * setNomeServicoLocal when the name changes.
	 */
	private static Servico servicoLocal = null;

	private NetUtil netUtil = null;
	
	private GerenciadorDeConexoes gerConexoes = null;	
	
	
	/**
	 * Inbound queue group under the base directory plus "in"; null after finalizar.
	 */
	private static AgrupamentoFilasDeMensagens filaEntrada = null;
	
	/**
	 * Disk store of inbound priority messages; its stored ids are reloaded into threads on
	 * construction.
	 */
	private static RepositorioDeMensagens repPrioridadesEntrada = null;
	
	private static RepositorioDeMensagens repPrioridadesSaida = null;	
	
	private static AgrupamentoFilasDeMensagens filaSaida = null;

	/**
	 * Threads started at construction for priority messages found on disk, kept so finalizar can
	 * stop and wait for them.
	 */
	private static Vector listaThreadsMsgPrioEntrada = null;

	private static Vector listaThreadsMsgPrioSaida = null;
	
	/**
	 * Shared list of immediate message types that a non-immediate handler may receive, filled
	 * through autorizaRecebimentoImediatoParaTratadorNaoImediato.
	 */
	private static ListaTratamentoNaoImediatoMsgImediatas listaMsgImedParaTratNaoImed = new ListaTratamentoNaoImediatoMsgImediatas();

	/**
	 * Starts true, becomes false as the last step of construction and true again at the start of
	 * finalizar. getInstancia refuses only when this is true while controlador is still set, which
	 * is the state during a running finalizar.
	 */
	private static boolean finalizado = true;
	
	/**
	 * Cached protocol parameters, rebuilt when getParametrosTipoAcesso is asked for a different
	 * access type than tipoAcessoParams.
	 */
	private static HashMap paramsTipoAcesso = null;
	/** Tipo de acesso para o qual paramsTipoAcesso foi montado. */
	private static String tipoAcessoParams = null;
	

	public void habilitarConexoesFixasLocais()
	{
		gerConexoes.habilitarConexoesFixasLocais();
	}

	public void incluirServicosConexoesFixas(Servico[] servicos) throws ExcecaoParametroInvalido
	{
		gerConexoes.incluirSvcsConFixasLocais(servicos);
	}

	/**
	 * Registers, in the shared list, that an immediate message of class msg is handled by a
	 * non-immediate handler with resp as the reply; the list rejects invalid input with
	 * ExcecaoParametroInvalido.
	 */
	public static void autorizaRecebimentoImediatoParaTratadorNaoImediato(Class msg, Mensagem resp, TratadorDeMensagensNaoImediatas trat)
		throws ExcecaoParametroInvalido
		{
			listaMsgImedParaTratNaoImed.cadastrarMensagemImediataParaTratadorNaoImediato(msg, resp, trat);
		}
		
	static ListaTratamentoNaoImediatoMsgImediatas obterListaTratamentoNaoImediatoMsgImediatas()
	{
		return listaMsgImedParaTratNaoImed;
	}

	/**
	 * Shuts down in a fixed order: the connection manager first, then file transfers, the inbound
	 * and outbound control threads, the inbound and outbound priority threads, and the relocation
	 * scheduler. Each wait polls isAlive every 100 ms with no time limit, so the call blocks until
	 * every stopped thread exits. Handler tables and the local service are kept for a later
	 * controller.
	 */
	public synchronized void finalizar()
	{
		String logMsg = logSrc + "::finalizar() -> ";
		// With no controller there is nothing to stop, so a second call returns at once.
		if(controlador == null)
			return;
		// Set before any teardown so getInstancia, seeing finalizado with controlador still set,
		// refuses to hand out the half-stopped controller.
		finalizado = true;
		
		LOGGER.info(logMsg + "finalizando o gerenciador de conexoes...");
		// The connection manager is stopped first so no new connection work starts while the
		// queues are being torn down.
		if(gerConexoes != null)
			gerConexoes.finalizar();		
	
		GerenciadorSessoesTransfArquivos.desabilitar();
			
		LOGGER.info(logMsg + "finalizando fila de entrada e thread de controle...");
		threadControleFilaEntrada.finalizar();
		// Sleeps in 100 ms steps until the thread ends; interruptions are swallowed and the loop
		// simply checks again.
		while(threadControleFilaEntrada.isAlive())
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e)
			{		
			}
		}
		threadControleFilaEntrada = null;
		filaEntrada = null;
		
		LOGGER.info(logMsg + "finalizando fila de saida e thread de controle...");
		threadControleFilaSaida.finalizar();
		while(threadControleFilaSaida.isAlive())
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e)
			{		
			}
		}
		threadControleFilaSaida = null;
		filaSaida = null;
		
		LOGGER.info(logMsg + "finalizando threads de mensagens " +
			"prioritarias de entrada...");
		// All inbound priority threads are signalled first and waited on afterwards, so they stop
		// in parallel rather than one after another.
		ThreadTratadoraMensagemPrioritariaEntrada t = null;
		for(int i = 0; i < listaThreadsMsgPrioEntrada.size(); i++)
		{
			t = (ThreadTratadoraMensagemPrioritariaEntrada) listaThreadsMsgPrioEntrada.get(i);
			t.finalizar();
		}
		// ok starts true so the first pass checks without sleeping; if any thread is still alive
		// ok turns false, the next pass sleeps 100 ms, resets ok and checks every thread again.
		// With three threads and one still running, the loop repeats until that one has exited.
		boolean ok = true;
		do
		{
			if(!ok)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(Exception e)
				{
				}
				ok = true;
			}
			for(int i = 0; i < listaThreadsMsgPrioEntrada.size(); i++)
			{
				t = (ThreadTratadoraMensagemPrioritariaEntrada) listaThreadsMsgPrioEntrada.get(i);
				ok = ok && (!t.isAlive());
			}
		}
		while(!ok);
		// The list and repository are dropped only after every thread has exited, since those
		// threads use the repository.
		listaThreadsMsgPrioEntrada = null;
		repPrioridadesEntrada = null;				
		
		LOGGER.info(logSrc + "finalizando threads de mensagens " +
			"prioritarias de saida...");
		// Same signal-all-then-wait pattern as for the inbound priority threads, applied to the
		// outbound list.
		ThreadTratadoraMensagemPrioritariaSaida tmps = null;
		for(int i = 0; i < listaThreadsMsgPrioSaida.size(); i++)
		{
			tmps = (ThreadTratadoraMensagemPrioritariaSaida) listaThreadsMsgPrioSaida.get(i);
			tmps.finalizar();
		}
		ok = true;
		do
		{
			if(!ok)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(Exception e)
				{
				}
				ok = true;
			}
			for(int i = 0; i < listaThreadsMsgPrioSaida.size(); i++)
			{
				tmps = (ThreadTratadoraMensagemPrioritariaSaida) listaThreadsMsgPrioSaida.get(i);
				ok = ok && (!tmps.isAlive());
			}
		}
		while(!ok);
		listaThreadsMsgPrioSaida = null;
		repPrioridadesSaida = null;
	
		AgendadorRealocacaoSaidaHostDesconhecido.finalizar();
		
		// Cleared last, so getInstancia keeps refusing until teardown is complete and afterwards
		// creates a new controller.
		controlador = null;
		LOGGER.info(logMsg + "Controlador finalizado!");
	}

	/**
	 * Ignores null or blank names and a name equal to the current one after normalising, so "
	 * Caixa01 " and "caixa01" count as the same. A new name is stored first; then servicoLocal, if
	 * it exists, is rebuilt as a ServicoNomeado with the same host and identifier, and a running
	 * connection manager receives the new name. If servicoLocal is rebuilt with an error, the new
	 * name stays stored and servicoLocal keeps its previous value.
	 */
	public static void setNomeServicoLocal(String nomeServico)
	{
		String logMsg = logSrc + "::setNomeServicoLocal() -> ";
		if((nomeServico == null) || (nomeServico.trim().equals("")))
		{
			LOGGER.info(logMsg + "nome nulo ou vazio!");
			return;
		}
		// The name is kept lower-cased, so comparisons here and in the constructor are
		// case-insensitive.
		nomeServico = nomeServico.trim().toLowerCase();
		if((nomeServicoLocal != null) && (nomeServico.equals(nomeServicoLocal)))
		{
			return;
		}
		nomeServicoLocal = nomeServico;
		LOGGER.info(logMsg + "nome local definido como '" + nomeServico + "'");
		
		if(servicoLocal != null)
		{
			try
			{
				servicoLocal = new ServicoNomeado(servicoLocal.getHost(), servicoLocal.getIdentificadorServico(), nomeServicoLocal);
				LOGGER.info(logMsg + "servico local foi atualizado com nome '" + nomeServicoLocal + "'");
			}
			catch(Exception e)
			{
				LOGGER.error(logMsg + "erro atualizando servico local com nome '" + nomeServicoLocal + "'!", e);
			}
		}
		// Before the first construction servicoLocal is null, so a temporary named service is
		// built from the configured host and identifier; it is used only for the
		// connection-manager update and is never stored in servicoLocal.
		Servico tmpSvcLocal = servicoLocal;
		if(tmpSvcLocal == null)
		{
			try
			{
				NetUtil netUtil = null;
				try
				{
					String tipoAcesso = MessagingConstants.getTipoAcesso();
					netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(tipoAcesso);
				}
				catch(ExcecaoComunicacao e)
				{
					LOGGER.error(logMsg + "erro instanciando NetUtil!", e);
					return;
				}
				Host hostLocal = new Host(MessagingConstants.getEndHostLocal());
				ServicoNomeado sn = (ServicoNomeado) netUtil.getServicoUnico(new ServicoNomeado(hostLocal, MessagingConstants.getIdentServicoLocal(), nomeServicoLocal));
				tmpSvcLocal = sn;
			}
			catch(ExcecaoComunicacao e)
			{
				LOGGER.error(logMsg + "erro criando servico local temporario!", e);
				return;
			}
		}
		// The connection manager exists only while a controller is running; before construction
		// the constructor itself picks up nomeServicoLocal instead.
		if((controlador != null) && (controlador.gerConexoes != null))
		{
			controlador.gerConexoes.setNomeSvcLocal(nomeServicoLocal, tmpSvcLocal);
			LOGGER.info(logMsg + "gerenciador de conexoes foi atualizado com nome local '" + nomeServicoLocal + "'");
		}
	}

	static String getNomeServicoLocal()
	{
		return nomeServicoLocal;
	}
	
	/**
	 * Reads the implementation version from the package manifest and the size of the code source
	 * when it is a plain file; running from a directory leaves the size unknown. Throwable is
	 * caught so a failure here only logs and never stops construction.
	 */
	private void logVersao()
	{
		String logMsg = logSrc + "::logVersao() -> ";
		try
		{
			Package p = this.getClass().getPackage();
			String version = p.getImplementationVersion();

			if(version == null)
			{
				version = "DESCONHECIDA";
			}

			String tamanhoJar = "DESCONHECIDO";
			URL url = ControladorDeMensagens.class.getProtectionDomain().getCodeSource().getLocation();
			File file = new File(url.toURI().getPath());

			if(file.exists() && file.isFile())
			{
				tamanhoJar = "" + file.length();
			}

			LOGGER.info(logMsg + "Versao Communication: " + version + " - Tamanho do arquivo jar: " + tamanhoJar + " bytes.");
		}
		catch(Throwable e)
		{

			LOGGER.error(logMsg + "Erro ao logar versao do communication: " + e.getMessage(), e);
		}
	}


	/**
	 * Builds everything in dependency order: NetUtil, local service, inbound queue group and
	 * thread, inbound queue renaming, inbound priority repository, cache listener, protocol
	 * parameters, file transfers, connection manager, outbound queue group, renaming and thread,
	 * priority thread recovery, internal handlers, scheduler. The connection manager needs the
	 * inbound thread and repository, and the outbound thread needs the connection manager, so
	 * these steps cannot be reordered. Failures surface as ExcecaoErroInstanciacaoControlador.
	 */
	protected ControladorDeMensagens(boolean servidorOpcional) throws ExcecaoErroInstanciacaoControlador
	{
		String logMsg = logSrc + " -> ";
		logVersao();
		
		String tipoAcesso = null;
		try
		{
			tipoAcesso = MessagingConstants.getTipoAcesso();
			netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(tipoAcesso);
		}
		catch(ExcecaoComunicacao e)
		{
			LOGGER.error(logMsg + "Erro instanciando NetUtil", e);
			throw new ExcecaoErroInstanciacaoControlador(e);
		}

		try
		{
			Host hostLocal = new Host(MessagingConstants.getEndHostLocal());
			
			// A name set through setNomeServicoLocal before construction makes the local service a
			// named one; otherwise it is a plain host-and-identifier service.
			if(nomeServicoLocal != null)
			{
				ServicoNomeado sn = (ServicoNomeado) netUtil.getServicoUnico(new ServicoNomeado(hostLocal, MessagingConstants.getIdentServicoLocal(), nomeServicoLocal));
				servicoLocal = sn;
			}
			else
			{
				servicoLocal = netUtil.getServicoUnico(new Servico(hostLocal, MessagingConstants.getIdentServicoLocal()));
			}
			
			LOGGER.info(logMsg + "servico local = " + servicoLocal.toStrLog());
		}
		catch(ExcecaoComunicacao e)
		{
			LOGGER.error(logMsg + "Erro criando servico local", e);
			throw new ExcecaoErroInstanciacaoControlador("COM043", e);
		}

		try
		{			
			// With a base directory of /var/q the inbound queues live under /var/q/in.
			filaEntrada = new AgrupamentoFilasDeMensagens(
					MessagingConstants.getDirBaseFilasMsg() + File.separator + "in",
					new String[]{DIR_REP_PRIORITARIA}
			);
			if(filaEntrada == null)
				throw new ExcecaoErroInstanciacaoControlador("COM056");
			
			// The control thread receives the retry wait and the maximum number of worker threads
			// from configuration and starts draining immediately.
			threadControleFilaEntrada = new ThreadControleFilaEntrada(filaEntrada, 
				MessagingConstants.getEsperaReenvio(),
				MessagingConstants.getMaxThreadsFilaEntrada());
			threadControleFilaEntrada.start();
		}
		catch (Exception e)
		{
			LOGGER.error(logMsg + "Erro instanciando fila de entrada", e);
			throw new ExcecaoErroInstanciacaoControlador("COM056", e);
		}
		
		// 2 = sentido entrante
		renomearFilasServicosRemotos(2);

		// Repository errors are only logged here; the null check that follows turns a missing
		// repository into the construction failure.
		try
		{
			String dir = MessagingConstants.getDirBaseFilasMsg() + 
				File.separator + "in" + File.separator + DIR_REP_PRIORITARIA;
			repPrioridadesEntrada = new RepositorioDeMensagens(dir);
		}
		catch(Exception e)
		{
			LOGGER.error(logMsg + 
				"Erro instanciando repositorio de mensagens nao-imediatas prioritarias de entrada",
				e);
		}
		if(repPrioridadesEntrada == null)
		{
			throw new ExcecaoErroInstanciacaoControlador("COM056");
		}
		
		// Registered after filaEntrada exists so cache changes can rename inbound queues;
		// filaSaida may still be null at this point, which the callback checks before renaming
		// outbound queues.
		CacheServicosRemotosNomeados.incluirOuvinte(this);
		
		// Computed before the connection manager because it is passed in; for SSL/TLS it carries
		// keystore and truststore settings, otherwise it is empty.
		HashMap paramsProto = getParametrosTipoAcesso(tipoAcesso);		
		
		GerenciadorSessoesTransfArquivos.habilitar();
		
		try
		{
			// The connection manager receives the inbound control thread and the inbound priority
			// repository, which is why both must exist before this call.
			gerConexoes = new GerenciadorDeConexoes(MessagingConstants.getTipoAcesso(), 
				netUtil, servicoLocal, nomeServicoLocal,
				MessagingConstants.getMaxNumMsgEntrada(), 
				this,
				threadControleFilaEntrada, 
				repPrioridadesEntrada, 
				paramsProto,
				servidorOpcional);
		}
		catch(ExcecaoComunicacao e)
		{
			LOGGER.error(logMsg + "Erro instanciando gerenciador de acesso", e);
			throw new ExcecaoErroInstanciacaoControlador(e);
		}

		try
		{			
			// With a base directory of /var/q the outbound queues live under /var/q/out.
			filaSaida = new AgrupamentoFilasDeMensagens(
				MessagingConstants.getDirBaseFilasMsg() + File.separator + "out",
				new String[]{DIR_REP_PRIORITARIA}
			);
			if(filaSaida == null)
				throw new ExcecaoErroInstanciacaoControlador("COM057");
			
			// 1 = sentido sainte
			renomearFilasServicosRemotos(1);				
			
			// Created after gerConexoes because the outbound thread sends through it; it also
			// takes the async timeout, retry wait, retry count and thread limit.
			threadControleFilaSaida = new ThreadControleFilaSaida(filaSaida, 
				MessagingConstants.getTipoAcesso(), 
				MessagingConstants.getTimeoutMsgAssincrona(),
				MessagingConstants.getEsperaReenvio(),
				MessagingConstants.getMaxTentativas(),
				MessagingConstants.getMaxThreadsFilaSaida(),
				gerConexoes);
			threadControleFilaSaida.start();
		}
		catch (Exception e)
		{
			LOGGER.error(logMsg + "Erro instanciando fila de saida", e);
			throw new ExcecaoErroInstanciacaoControlador("COM057", e);
		}

		long[] ids = null;
		try
		{
			// Every inbound priority message left on disk gets its own thread again; an empty
			// repository yields an empty array and starts none.
			ids = repPrioridadesEntrada.buscarIdsTodasMensagens();
		}
		catch(ExcecaoErroAcessoFila e)
		{
			throw new ExcecaoErroInstanciacaoControlador("COM056", e);
		}
		LOGGER.info(logMsg + "Quantidade de mensagens nao-imediatas " +
			"prioritarias no repositorio de entrada = " + ids.length);
		listaThreadsMsgPrioEntrada = new Vector();
		for(int i = 0; i < ids.length; i++)
		{
			ThreadTratadoraMensagemPrioritariaEntrada t = 
				new ThreadTratadoraMensagemPrioritariaEntrada(repPrioridadesEntrada, ids[i]);
			listaThreadsMsgPrioEntrada.add(t);
			t.start();
		}

		try
		{
			String dir = MessagingConstants.getDirBaseFilasMsg() + 
				File.separator + "out" + File.separator + DIR_REP_PRIORITARIA;
			// Same pattern as the inbound repository: errors are logged and the null check below
			// raises the failure.
			repPrioridadesSaida = new RepositorioDeMensagens(dir);
		}
		catch(Exception e)
		{
			LOGGER.error(logMsg + 
				"Erro instanciando repositorio de mensagens nao-imediatas prioritarias de saida",
				e);
		}
		if(repPrioridadesSaida == null)
		{
			throw new ExcecaoErroInstanciacaoControlador("COM057");
		}		
		
		ids = null;
		try
		{
			// Outbound priority messages left on disk are resumed with one sending thread each,
			// all sharing gerConexoes.
			ids = repPrioridadesSaida.buscarIdsTodasMensagens();
		}
		catch(ExcecaoErroAcessoFila e)
		{
			throw new ExcecaoErroInstanciacaoControlador("COM057", e);
		}
		LOGGER.info(logMsg + "Quantidade de mensagens nao-imediatas " +
			"prioritarias no repositorio de saida = " + ids.length);
		listaThreadsMsgPrioSaida = new Vector();
		try
		{
			for(int i = 0; i < ids.length; i++)
			{
				ThreadTratadoraMensagemPrioritariaSaida t = 
					new ThreadTratadoraMensagemPrioritariaSaida(repPrioridadesSaida, ids[i],
						MessagingConstants.getTipoAcesso(),
						MessagingConstants.getTimeoutMsgAssincrona(), 
						MessagingConstants.getMaxTentativas(),
						gerConexoes);
				listaThreadsMsgPrioSaida.add(t);
				t.start();
			}
		}
		catch(ExcecaoParametroInvalido e)
		{
			LOGGER.error(logMsg + "Erro carregando parametro de configuracao", e);
			throw new ExcecaoErroInstanciacaoControlador(e.getMessage(), e);
		}

		// Internal message types are registered as immediate handlers; Hashtable.put replaces, so
		// a user handler registered earlier for the same class name is overwritten here, and one
		// registered later replaces the internal handler.
		TratadorDeMensagens trat = new TratadorDeMensagensInternas(gerConexoes);
		Enumeration tipoMsg = trat.getTiposDeMensagens();
		while(tipoMsg.hasMoreElements())
		{
			String nomeClasse = (String) tipoMsg.nextElement();
			synchronized(tratadoresImediatos)
			{
				tratadoresImediatos.put(nomeClasse, trat);
			}
		}

		// The scheduler is given the outbound queue group, which exists by now.
		AgendadorRealocacaoSaidaHostDesconhecido.init(filaSaida);

		// Set last so the controller is marked running only after every step above has succeeded.
		finalizado = false;
	}

	/**
	 * Returns the cached map when tipoAcesso matches the type it was built for; otherwise it
	 * rebuilds. Only the SSL/TLS type receives entries, so any other type yields an empty map.
	 * Callers share the returned map instance, and tipoAcesso must not be null because it is
	 * compared with equals.
	 */
	public static synchronized HashMap getParametrosTipoAcesso(String tipoAcesso)
	{
		if(paramsTipoAcesso != null && tipoAcesso.equals(tipoAcessoParams))
			return paramsTipoAcesso;
		
		tipoAcessoParams = tipoAcesso;
		paramsTipoAcesso = new HashMap();
		if(tipoAcesso.equals(GerenciadorDeAcesso.ACESSO_SSLTLS))
		{
			paramsTipoAcesso.put(ConstantesParametrosContextoSSL.PARAM_SSL_ARQUIVO_KEYSTORE, MessagingConstants.getSSLNomeArqKeyStore());
			paramsTipoAcesso.put(ConstantesParametrosContextoSSL.PARAM_SSL_CHAVE_KEYSTORE, MessagingConstants.getSSLSenhaKeyStore());
			paramsTipoAcesso.put(ConstantesParametrosContextoSSL.PARAM_SSL_TIPO_KEYSTORE, MessagingConstants.getSSLTipoKeyStore());
			paramsTipoAcesso.put(ConstantesParametrosContextoSSL.PARAM_SSL_ARQUIVO_TRUSTSTORE, MessagingConstants.getSSLNomeArqTrustStore());
			paramsTipoAcesso.put(ConstantesParametrosContextoSSL.PARAM_SSL_CHAVE_TRUSTSTORE, MessagingConstants.getSSLSenhaTrustStore());
			paramsTipoAcesso.put(ConstantesParametrosContextoSSL.PARAM_SSL_TIPO_TRUSTSTORE, MessagingConstants.getSSLTipoTrustStore());
			paramsTipoAcesso.put(ConstantesParametrosContextoSSL.PARAM_SSL_PROTOCOLO, MessagingConstants.getSSLProtocolo());
		}
		
		return paramsTipoAcesso;
	}

	/**
	 * For sentido 2 it walks the inbound group, otherwise the outbound one. Each queue name is
	 * turned back into a service, promoted through the cache and renamed to the promoted service's
	 * queue name; for example "10_0_0_5#7000" becomes "loja" when the cache maps that address to a
	 * service named loja. A failure on one queue is ignored so the remaining queues are still
	 * processed.
	 */
	private void renomearFilasServicosRemotos(int sentido)
	{
		AgrupamentoFilasDeMensagens grupoFilas = null;
		if(sentido == 2)
			grupoFilas = filaEntrada;
		else
			grupoFilas = filaSaida;

		Enumeration filas = grupoFilas.buscarListaFilasDisponiveis();
		while(filas.hasMoreElements())
		{
			try
			{
				String nomeOriginal = (String) filas.nextElement();
				
				Servico svcDaFila = nomeFilaToServico(nomeOriginal, sentido);
				
				Servico svc = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(svcDaFila, sentido);
				
				String nomeNovo = servicoToNomeFila(svc);
				
				grupoFilas.renomearFila(nomeOriginal, nomeNovo);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Resolves every destination before queueing anything, so a resolution failure aborts with
	 * COM032 and queues nothing. After that, each insert is tried independently: with three
	 * destinations where the second insert fails, the first and third are queued and COM039 is
	 * thrown carrying the failure. An empty array queues nothing.
	 */
	public void enviaMensagem(Mensagem msg, Servico[] destinos) 
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		String logMsg = logSrc + "::enviaMensagem([]) ->";
		
		if(msg == null)
		{
			throw new ExcecaoParametroInvalido("COM019");
		}
		
		if(destinos == null)
		{
			throw new ExcecaoParametroInvalido("COM007");
		}
		
		Servico[] servicos = new Servico[destinos.length];
		try
		{
			for(int i = 0; i < destinos.length; i++)
			{
				servicos[i] = netUtil.getServicoUnico(destinos[i]);
			}
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoErroEnvioMensagem("COM032", e);
		}
		
		ExcecaoErroAcessoFila e = null;
		for(int i = 0; i < destinos.length; i++)
		{
			// Sentido 1 asks the cache for the outbound mapping, so a known named service is
			// queued under its name rather than its address.
			Servico servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servicos[i], 1);
			String nomeFila = servicoToNomeFila(servico);
			try
			{
				// The message is inserted and then enabled by the returned id, as two separate
				// queue operations.
				long id = filaSaida.inserirMensagemFila(nomeFila, msg, servico);
				filaSaida.habilitarMensagemFila(nomeFila, id);
			}
			catch(ExcecaoErroAcessoFila ee)
			{
				LOGGER.error(logMsg + " erro inserindo '" + msg + "' na fila de saida '" + nomeFila + "'", ee);
				e = ee;
			}
		}
		
		// The outbound thread is woken even when some inserts failed, so the successful ones are
		// sent without waiting.
		threadControleFilaSaida.notificacaoMensagem();

		if(e != null)
			throw new ExcecaoErroEnvioMensagem("COM039", e);
	}

	/**
	 * The destination host is resolved and then paired with the local service identifier, so the
	 * remote side is addressed with the same identifier this process uses; the rest is done by the
	 * single-service overload.
	 */
	public void enviaMensagem(Mensagem msg, Host destino) 
	throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		if(msg == null)
		{
			throw new ExcecaoParametroInvalido("COM019");
		}
		
		if(destino == null)
		{
			throw new ExcecaoParametroInvalido("COM007");
		}
		
		try
		{
			destino = netUtil.getHostUnico(destino);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoErroEnvioMensagem("COM032");
		}
		
		Servico servico = new Servico(destino, MessagingConstants.getIdentServicoLocal());
		enviaMensagem(msg, servico);
	}

	/**
	 * Any failure while inserting or enabling becomes COM039, and the outbound thread is notified
	 * only after a successful insert.
	 */
	public void enviaMensagem(Mensagem msg, Servico destino) 
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		if(msg == null)
		{
			throw new ExcecaoParametroInvalido("COM019");
		}
		
		if(destino == null)
		{
			throw new ExcecaoParametroInvalido("COM009");
		}
		
		try
		{
			destino = netUtil.getServicoUnico(destino);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoErroEnvioMensagem("COM032", e);
		}
		
		destino = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(destino, 1);
				
		try
		{
			String nomeFila = servicoToNomeFila(destino);
			long id = filaSaida.inserirMensagemFila(nomeFila, msg, destino);
			filaSaida.habilitarMensagemFila(nomeFila, id);
		}
		catch(Exception e)
		{
			throw new ExcecaoErroEnvioMensagem("COM039", e);
		}
	
		threadControleFilaSaida.notificacaoMensagem();
	}

	/**
	 * The lifetime must be between 60000 and 86400000 ms, that is one minute to 24 hours; 30000 is
	 * rejected with COM122. The message is stored in the outbound priority repository and a
	 * dedicated thread is started for it. That thread is not added to listaThreadsMsgPrioSaida, so
	 * finalizar neither signals nor waits for it.
	 */
	public void enviaMensagemPrioritaria(Mensagem msg, Servico destino, long tempoDeVida) 
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		String logMsg = logSrc + "::enviaMensagemPrioritaria() -> ";
		
		if(msg == null)
		{
			throw new ExcecaoParametroInvalido("COM019");
		}
		
		if(destino == null)
		{
			throw new ExcecaoParametroInvalido("COM009");
		}
		
		if((tempoDeVida < 60000L) || (tempoDeVida > 86400000L))
		{
			throw new ExcecaoParametroInvalido("COM122");
		}
		
		Servico servico = null;
		try
		{
			servico = netUtil.getServicoUnico(destino);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoErroEnvioMensagem("COM032", e);
		}
		
		servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servico, 1);
				
		long id = 0;
		try
		{
			id = repPrioridadesSaida.inserirMensagem(msg, servico, tempoDeVida);
		}
		catch(Exception e)
		{
			LOGGER.error(logMsg + "erro inserindo '" + msg + "' no repositorio de saida " +
				"ao enviar para '" + servico.toString() + "'", e);
			throw new ExcecaoErroEnvioMensagem("COM057", e);
		}
		
		ThreadTratadoraMensagemPrioritariaSaida t = new ThreadTratadoraMensagemPrioritariaSaida(				
				repPrioridadesSaida,
				id,
				MessagingConstants.getTipoAcesso(),
				MessagingConstants.getTimeoutMsgAssincrona(),
				MessagingConstants.getMaxTentativas(),
				gerConexoes);
		t.start();
	}
				
	/**
	 * Resolves all destinations first, as the queued array overload does, then stores and starts a
	 * thread per destination. An insert failure is remembered and the loop continues; the last
	 * failure is thrown as COM057 after the others have been started.
	 */
	public void enviaMensagemPrioritaria(Mensagem msg, Servico[] destinos, long tempoDeVida) 
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		String logMsg = logSrc + "::enviaMensagemPrioritaria([]) -> ";
		
		if(msg == null)
		{
			throw new ExcecaoParametroInvalido("COM019");
		}
		
		if(destinos == null)
		{
			throw new ExcecaoParametroInvalido("COM009");
		}
		
		if((tempoDeVida < 60000L) || (tempoDeVida > 86400000L))
		{
			throw new ExcecaoParametroInvalido("COM122");
		}
		
		Servico[] servicos = new Servico[destinos.length];
		try
		{
			for(int i = 0; i < destinos.length; i++)
			{
				servicos[i] = netUtil.getServicoUnico(destinos[i]);
			}
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoErroEnvioMensagem("COM032", e);
		}
		
		ExcecaoErroAcessoFila e = null;
		for(int i = 0; i < destinos.length; i++)
		{
			Servico servico = servicos[i];
			servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servico, 1);
			
			long id = 0;
			try
			{
				id = repPrioridadesSaida.inserirMensagem(msg, servico, tempoDeVida);
			}
			catch(ExcecaoErroAcessoFila ee)
			{
				LOGGER.error(logMsg + "erro inserindo '" + msg + "' no repositorio de saida " +
					"ao enviar para '" + servico.toString() + "'", ee);
				e = ee;
			}
			// id keeps its initial 0 when the insert threw, so 0 marks a destination whose message
			// was not stored and whose thread must not start.
			if(id == 0)
			{
				continue;
			}
			
			ThreadTratadoraMensagemPrioritariaSaida t = new ThreadTratadoraMensagemPrioritariaSaida(				
					repPrioridadesSaida,
					id,
					MessagingConstants.getTipoAcesso(),
					MessagingConstants.getTimeoutMsgAssincrona(),
					MessagingConstants.getMaxTentativas(),
					gerConexoes);
			t.start();
		}
		
		if(e != null)
			throw new ExcecaoErroEnvioMensagem("COM057", e);
	}

	/**
	 * The lifetime is checked here as well as in the delegate; host resolution happens in the
	 * delegate's service resolution.
	 */
	public void enviaMensagemPrioritaria(Mensagem msg, Host destino, long tempoDeVida)
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		if(msg == null)
		{
			throw new ExcecaoParametroInvalido("COM019");
		}
		
		if(destino == null)
		{
			throw new ExcecaoParametroInvalido("COM007");
		}
		
		
		if((tempoDeVida < 60000L) || (tempoDeVida > 86400000L))
		{
			throw new ExcecaoParametroInvalido("COM122");
		}
		
		Servico servico = new Servico(destino, MessagingConstants.getIdentServicoLocal());
		enviaMensagemPrioritaria(msg, servico, tempoDeVida);
	}

	public Mensagem enviaMensagemImediata(Mensagem msg, Host destino)
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		// A timeout of -1 makes the send use the configured synchronous timeout.
		return enviaMensagemImediata(msg, destino, -1);
	}

	public Mensagem enviaMensagemImediata(Mensagem msg, Host destino, int timeout)
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		Servico sDestino = null;
		try
		{
			// A Servico that cannot be built from the host is reported as COM027 rather than as a
			// parameter error.
			sDestino = new Servico(destino, MessagingConstants.getIdentServicoLocal()); 
		}
		catch(ExcecaoParametroInvalido e)
		{
			throw new ExcecaoErroEnvioMensagem("COM027", e);
		}	

		return enviaMensagemImediataNaoEstatico(msg, sDestino, timeout);
	}

	public Mensagem enviaMensagemImediata(Mensagem msg, Servico destino)
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		return enviaMensagemImediataNaoEstatico(msg, destino, -1);
	}

	public Mensagem enviaMensagemImediata(Mensagem msg, Servico destino, int timeout)
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{		
		return enviaMensagemImediataNaoEstatico(msg, destino, timeout);		
	}

	/**
	 * Configuration failures in the conversion are only logged; a null bundle leaves the constants
	 * untouched.
	 */
	public static final void configurar(Properties prop) 
	{
		ResourceBundle bundle = prop2bundle(prop);
		if(bundle != null)
			MessagingConstants.defineConstantes(bundle);
	}

	public static void configurar(MessagingConstantsConfiguration messagingConstantsConfiguration) 
	{
	    MessagingConstants.inicializa(messagingConstantsConfiguration);		
	}

	public static final synchronized ControladorDeMensagens getInstancia() throws ExcecaoErroInstanciacaoControlador
	{ 
		return getInstanciaControladorDeMensagens(false);
	}
	
	public static final synchronized ControladorDeMensagens getInstanciaControladorDeMensagens() throws ExcecaoErroInstanciacaoControlador
	{ 
		return getInstanciaControladorDeMensagens(false);
	}

	/**
	 * servidorOpcional matters only on the call that creates the controller; later calls return
	 * the existing one whatever the flag.
	 */
	public static final synchronized ControladorDeMensagens getInstanciaControladorDeMensagens(boolean servidorOpcional) throws ExcecaoErroInstanciacaoControlador
	{ 
		if((finalizado) && (controlador != null))
			throw new ExcecaoErroInstanciacaoControlador("COM004");
		if(controlador == null)
			controlador = new ControladorDeMensagens(servidorOpcional);
		return controlador;
	}
		
	/**
	 * Handlers are registered on every call, including calls that return an already running
	 * controller, and they replace entries for the same class names.
	 */
	public static final synchronized ControladorDeMensagens getInstanciaControladorDeMensagens(
					TratadorDeMensagens[] tratMsg,
					TratadorDeErrosDeMensagens[] tratErro)
		throws ExcecaoMensagemJaPossuiTratador, ExcecaoErroInstanciacaoControlador
	{
		if((finalizado) && (controlador != null))
			throw new ExcecaoErroInstanciacaoControlador("COM004");
		if(controlador == null)
			controlador = new ControladorDeMensagens(false);			
			
		incluirTratadorDeMensagens(tratMsg);	
		
		incluirTratadoresDeErros(tratErro);
		
		return controlador;
	}
	
	/**
	 * Null entries are logged and skipped; for duplicate class names across handlers the last one
	 * registered wins.
	 */
	public static void incluirTratadoresDeErros(TratadorDeErrosDeMensagens[] tratErro)
	{
		if(tratErro == null)
			return;
		
		for(int indice=0; indice<tratErro.length; indice++)
		{
			TratadorDeErrosDeMensagens trat = tratErro[indice];
			if(trat == null)
			{
				LOGGER.warn(logSrc + " -> " + "tratador de erros nulo especificado!");
				continue;
			}
			Enumeration tipoMsg = trat.getTiposDeMensagens();
			while(tipoMsg.hasMoreElements())
			{
				String nomeClasse = (String) tipoMsg.nextElement();
				synchronized(tratadoresErros)
				{
					tratadoresErros.put(nomeClasse, trat);
				}								
				LOGGER.info("---------------------------------------");
				LOGGER.info(logSrc + " -> " + "adicionado o tratador de erros '"						
						+ trat.getClass().getName() + "' para mensagens do tipo '" + nomeClasse + "'");	
			}
		}
	}
	
	/**
	 * A handler goes to the immediate table when its class implements TratadorDeMensagensImediatas
	 * and to the non-immediate table otherwise, never to both; null entries are skipped.
	 */
	public static void incluirTratadorDeMensagens(TratadorDeMensagens[] tratMsg)
	{
		if(tratMsg == null)
			return;
		
		for(int indice=0; indice<tratMsg.length; indice++)
		{
			TratadorDeMensagens trat = tratMsg[indice];
			if(trat == null)
			{
				LOGGER.info("---------------------------------------");
				LOGGER.info(logSrc + " -> " + "tratador nulo especificado!");	
				continue;
			}
			
			boolean imediato = TratadorDeMensagensImediatas.class.isAssignableFrom(trat.getClass());
			
			Enumeration tipoMsg = trat.getTiposDeMensagens();
			while(tipoMsg.hasMoreElements())
			{
				String nomeClasse = (String) tipoMsg.nextElement();
				if(imediato)
				{
					synchronized(tratadoresImediatos)
					{
						tratadoresImediatos.put(nomeClasse, trat);
					}
				}
				else
				{
					synchronized(tratadores)
					{
						tratadores.put(nomeClasse, trat);
					}
				}
				LOGGER.info("---------------------------------------");
				LOGGER.info(logSrc + " -> " + "adicionado o tratador " +
					(imediato ? "" : "nao-") + "imediato '"						
					+ trat.getClass().getName() + "' para mensagens do tipo '" + nomeClasse + "'");	
			}
		}
	}
	
	/**
	 * Checks the static controlador rather than this, so a controller that has been finalised
	 * refuses new inbound connections with COM004.
	 */
	public Thread getThreadConexaoEntrada(Conector conexao) 
	throws ExcecaoNenhumaThreadDisponivel
	{
		if(controlador == null)
		{
			LOGGER.error(logSrc + "::getThreadConexaoEntrada() -> controlador " + (finalizado ? "finalizado!" : "nao pronto!"));
			throw new ExcecaoNenhumaThreadDisponivel("COM004");
		}
		return gerConexoes.getThreadConexaoEntrada(conexao, false);
	}

	/**
	 * The lock only covers the return; callers get the live table, whose single operations are
	 * synchronized by Hashtable but whose iteration needs the caller to lock it.
	 */
	static Hashtable getTratadoresDeMensagens()
	{
		synchronized(tratadores)
		{
			return tratadores;
		}
	}

	static Hashtable getTratadoresDeMensagensImediatas()
	{
		synchronized(tratadoresImediatos)
		{
			return tratadoresImediatos;
		}
	}
	
	Hashtable getTratadoresErros()
	{
		synchronized(tratadoresErros)
		{
			return tratadoresErros;
		}
	}

	/**
	 * Each host is resolved in turn, and a resolution failure throws COM032 after earlier hosts
	 * have already been processed. The queue name is built from the host and the local identifier
	 * without the named-service cache, and queue access errors are ignored.
	 */
	public void removeMensagensEntrada(Host[] hosts, Class tipo) throws ExcecaoMensagemInexistente
	{		
		
		if(tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");

		if(hosts == null)
			throw new ExcecaoMensagemInexistente("COM007");		
						
		LOGGER.info(logSrc + "::removeMensagemEntrada(Host[],tipo) -> " + hosts.length + ","
			 + ClassUtil.obterNomeSimplesClasse(tipo));		
		
		for(int i=0; i<hosts.length; i++ )
		{
			Host hostUnico = null;
			try
			{
				hostUnico = netUtil.getHostUnico(hosts[i]);
			}
			catch(ExcecaoImpossivelEncontrarHost e)
			{
				throw new ExcecaoMensagemInexistente("COM032", e);
			}
			
			try
			{
				Servico servico = new Servico(hostUnico, MessagingConstants.getIdentServicoLocal());
				try
				{
					String nomeFila = servicoToNomeFila(servico);
					filaEntrada.removerMensagensTipoFila(nomeFila, tipo);
				}
				catch(ExcecaoErroAcessoFila e)
				{
				}
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Same as the array form for one host: a resolution failure throws COM032, queue errors are
	 * ignored.
	 */
	public void removeMensagensEntrada(Host host, Class tipo) throws ExcecaoMensagemInexistente
	{
		if(tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");
		
		if(host == null)
			throw new ExcecaoMensagemInexistente("COM007");		
						
		LOGGER.info(logSrc + "::removeMensagemEntrada(Host,tipo) -> " + host.toString() + ","
			 + ClassUtil.obterNomeSimplesClasse(tipo));
		
		try
		{
			host = netUtil.getHostUnico(host);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		
		try
		{
			Servico servico = new Servico(host, MessagingConstants.getIdentServicoLocal());
			try
			{
				String nomeFila = servicoToNomeFila(servico);
				filaEntrada.removerMensagensTipoFila(nomeFila, tipo);
			}
			catch(ExcecaoErroAcessoFila e)
			{
			}
		}
		catch(ExcecaoParametroInvalido e)
		{
		}
	}

	/**
	 * Clears the whole outbound queue of each host built from host plus local identifier; hosts
	 * before a failed resolution have already been cleared.
	 */
	public void removeMensagensSaida(Host[] hosts) throws ExcecaoMensagemInexistente
	{
		if(hosts == null)
			throw new ExcecaoMensagemInexistente("COM007");		
						
		LOGGER.info(logSrc + "::removeMensagemSaida(Host[]) -> " + hosts.length);
		
		for(int i=0; i<hosts.length; i++ )
		{
			Host hostUnico = hosts[i];
			try
			{
				hostUnico = netUtil.getHostUnico(hosts[i]);
			}
			catch(ExcecaoImpossivelEncontrarHost e)
			{
				throw new ExcecaoMensagemInexistente("COM032", e);
			}
			
			try
			{
				Servico servico = new Servico(hostUnico, MessagingConstants.getIdentServicoLocal());
				try
				{
					String nomeFila = servicoToNomeFila(servico);
					filaSaida.limparFila(nomeFila);
				}
				catch(ExcecaoErroAcessoFila e)
				{
				}
			}
			catch(ExcecaoParametroInvalido e)
			{
			}
		}
	}

	/**
	 * Removes only messages of class tipo from each host's outbound queue; queue errors are
	 * ignored per host.
	 */
	public void removeMensagensSaida(Host[] hosts, Class tipo) throws ExcecaoMensagemInexistente
	{
		if(tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");
		
		if(hosts == null)
			throw new ExcecaoMensagemInexistente("COM007");		
						
		LOGGER.info(logSrc + "::removeMensagemSaida(Host[],tipo) -> " + "[" +hosts.length + "],"
			 + ClassUtil.obterNomeSimplesClasse(tipo));
		
		for(int i=0; i<hosts.length; i++ )
		{
			Host hostUnico = null;
			try
			{
				hostUnico = netUtil.getHostUnico(hosts[i]);
			}
			catch(ExcecaoImpossivelEncontrarHost e)
			{
				throw new ExcecaoMensagemInexistente("COM032", e);
			}
			
			try
			{
				Servico servico = new Servico(hostUnico, MessagingConstants.getIdentServicoLocal());
				try
				{
					String nomeFila = servicoToNomeFila(servico);
					filaSaida.removerMensagensTipoFila(nomeFila, tipo);
				}
				catch(ExcecaoErroAcessoFila e)
				{
				}
			}
			catch(ExcecaoParametroInvalido e)
			{
			}
		}
	}
	
	/**
	 * Clears one host's outbound queue; a missing queue or access error is ignored.
	 */
	public void removeMensagensSaida(Host host) throws ExcecaoMensagemInexistente
	{
		if(host == null)
			throw new ExcecaoMensagemInexistente("COM007");		
						
		LOGGER.info(logSrc + "::removeMensagemSaida(Host) -> " + host.toString());
		
		try
		{
			host = netUtil.getHostUnico(host);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		
		try
		{
			Servico servico = new Servico(host, MessagingConstants.getIdentServicoLocal());
			try
			{
				String nomeFila = servicoToNomeFila(servico);
				filaSaida.limparFila(nomeFila);
			}
			catch(ExcecaoErroAcessoFila e)
			{
			}
		}
		catch(ExcecaoParametroInvalido e)
		{
		}
	}
	
	/**
	 * Removes messages of one class from one host's outbound queue; validation happens after the
	 * start log line.
	 */
	public void removeMensagensSaida(Host host, Class tipo) throws ExcecaoMensagemInexistente
	{
		LOGGER.info(logSrc + "::removeMensagemSaida(Host,Class) -> Inicio");
		if(tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");
		
		if(host == null)
			throw new ExcecaoMensagemInexistente("COM007");		
					
		try
		{
			host = netUtil.getHostUnico(host);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		
		try
		{
			Servico servico = new Servico(host, MessagingConstants.getIdentServicoLocal());
			try
			{
				String nomeFila = servicoToNomeFila(servico);
				filaSaida.removerMensagensTipoFila(nomeFila, tipo);
			}
			catch(ExcecaoErroAcessoFila e)
			{
			}
		}
		catch(ExcecaoParametroInvalido e)
		{
		}
	}

	/**
	 * Maps negative send codes -1 to -5 to distinct message keys; 1 and every other value share
	 * one key.
	 */
	static String traduzCodigoErroEnvioMensagem(int codErro)
	{
		switch(codErro)
		{
			case -5 : return "COM024";
			case -4 : return "COM023";
			case -3 : return "COM022";
			case -2 : return "COM021";
			case -1 : return "COM020";
			case  1 : return "COM025";
			default : return "COM025";
		}
	}

	/**
	 * A per-class override, looked up by the message's full class name, wins over the default
	 * format.
	 */
	static String getFormatoEnvioMsg(Mensagem msg) throws ExcecaoParametroInvalido
	{
		String formato = (String) MessagingConstants.getFormatosEnvioMsgNaoPadrao().
			get(msg.getClass().getName());
		if(formato == null)
			formato = MessagingConstants.getFormatoPadraoEnvio();
		return formato;
	}
	
	public Servico getServicoLocal()
	{
		return servicoLocal;	
	}

	/**
	 * Clears every inbound queue; any failure is swallowed.
	 */
	public void removeMensagensEntrada()
	{
		LOGGER.info(logSrc + "::removeMensagensEntrada()");
		try
		{
			filaEntrada.limparFilas();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * All services are resolved before any removal, so a resolution failure removes nothing; queue
	 * errors during removal are ignored.
	 */
	public void removeMensagensEntrada(Servico[] servicos, Class tipoMsg) throws ExcecaoMensagemInexistente 
	{		
		if(tipoMsg == null)
			throw new ExcecaoMensagemInexistente("COM040");

		if(servicos == null)
			throw new ExcecaoMensagemInexistente("COM007");		
						
		LOGGER.info(logSrc + "::removeMensagemEntrada(Servico[],tipo) -> " + servicos.length + "," +
			ClassUtil.obterNomeSimplesClasse(tipoMsg));		
		
		Servico[] servUnicos = new Servico[servicos.length];
		try
		{
			for(int i = 0; i < servicos.length; i++)
			{
				servUnicos[i] = netUtil.getServicoUnico(servicos[i]);
			}
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		
		for(int i=0; i<servUnicos.length; i++ )
		{
			try
			{
				String nomeFila = servicoToNomeFila(servUnicos[i]);
				filaEntrada.removerMensagensTipoFila(nomeFila, tipoMsg);
			}
			catch(ExcecaoErroAcessoFila e)
			{
			}
		}
	}
	

	/**
	 * Clears the inbound queue named after the resolved service; the name is not promoted through
	 * the cache.
	 */
	public void removeMensagensEntrada(Servico servico) throws ExcecaoMensagemInexistente 
	{
		if(servico == null)
			throw new ExcecaoMensagemInexistente("COM007");		
						
		LOGGER.info(logSrc + "::removeMensagemEntrada(Servico) -> " + servico.toString());		
		
		Servico servUnico = null;
		try
		{
			servUnico = netUtil.getServicoUnico(servico);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		
		try
		{
			String nomeFila = servicoToNomeFila(servUnico);
			filaEntrada.limparFila(nomeFila);
		}
		catch(ExcecaoErroAcessoFila e)
		{
		}
	}
	
	public void removeMensagensEntrada(Servico servico, Class tipo) throws ExcecaoMensagemInexistente
	{
		if(tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");
		
		if(servico == null)
			throw new ExcecaoMensagemInexistente("COM007");		
						
		LOGGER.info(logSrc + "::removeMensagemEntrada(Servico,tipo) -> " + servico.toString() + "," +
			ClassUtil.obterNomeSimplesClasse(tipo));
		
		Servico servUnico = null;
		try
		{
			servUnico = netUtil.getServicoUnico(servico);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		
		try
		{
			String nomeFila = servicoToNomeFila(servUnico);
			filaEntrada.removerMensagensTipoFila(nomeFila, tipo);
		}
		catch(ExcecaoErroAcessoFila e)
		{
		}
	}

	/**
	 * Clears every outbound queue; any failure is swallowed.
	 */
	public void removeMensagensSaida() throws ExcecaoMensagemInexistente
	{
		LOGGER.info(logSrc + "::removeMensagensSaida()");
		try
		{
			filaSaida.limparFilas();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Resolves all services first, then clears each outbound queue, ignoring queue errors.
	 */
	public void removeMensagensSaida(Servico[] servicos) throws ExcecaoMensagemInexistente
	{
		if(servicos == null)
			throw new ExcecaoMensagemInexistente("COM007");		
						
		LOGGER.info(logSrc + "::removeMensagensSaida(Servico[]) -> " + servicos.length);		
		
		Servico[] servUnicos = new Servico[servicos.length];
		try
		{
			for(int i = 0; i < servicos.length; i++)
			{
				servUnicos[i] = netUtil.getServicoUnico(servicos[i]);
			}
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		
		for(int i=0; i<servUnicos.length; i++ )
		{			
			try
			{
				String nomeFila = servicoToNomeFila(servUnicos[i]);
				filaSaida.limparFila(nomeFila);
			}
			catch(ExcecaoErroAcessoFila e)
			{
			}
		}
	}
	
	public void removeMensagensSaida(Servico[] servicos, Class tipo) throws ExcecaoMensagemInexistente 
	{
		if(tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");

		if(servicos == null)
			throw new ExcecaoMensagemInexistente("COM007");		
						
		LOGGER.info(logSrc + "::removeMensagemSaida(Servico[],tipo) -> " + servicos.length + "," +
			ClassUtil.obterNomeSimplesClasse(tipo));		
		
		Servico[] servUnicos = new Servico[servicos.length];
		try
		{
			for(int i = 0; i < servicos.length; i++)
			{
				servUnicos[i] = netUtil.getServicoUnico(servicos[i]);
			}
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		
		for(int i=0; i<servUnicos.length; i++ )
		{
			try
			{
				String nomeFila = servicoToNomeFila(servUnicos[i]);
				filaSaida.removerMensagensTipoFila(nomeFila, tipo);
			}
			catch(ExcecaoErroAcessoFila e)
			{
			}
		}
	}

	/**
	 * Resolves the service before logging, then clears its outbound queue.
	 */
	public void removeMensagensSaida(Servico servico) throws ExcecaoMensagemInexistente
	{
		if(servico == null)
			throw new ExcecaoMensagemInexistente("COM007");		
						
		try
		{
			servico = netUtil.getServicoUnico(servico);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoMensagemInexistente("COM032", e);
		}		
		
		LOGGER.info(logSrc + "::removeMensagemSaida(Servico) -> " + servico.toString());
		
		try
		{
			String nomeFila = servicoToNomeFila(servico);
			filaSaida.limparFila(nomeFila);
		}
		catch(ExcecaoErroAcessoFila e)
		{
		}
	}
	
	public void removeMensagensSaida(Servico servico, Class tipo) throws ExcecaoMensagemInexistente
	{
		LOGGER.info(logSrc + "::removeMensagemSaida(Servico,Class) -> Inicio");
		if(tipo == null)
			throw new ExcecaoMensagemInexistente("COM040");
		
		if(servico == null)
			throw new ExcecaoMensagemInexistente("COM007");		
					
		Servico servUnico = null;
		try
		{
			servUnico = netUtil.getServicoUnico(servico);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		
		try
		{
			String nomeFila = servicoToNomeFila(servUnico);
			filaSaida.removerMensagensTipoFila(nomeFila, tipo);
		}
		catch(ExcecaoErroAcessoFila e)
		{
		}
	}

	/**
	 * Lookup is by exact class name, so a subclass of a registered type finds no handler; tipo
	 * must not be null.
	 */
	static TratadorDeErrosDeMensagens getTratadorDeErros(Class tipo)
	{
		synchronized(tratadoresErros)
		{
			return (TratadorDeErrosDeMensagens) tratadoresErros.get(tipo.getName());
		}
	}
		
	static TratadorDeMensagensNaoImediatas getTratadorDeMensagens(Class tipo)
	{
		synchronized(tratadores)
		{
			return	(TratadorDeMensagensNaoImediatas) tratadores.get(tipo.getName());
		}			
	}
	
	static TratadorDeMensagensImediatas getTratadorDeMensagensImediatas(Class tipo)
	{
		synchronized(tratadoresImediatos)
		{
			return	(TratadorDeMensagensImediatas) tratadoresImediatos.get(tipo.getName());
		}			
	}

	/**
	 * Resolves all services first, then clears each inbound queue, ignoring queue errors.
	 */
	public void removeMensagensEntrada(Servico[] servicos) throws ExcecaoMensagemInexistente
	{
		if(servicos == null)
			throw new ExcecaoMensagemInexistente("COM007");		
						
		LOGGER.info(logSrc + "::removeMensagensEntrada(" +
			"Servico[]) -> " + servicos.length);		
		
		Servico[] servUnicos = new Servico[servicos.length];
		try
		{
			for(int i = 0; i < servicos.length; i++)
			{
				servUnicos[i] = netUtil.getServicoUnico(servicos[i]);
			}
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoMensagemInexistente("COM032", e);
		}
		
		for(int i=0; i<servUnicos.length; i++ )
		{
			try
			{				
				String nomeFila = servicoToNomeFila(servUnicos[i]);
				filaEntrada.limparFila(nomeFila);
			}
			catch(ExcecaoErroAcessoFila e)
			{
			}
		}
	}
	
	/**
	 * A resolution failure is logged and the original destination is used. Sending happens on a
	 * new thread, so the caller gets neither the reply nor any error.
	 */
	public void enviaMensagemImediataSemEspera(Mensagem msg, Servico destino)
	{
		String logMsg = logSrc + "::enviaMensagemImediataSemEspera() -> ";
		try
		{
			destino = netUtil.getServicoUnico(destino);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			LOGGER.error(logMsg + "Ignorando erro instanciacao NetUtil...", e);
		}		
		
		destino = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(destino, 1);
				
		ThreadEnvioMensagemImediataSemEspera t = 
			new ThreadEnvioMensagemImediataSemEspera(this, msg, destino);
		t.start();
	}

	/**
	 * These static forms work without a running controller, using a NetUtil and connector for the
	 * given access type.
	 */
	public static Mensagem enviaMensagemImediata(Mensagem msg, Host destino, String tipoAcesso)
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		return enviaMensagemImediata(msg, destino, tipoAcesso, -1);
	}

	public static Mensagem enviaMensagemImediata(Mensagem msg, Host destino, String tipoAcesso, int timeout)
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		Servico sDestino = null;
		try
		{
			sDestino = new Servico(destino, MessagingConstants.getIdentServicoLocal()); 
		}
		catch(ExcecaoParametroInvalido e)
		{
			throw new ExcecaoErroEnvioMensagem("COM027", e);
		}
		return enviaMensagemImediataEstatico(msg, sDestino, tipoAcesso, timeout);
	}

	public static Mensagem enviaMensagemImediata(Mensagem msg, Servico destino, String tipoAcesso)
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		return enviaMensagemImediataEstatico(msg, destino, tipoAcesso, -1);
	}

	public static Mensagem enviaMensagemImediata(Mensagem msg, Servico destino, String tipoAcesso, int timeout)
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{		
		return enviaMensagemImediataEstatico(msg, destino, tipoAcesso, timeout);
	}

	/**
	 * Opens a fresh connector for each call and closes it in finally, ignoring close errors. A
	 * negative timeout is replaced by the configured synchronous timeout before the connection
	 * opens. A reply is read only when the message's format is "JavaObject"; any other format
	 * returns null.
	 */
	private static Mensagem enviaMensagemImediataEstatico(Mensagem msg, Servico destino, String tipoAcesso, int timeout)
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		if(msg == null)
		{
			throw new ExcecaoParametroInvalido("COM019");
		}
		
		if(destino == null)
		{
			throw new ExcecaoParametroInvalido("COM009");
		}
		
		if(tipoAcesso == null)
		{
			throw new ExcecaoParametroInvalido("COM006");
		}
		
		NetUtil netUtil = null;
		Servico servico = destino;
		try
		{
			netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(tipoAcesso);
		}
		catch(ExcecaoErroInstanciacaoNetUtil e)
		{
			throw new ExcecaoErroEnvioMensagem("COM058", e);
		}
		
		try
		{
			servico = netUtil.getServicoUnico(destino);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoErroEnvioMensagem("COM032", e);
		}
		
		destino = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(destino, 1);
		
		HashMap paramsProto = getParametrosTipoAcesso(tipoAcesso);
		
		Conector conector = null;
		try
		{
			// The connector is built for the resolved service, with the protocol parameters cached
			// for this access type.
			conector = GerenciadorDeAcesso.getInstanciaConector(tipoAcesso, servico, paramsProto);
			if( timeout < 0 )
			{
				timeout = MessagingConstants.getTimeoutMsgSincrona();
			}
			conector.setTimeout(timeout);
		}
		catch(Exception e)
		{
			throw new ExcecaoErroEnvioMensagem("COM028", e);
		}
		
		Mensagem resposta = null;
		
		try
		{
			InputStream entrada = null; 
			OutputStream saida = null;
			try
			{
				conector.abreConexao();
	
				entrada = conector.getFluxoEntrada();
				saida = conector.getFluxoSaida();
			}
			catch(Exception e)
			{
				throw new ExcecaoErroEnvioMensagem("COM028", e);
			}
	
			try
			{
				TransmissorDeMensagens.transmiteMensagem(entrada, saida, msg, 1);
			}
			catch(IOException e)
			{
				// The IOException is not attached, so the caller sees only COM044.
				throw new ExcecaoErroEnvioMensagem("COM044");
			}
	
			String formato = getFormatoEnvioMsg(msg);
			try
			{
				if(formato.equals("JavaObject"))
				{
					resposta = (Mensagem) TransmissorDeMensagens.recebeObjetoSerializado(entrada);						
				}											
			}
			catch(Exception e)
			{
				throw new ExcecaoErroEnvioMensagem("COM029", e);				
			}
		}
		finally
		{
			try
			{
				conector.fechaConexao();
			}
			catch(ExcecaoConexaoNaoEstabelecida e)
			{
			}
		}
		
		return resposta;
	}

	/**
	 * Borrows a pooled connection from gerConexoes and always returns it in finally. An
	 * IOException marks the connection as broken so it is discarded, and COM029 is thrown from
	 * finally. If the streams cannot be obtained, the COM028 thrown inside the try is caught and
	 * rethrown as COM029, then finally throws COM029 again with the ExcecaoConexaoNaoEstabelecida
	 * as cause, which is what the caller sees. Any other exception returns the connection as
	 * healthy and throws COM029.
	 */
	private Mensagem enviaMensagemImediataNaoEstatico(Mensagem msg, Servico destino, int timeout)
		throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
	{
		String logMsg = logSrc + "::enviaMensagemImediataNaoEstatico() -> ";
		
		if(msg == null)
		{
			throw new ExcecaoParametroInvalido("COM019");
		}
		
		if(destino == null)
		{
			throw new ExcecaoParametroInvalido("COM009");
		}
		
		try
		{
			destino = netUtil.getServicoUnico(destino);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
			throw new ExcecaoErroEnvioMensagem("COM032", e);
		}
		
		destino = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(destino, 1);
		
		Conector conector = null;
		try
		{
			conector = gerConexoes.alocarConexaoSainte(destino);
		}
		catch(Exception e)
		{
			LOGGER.error(logMsg + "erro alocando conexao para '" + destino.toString() + "'", e);
			throw new ExcecaoErroEnvioMensagem("COM028", e);
		}
		
		Exception erroConexao = null; 
		Mensagem resposta = null;
		
		try
		{
			InputStream entrada = null; 
			OutputStream saida = null;
			// A negative timeout, as passed by the overloads without one, means the configured
			// synchronous timeout.
			if( timeout < 0 )
			{
				timeout = MessagingConstants.getTimeoutMsgSincrona();
			}
			conector.setTimeout(timeout);
	
			try
			{
				entrada = conector.getFluxoEntrada();
				saida = conector.getFluxoSaida();
			}
			catch(ExcecaoConexaoNaoEstabelecida e)
			{
				erroConexao = e;
				throw new ExcecaoErroEnvioMensagem("COM028", e);
			}
	
			TransmissorDeMensagens.transmiteMensagem(entrada, saida, msg, 1);
	
			String formato = getFormatoEnvioMsg(msg);
			if(formato.equals("JavaObject"))
			{
				resposta = (Mensagem) TransmissorDeMensagens.recebeObjetoSerializado(entrada);						
			}											
		}
		catch(IOException e)
		{
			erroConexao = e;
		}
		catch(Exception e)
		{
			throw new ExcecaoErroEnvioMensagem("COM029", e);				
		}
		finally
		{
			// conexao com erro e descartada ao ser desalocada
			gerConexoes.desalocarConexaoSainte(conector, (erroConexao != null));
			if(erroConexao != null)
			{
				throw new ExcecaoErroEnvioMensagem("COM029", erroConexao);
			}
		}
		
		return resposta;
	}

	/**
	 * Both NetUtil and resolution errors are logged and ignored, so the send still proceeds with
	 * the unresolved destination on its own thread.
	 */
	public static void enviaMensagemImediataSemEspera(Mensagem msg, Servico destino, String tipoAcesso)
	{
		String logMsg = logSrc + "::enviaMensagemImediataSemEspera() -> ";
		NetUtil netUtil = null;
		try
		{
			netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(tipoAcesso);
		}
		catch(Exception e)
		{
			LOGGER.error(logMsg + "Ignorando erro instanciacao NetUtil...", e);
		}
		if(netUtil != null)
		{
			try
			{
				destino = netUtil.getServicoUnico(destino);
			}
			catch(Exception e)
			{
				LOGGER.error(logMsg + "Ignorando erro obtencao svc unico...", e);
			}	
		}
		
		destino = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(destino, 1);
		
		ThreadEnvioMensagemImediataSemEspera t = 
			new ThreadEnvioMensagemImediataSemEspera(msg, destino, tipoAcesso);
		t.start();
		LOGGER.info(logMsg + "Envio delegado para outra thread...");
	}
	

	/**
	 * These counters read the static queues directly and need a constructed controller; after
	 * finalizar the fields are null.
	 */
	public static long getTotalMensagensFilaEntrada()
	{
		return filaEntrada.getQuantidadeMensagens();
	}

	public static long getTotalMensagensFilaSaida()
	{
		return filaSaida.getQuantidadeMensagens();
	}
	
	public static long getTotalMensagensPrioritariasFilaEntrada()
	{
		return repPrioridadesEntrada.getQuantidadeMensagens();
	}

	public static long getTotalMensagensPrioritariasFilaSaida()
	{
		return repPrioridadesSaida.getQuantidadeMensagens();
	}
	
	/**
	 * The immediate handler wins when both tables know the class; null is returned when neither
	 * does.
	 */
	static ClassLoader obterClassLoaderTratadorMensagem(String nomeClasseMsg) {
		ClassLoader retorno = null;
		
		TratadorDeMensagensImediatas tms = (TratadorDeMensagensImediatas) getTratadoresDeMensagensImediatas().get(nomeClasseMsg);
		if (tms != null) {
			retorno = tms.getClass().getClassLoader();
			
		} else {
			TratadorDeMensagens  tma = (TratadorDeMensagens) getTratadoresDeMensagens().get(nomeClasseMsg);
			if (tma != null) 
				retorno = tma.getClass().getClassLoader();
		}		
		
		return retorno;
	}	
	
	/**
	 * Writes each entry as its key=value text followed by a line break and parses the result as a
	 * properties file, so backslashes and other properties syntax in keys or values are
	 * interpreted by the parser. Any error is logged and yields null.
	 */
	private static ResourceBundle prop2bundle(Properties prop)
	{
		try
		{
			ByteArrayOutputStream baos = 
				new ByteArrayOutputStream();
			Iterator it = prop.entrySet().iterator();
			while(it.hasNext())
			{
				baos.write((it.next().toString() + "\r\n").getBytes());
			}
			ByteArrayInputStream bais = new
				ByteArrayInputStream(baos.toByteArray());
			baos.close();
			ResourceBundle bundle = 
				new PropertyResourceBundle(bais);
			bais.close();
			return bundle;
		}
		catch(Exception e)
		{
			LOGGER.error(logSrc + "::prop2bundle() -> erro convertendo as propriedades", e);
			return null;
		}
	}
	
	/**
	 * A resolution failure is ignored and the given service is used as is; the queue name is not
	 * promoted through the cache.
	 */
	public boolean isMensagemNaFilaDeEntrada(Servico servico, Class classeMsg, String chave)
	{
		try
		{
			servico = netUtil.getServicoUnico(servico);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
		}
		String nomeFila = servicoToNomeFila(servico);
		return filaEntrada.isMensagemNaFila(nomeFila, classeMsg, chave);
	}

	public boolean isMensagemNaFilaDeSaida(Servico servico, Class classeMsg, String chave)
	{
		try
		{
			servico = netUtil.getServicoUnico(servico);
		}
		catch(ExcecaoImpossivelEncontrarHost e)
		{
		}
		String nomeFila = servicoToNomeFila(servico);
		return filaSaida.isMensagemNaFila(nomeFila, classeMsg, chave);
	}

	static Servico nomeFilaToServico(String nomeFila, int sentido) throws ExcecaoParametroInvalido
	{
		if((nomeFila.indexOf('_') >= 0) && (nomeFila.indexOf('#') >= 0))
		{
			nomeFila = nomeFila.replace('_', '.');
			nomeFila = nomeFila.replace('#', ':');
			return new Servico(nomeFila);
		}
		ServicoNomeado svc = CacheServicosRemotosNomeados.obterSvcNomIdentNome(nomeFila, sentido);
		if(svc != null)
			return svc;
		
		try
		{
			int indiceSepardor = nomeFila.indexOf('#');
			String hostServico = nomeFila.substring(0, indiceSepardor);
			String portaServico = nomeFila.substring(indiceSepardor + 1);
			String ipServico = InetAddress.getByName(hostServico).getHostAddress();
			return new Servico(new Host(ipServico), portaServico);
		}
		catch(Exception e)
		{
			return new ServicoNomeado(new Host(""), "", nomeFila);
		}
	}
	
	/**
	 * Named services use their name; other services use toString with '.' replaced by '_' and ':'
	 * by '#', the form the first case of nomeFilaToServico reverses.
	 */
	static String servicoToNomeFila(Servico servico)
	{
		if(servico instanceof ServicoNomeado)
		{
			return ((ServicoNomeado)servico).getNomeServico();
		}
		
		String strServ = servico.toString();
		strServ = strServ.replace('.', '_');
		strServ = strServ.replace(':', '#');
		return strServ;
	}
	
	/**
	 * Each service is resolved, keeping the original when resolution fails or no NetUtil could be
	 * created. The cache is then updated for sentido 1 and 2, which notifies listeners such as
	 * this controller so matching queues are renamed. servicos must not be null.
	 */
	public static void incluirServicosNomeadosIdentificados(ServicoNomeado[] servicos)
	{
		String logMsg = logSrc + "::incluirServicosNomeadosIdentificados -> ";
		NetUtil netUtil = null;
		try
		{
			netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(MessagingConstants.getTipoAcesso());
		}
		catch(Exception e)
		{
			LOGGER.error(logMsg + "Ignorando erro instanciacao NetUtil...", e);
		}
		ServicoNomeado[] svcs = new ServicoNomeado[servicos.length];
		for(int i = 0; i < servicos.length; i++)
		{			
			if(netUtil != null)
			{
				try
				{
					svcs[i] = (ServicoNomeado) netUtil.getServicoUnico(servicos[i]);
				}
				catch(ExcecaoImpossivelEncontrarHost e)
				{
					svcs[i] = servicos[i];
				}
			}
			else
				svcs[i] = servicos[i];
		}
		CacheServicosRemotosNomeados.atualizar(svcs, 1);
		CacheServicosRemotosNomeados.atualizar(svcs, 2);
	}
	
	/**
	 * Finds the queue's current name: without a previous cache entry it is inferred from the new
	 * service's key string parsed as a plain Servico, otherwise it comes from the previous
	 * service's plain form. Only the queue group for the given direction is renamed, for example
	 * "10_0_0_5#7000" to "loja" when a service at that address becomes named loja. Rename errors
	 * are ignored, and null groups are skipped.
	 */
	public void notificacaoMudancaServicoRemotoNomeado(ServicoNomeado svcOriginal, ServicoNomeado svcNovo, int sentido)
	{
		String logMsg = logSrc + "notificacaoMudancaServicoRemotoNomeado() -> ";
		String nomeOriginal = null;
		if(svcOriginal == null)
		{
			LOGGER.info(logMsg + "sem informacao anterior no cache " + sentidoToStr(sentido) + 
				" para o servico '" + svcNovo.toStrLog() + " (" + svcNovo.toString() + ")'");
			try
			{
				nomeOriginal = servicoToNomeFila(new Servico(svcNovo.toStrChave()));
			}
			catch(Exception e)
			{
				LOGGER.error(logMsg + "erro inferindo nome de fila " + 
					"para o servico '" + svcNovo.toStrLog() + " (" + svcNovo.toString() + ")'", e);
				return;
			}
			LOGGER.info(logMsg + "nome orignal de fila inferido para o " + 
				"servico '" + svcNovo.toStrLog() + " (" + svcNovo.toString() + ")' = '" + nomeOriginal + "'");
		}
		else
		{
			nomeOriginal = servicoToNomeFila(svcOriginal.toServico());
			LOGGER.info(logMsg + "nome de fila original para o servico '" + 
				svcNovo.toStrLog() + " (" + svcNovo.toString() + ")' = '" + nomeOriginal + "'");
		}

		String nomeNovo = servicoToNomeFila(svcNovo);
		
		if((filaEntrada != null) && (sentido == 2))
			try
			{
				filaEntrada.renomearFila(nomeOriginal, nomeNovo);
			}
			catch(Exception e)
			{
			}
	
		if((filaSaida != null) && (sentido == 1))
		{
			try
			{
				filaSaida.renomearFila(nomeOriginal, nomeNovo);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Used only for log text; values other than 1 and 2 print as "???".
	 */
	private static String sentidoToStr(int sentido)
	{
		switch(sentido)
		{
			case 1: return "sainte";
			case 2: return "entrante";
		}
		return "???";
	}
	
	/**
	 * Each call creates a new FTP-based client sharing this controller's connection manager, so it
	 * needs a constructed controller.
	 */
	public ClienteTransfArquivos criarClienteTransfArquivos() throws ExcecaoTransfArquivos 
	{
		return new ClienteTransfArquivosFTP(MessagingConstants.getDirBaseTransfArquivos(), gerConexoes, MessagingConstants.getAceitarRefAbsDirBaseTransfArquivos()); 
	}
}

/*
 * Keeps every client or provider file-transfer session in two static maps guarded by one lock: one
 * keyed by the local session id and one keyed by the remote service plus the remote session id.
 * The create methods open or take a connection, build the session and, for providers, hand it to
 * the command or data slot before registering it. Finalizing a session closes its connector and
 * then removes both map entries. The lookup, create and finalize methods do nothing and return
 * null while the manager is disabled, so habilitar() must run first. desabilitar() closes every
 * registered session and empties both maps.
 */
package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ConexaoTransfArquivos;
import com.fensaro.services.communication.messaging.GerenciadorDeConexoes;
import com.fensaro.services.communication.util.ClassUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Esta classe implementa o mecanismo de MAPS para registrar e localizar
 * sessoes de transf. de arquivos (cliente ou provedor) em memoria.
 */
public final class GerenciadorSessoesTransfArquivos implements ConstantesTransfArquivos {

	private static final Logger LOGGER = LoggerFactory.getLogger(GerenciadorSessoesTransfArquivos.class);
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(GerenciadorSessoesTransfArquivos.class);

	/**
	 * Last local id handed out; ids start at 1, so 0 is free to mean "no command session" in the
	 * client path below.
	 */
	private static long ultIdSessaoLocal = 0;
	private static boolean habilitado = false;

	/**
	 * mapa com chave do tipo String (Id de sessao local) e valor do tipo
	 * SessaoTransfArquivos (cliente ou provedor)...
	 */
	private static HashMap cacheSessaoPorIdLocal = new HashMap();

	/**
	 * mapa com chave do tipo String (servico remoto e Id de sessao remota) e
	 * valor do tipo SessaoTransfArquivos (cliente ou provedor)...
	 */
	private static HashMap cacheSessaoPorIdRemoto = new HashMap();

	/**
	 * Guards both maps together; novoIdSessaoLocal() uses the class monitor instead, so ids and
	 * map updates are locked separately.
	 */
	private static Object lockCaches = new Object();

	/**
	 * calcula um novo id local para uma sessao.
	 */
	public static synchronized long novoIdSessaoLocal() {
		// Pre-increment: the first call returns 1, the second 2, and so on.
		return ++ultIdSessaoLocal;
	}

	public static String getChaveRemota(Servico svcRemoto, long idSessao) {
		// For a service whose toString() is "X" and id 7, the key is "X#(7)", so the same remote
		// id from two services yields two keys.
		return svcRemoto.toString() + "#" + "(" + idSessao + ")";
	}

	private static String getChaveLocal(long idSessao) {
		// Id 7 becomes "(7)"; the local map never holds the service in its key.
		return "(" + idSessao + ")";
	}

	/**
	 * Both puts run under one lock, so a lookup never sees a session in one map but not the other;
	 * a repeated key replaces the earlier session.
	 */
	private static void cadastrarSessaoTransfArquivos(SessaoTransfArquivos sessao) {

		String chave;
		synchronized (lockCaches) {
			long id = sessao.getIdSessaoLocal();
			chave = getChaveLocal(id);
			cacheSessaoPorIdLocal.put(chave, sessao);
			id = sessao.getConexao().getIdSessaoRemota();
			Servico svc = sessao.getConexao().getServicoRemoto();
			chave = getChaveRemota(svc, id);
			cacheSessaoPorIdRemoto.put(chave, sessao);
		}
	}

	/**
	 * The keys are rebuilt from the session's current ids and service, so removal only matches if
	 * these still equal the values used at registration.
	 */
	private static void descadastrarSessaoTransfArquivos(SessaoTransfArquivos sessao) {

		String chave;
		synchronized (lockCaches) {
			long id = sessao.getIdSessaoLocal();
			chave = getChaveLocal(id);
			cacheSessaoPorIdLocal.remove(chave);
			id = sessao.getConexao().getIdSessaoRemota();
			Servico svc = sessao.getConexao().getServicoRemoto();
			chave = getChaveRemota(svc, id);
			cacheSessaoPorIdRemoto.remove(chave);
		}
	}

	public static SessaoTransfArquivos getSessaoTransfArquivosPorIdLocal(long idLocal) {

		String logMsg = logSrc + "::getSessaoTransfArquivosPorIdLocal() -> ";
		if (!habilitado) {
			LOGGER.warn(logMsg + "Gerenciador desabilitado!");
			return null;
		}

		SessaoTransfArquivos ret = null;
		synchronized (lockCaches) {
			ret = (SessaoTransfArquivos) cacheSessaoPorIdLocal.get(getChaveLocal(idLocal));
		}
		return ret;
	}

	public static SessaoTransfArquivos getSessaoTransfArquivosPorIdRemoto(Servico svcRemoto, long idRemoto) {

		String logMsg = logSrc + "::getSessaoTransfArquivosPorIdRemoto() -> ";
		if (!habilitado) {
			LOGGER.warn(logMsg + "Gerenciador desabilitado!");
			return null;
		}

		SessaoTransfArquivos ret = null;
		synchronized (lockCaches) {
			ret = (SessaoTransfArquivos) cacheSessaoPorIdRemoto.get(getChaveRemota(svcRemoto, idRemoto));
		}
		return ret;
	}

	public static SessaoTransfArquivosCliente criarSessaoTransfArquivosCliente(GerenciadorDeConexoes gerConexoes, ClienteTransfArquivos cliente, Servico svcDestino, int tipo) {

		String logMsg = logSrc + "::criarSessaoTransfArquivosCliente() -> ";
		if (!habilitado) {
			LOGGER.warn(logMsg + "Gerenciador desabilitado!");
			return null;
		}

		// The id is taken only after the enabled check, so no ids are used up while disabled.
		return criarSessaoTransfArquivosCliente(gerConexoes, cliente, svcDestino, tipo, novoIdSessaoLocal());
	}

	public static SessaoTransfArquivosCliente criarSessaoTransfArquivosCliente(
	    GerenciadorDeConexoes gerConexoes, ClienteTransfArquivos cliente, Servico svcDestino, int tipo, long idSessaoLocal) {

		String logMsg = logSrc + "::criarSessaoTransfArquivosCliente(" + idSessaoLocal + ") -> ";
		if (!habilitado) {
			LOGGER.warn(logMsg + "Gerenciador desabilitado!");
			return null;
		}

		// tipo 1: canal de comandos
		LOGGER.info(logMsg + "obtendo conexao transf. arquivos" + " (" + (tipo == 1 ? "cmd" : "dad") + ") com " + svcDestino.toStrLog() + " usando sessao local=" + idSessaoLocal);

		/**
		 * CONECTA no servico DESTINO (provedor) para pegar o canal de servico de
		 * transf. de arquivos...
		 */
		SessaoTransfArquivos sessaoCmdOri = cliente.getSessaoCmd();
		// When the client already has a command session, its remote and local ids go into the new
		// connection; ClienteTransfArquivos.connect clears its session first, so a command channel
		// gets 0 and 0.
		long idSessaoDestino = sessaoCmdOri == null ? 0 : sessaoCmdOri.getConexao().getIdSessaoRemota();
		long idSessaoCmdOrigem = sessaoCmdOri == null ? 0 : sessaoCmdOri.getIdSessaoLocal();

		ConexaoTransfArquivos conexao = gerConexoes.criarConexaoTransfArquivos(svcDestino, tipo, idSessaoLocal, idSessaoDestino, idSessaoCmdOrigem);

		// Nothing is registered on failure, though the id from novoIdSessaoLocal() stays used.
		if (conexao == null) {
			LOGGER.error(logMsg + "erro criando conexao para transf. de " + "arquivos!");
			return null;
		}

		SessaoTransfArquivosCliente sessao = new SessaoTransfArquivosCliente(cliente, idSessaoLocal, conexao);
		// Registered only once the connection exists, so lookups never return a session without
		// one.
		cadastrarSessaoTransfArquivos(sessao);

		return sessao;
	}

	public static SessaoTransfArquivosProvedor criarSessaoTransfArquivosProvedor(ProvedorTransfArquivos provedor, ConexaoTransfArquivos conexao) {

		String logMsg = logSrc + "::criarSessaoTransfArquivosProvedor() -> ";
		if (!habilitado) {
			LOGGER.warn(logMsg + "Gerenciador desabilitado!");
			return null;
		}

		return criarSessaoTransfArquivosProvedor(provedor, conexao, novoIdSessaoLocal());
	}

	public static SessaoTransfArquivosProvedor criarSessaoTransfArquivosProvedor(ProvedorTransfArquivos provedor, ConexaoTransfArquivos conexao, long idSessaoLocal) {

		String logMsg = logSrc + "::criarSessaoTransfArquivosProvedor(" + idSessaoLocal + ") -> ";
		if (!habilitado) {
			LOGGER.warn(logMsg + "Gerenciador desabilitado!");
			return null;
		}

		// Type, remote service and remote id all come from the incoming connection rather than
		// being passed in.
		int tipo = conexao.getTipo();
		Servico svcRemoto = conexao.getServicoRemoto();
		long idSessaoRemota = conexao.getIdSessaoRemota();

		LOGGER.info(logMsg + "recebida conexao transf. arquivos" + " (" + (tipo == 1 ? "cmd" : "dad") + ") de " + svcRemoto.toStrLog() + " com ID sessao local=" + idSessaoLocal
		    + " e ID sessao remota=" + idSessaoRemota);

		SessaoTransfArquivosProvedor sessao = new SessaoTransfArquivosProvedor(provedor, idSessaoLocal, conexao);

		// tipo 1: canal de comandos; tipo 2: canal de dados
		if (tipo == 1) {
			// If the provider refuses the session, null is returned before registration, so the
			// session is never findable.
			if (!provedor.definirSessaoComandos(sessao)) {
				LOGGER.error(logMsg + "Erro definindo sessao de comandos no " + "provedor!");
				return null;
			}
		}
		else if (tipo == 2) {
			// Same rule for data channels; a type other than 1 or 2 skips both checks and is still
			// registered.
			if (!provedor.definirSessaoDados(sessao)) {
				LOGGER.error(logMsg + "Erro definindo sessao de dados no " + "provedor!");
				return null;
			}
		}

		cadastrarSessaoTransfArquivos(sessao);

		return sessao;
	}

	public static void finalizarSessaoTransfArquivos(SessaoTransfArquivos sessao, int timeout) {

		String logMsg = logSrc + "::finalizarSessaoTransfArquivos() -> ";
		if (!habilitado) {
			LOGGER.warn(logMsg + "Gerenciador desabilitado!");
			return;
		}

		if (sessao == null) {
			LOGGER.error(logMsg + "Sessao nula!");
			return;
		}

		try {
			// Close errors are swallowed so the unregister below always runs.
			sessao.getConexao().getConector().fechaConexao(timeout);
		}
		catch (Exception e) {}

		descadastrarSessaoTransfArquivos(sessao);
	}

	public static void habilitar() {
		habilitado = true;
	}

	public static void desabilitar() {

		// habilitado stays true while sessions close, so client finalize calls that reach
		// finalizarSessaoTransfArquivos are not turned away as disabled.
		if (habilitado) {
			finalizarSessoes();
			habilitado = false;
		}
	}

	private static void finalizarSessoes() {
		synchronized (lockCaches) {
			Set sessoes = cacheSessaoPorIdLocal.keySet();
			// itera sobre uma copia das chaves, pois o mapa e' alterado durante o laco
			for (Iterator it = new ArrayList(sessoes).iterator(); it.hasNext();) {
				String chave = (String) it.next();
				// Removing first means a nested unregister triggered by finalizar() finds no local
				// entry left to remove.
				SessaoTransfArquivos sessao = (SessaoTransfArquivos) cacheSessaoPorIdLocal.remove(chave);
				if (sessao != null) {
					try {
						sessao.getConexao().getConector().fechaConexao();
						// A client's finalizar() reaches invalidarSessaoCmd and then
						// finalizarSessaoTransfArquivos, which takes lockCaches again on this same
						// thread; Java monitors are reentrant, so this does not block.
						if (sessao instanceof SessaoTransfArquivosCliente) {
							((SessaoTransfArquivosCliente) sessao).getCliente().finalizar();
						}
						if (sessao instanceof SessaoTransfArquivosProvedor) {
							((SessaoTransfArquivosProvedor) sessao).getProvedor().finalizar();
						}
					}
					catch (Exception e) {}
				}
			}
			// Clearing also drops remote-map entries whose keys no longer match their session.
			cacheSessaoPorIdLocal.clear();
			cacheSessaoPorIdRemoto.clear();
		}
	}
}

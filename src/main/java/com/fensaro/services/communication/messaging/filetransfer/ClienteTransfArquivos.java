package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.messaging.GerenciadorDeConexoes;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoCaminhoInvalido;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoComandoNegadoProvedor;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoErroAcessoArquivo;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoErroConexao;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoRespostaProvedorInvalida;
import com.fensaro.services.communication.messaging.filetransfer.ftp.InfoArq;
import com.fensaro.services.communication.util.ClassUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClienteTransfArquivos implements ConstantesTransfArquivos {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClienteTransfArquivos.class);
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ClienteTransfArquivos.class);

	/**
	 * Indica se o sistema operacional local e' CaseSensitive ou nao.
	 */
	protected boolean caseSensitiveOS = true;

	/**
	 * Indica se finalizar() ja' foi executado...
	 */
	protected boolean finalizado = false;

	/**
	 * Diretorio para leitura e escrita de arquivos...
	 */
	protected String dirRaiz;

	/**
	 * Servico do provedor remoto
	 */
	protected Servico svcRemoto;

	/**
	 * Gerenciador de conexoes...
	 */
	protected GerenciadorDeConexoes gerConexoes;

	/**
	 * Sessao de troca de comandos...
	 */
	protected SessaoTransfArquivos sessaoCmd;

	/**
	 * Fluxo de canal de comandos para enviar comandos para o outro lado da
	 * conexao de transf. de arquivos...
	 */
	protected BufferedWriter saidaCmd;

	/**
	 * Fluxo de leitura do canal de comandos para ler respostas para comandos
	 * enviados...
	 */
	protected BufferedReader entradaCmd;

	/**
	 * Indica se eh permitido acessar diretorios externos por referencias
	 * absolutas...
	 */
	protected boolean aceitarRefAbsDirBase = false;

	/**
	 * Metodo implementado pela subclasse para toda a implementacao do upload de
	 * arquivos ao provedor remoto correspondente deste cliente.
	 * 
	 * @param origem Caminho do arquivo no sistema de arquivos onde este
	 *           cliente se encontra que deve ser transferido/enviado ao
	 *           provedor correspondente a este cliente...
	 * @param destino Caminho do arquivo de destino a ser criado.
	 * @param monitor Monitor opcional para informar estatÃ­sticas de
	 *           transferencia durante o processo ou seja interromper a
	 *           transferencia (caso o metodo monitorar seja implementado para
	 *           isso).
	 * @throws ExcecaoCaminhoInvalido
	 * @throws ExcecaoErroAcessoArquivo
	 * @throws ExcecaoErroConexao
	 * @throws ExcecaoRespostaProvedorInvalida
	 * @throws ExcecaoComandoNegadoProvedor
	 */
	protected abstract void implUpload(String origem, String destino, MonitorTransfArquivos monitor) throws ExcecaoCaminhoInvalido, ExcecaoErroAcessoArquivo, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida,
	    ExcecaoComandoNegadoProvedor;

	/**
	 * Metodo implementado pela subclasse para toda a implementacao do download
	 * de um arquivo do provedor remoto correspondente a este cliente.
	 * 
	 * @param origem Caminho do arquivo a ser solicitado ao
	 *           provedor/Caminho parcial do arquivo residente no servidor que
	 *           deve ser transferido
	 * @param destino Caminho local do arquivo de destino a ser criado.
	 * @param monitor Monitor opcional para informar estatÃ­sticas de
	 *           transferencia durante o processo ou seja interromper a
	 *           transferencia (caso o metodo monitorar seja implementado para
	 *           isso).
	 * @throws ExcecaoErroConexao
	 * @throws ExcecaoCaminhoInvalido
	 * @throws ExcecaoErroAcessoArquivo
	 * @throws ExcecaoRespostaProvedorInvalida
	 * @throws ExcecaoComandoNegadoProvedor
	 */
	protected abstract void implDownload(String origem, String destino, MonitorTransfArquivos monitor) throws ExcecaoCaminhoInvalido, ExcecaoErroAcessoArquivo, ExcecaoComandoNegadoProvedor, ExcecaoErroConexao,
	    ExcecaoRespostaProvedorInvalida;

	/**
	 * Metodo implementado pela subclasse para retornar nomes de arquivos a
	 * partir de um diretorio especificado no provedor remoto correspondente a
	 * este cliente. Informar null equivale a informar o diretorio atual (ponto
	 * - '.').
	 */
	protected abstract String[] implListNames(String diretorio) throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	/**
	 * Metodo implementado pela subclasse para retornar listagem contendo
	 * informacoes de arquivos a partir de um diretorio especificado no provedor
	 * remoto correspondente a este cliente. Informar null equivale a informar o
	 * diretorio atual (ponto - '.').
	 */
	protected abstract InfoArq[] implList(String caminho) throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	/**
	 * Metodo implementado pela subclasse para deletar o arquivo remoto
	 * especificado do provedor remoto correspondente a este cliente.
	 */
	protected abstract void implDelete(String arqRemoto) throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	/**
	 * Metodo implementado pela subclasse para apagar o diretorio remoto
	 * especificado no provedor remoto correspondente a este cliente.
	 */
	protected abstract void implRmdir(String dirRemoto) throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	/**
	 * Metodo implementado pela subclasse para renomear um arquivo/diretorio
	 * remoto no provedor correspondente a este cliente.
	 * 
	 * @param antigo Nome original/atual do arquivo/diretorio...
	 * @param novo Novo nome para o arquivo/diretorio...
	 */
	protected abstract void implRename(String antigo, String novo) throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	/**
	 * Metodo implementado pela subclasse para abortar a transferencia remota no
	 * provedor remoto correspondente a este cliente.
	 */
	protected abstract void implAbort() throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	/**
	 * Metodo implementado pela subclasse para obter o diretorio de trabalho
	 * atual no provedor remoto correspondente a este cliente.
	 */
	protected abstract String implGetWorkingDir() throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	/**
	 * Metodo implementado pela subclasse para criar diretorio no provedor
	 * remoto correspondente a este cliente.
	 */
	protected abstract void implMkdir(String diretorio) throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	/**
	 * Metodo implementado pela subclasse para obter o tamanho de um arquivo no
	 * provedor remoto correspondente a este cliente.
	 */
	protected abstract long implSize(String arqAnalise) throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	/**
	 * Metodo implementado pela subclasse para altera o diretório atual de
	 * trabalho no provedor remoto correspondente a este cliente.
	 */
	protected abstract void implCd(String diretorio) throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	/**
	 * Metodo implementado pela subclasse para altera o diretório atual de
	 * trabalho para o diretorio superior no provedor remoto correspondente a
	 * este cliente.
	 */
	protected abstract void implCdup() throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida;

	/**
	 * @param dirBase diretorio inicial para ao transferir/carregar arquivos
	 *           desde e para este dispositivo...
	 */
	public ClienteTransfArquivos(String dirBase, GerenciadorDeConexoes gerConexoes, boolean aceitarRefAbsDirBase) throws ExcecaoCaminhoInvalido {

		String logMsg = logSrc + "::ClienteTransfArquivos() -> ";

		this.gerConexoes = gerConexoes;

		// A null base directory means the process working directory. It is resolved to an absolute
		// canonical path just below.
		if (dirBase == null) {
			dirBase = ".";
		}

		File fDir = null;
		try {
			// Canonicalizing resolves "." and ".." segments and symbolic links, so dirRaiz is
			// always an absolute path once the constructor returns.
			fDir = new File(dirBase).getCanonicalFile();
			dirRaiz = fDir.getCanonicalPath();
		}
		catch (Exception e) {}

		// If resolving the canonical path threw, dirRaiz and fDir are both still null. The null
		// check must come first so fDir is never dereferenced. A missing directory is created
		// here, parents included, and the constructor fails only if that creation also fails.
		if (dirRaiz == null || !(fDir.exists() || (fDir.mkdirs()))) {
			String strMsg = "Diretorio base invalido: '" + dirBase + "'!";
			LOGGER.error(logMsg + strMsg);
			throw new ExcecaoCaminhoInvalido(strMsg);
		}
		else {
			LOGGER.info(logMsg + "diretorio base = '" + this.dirRaiz + "'");
			// This is set only after the base directory is validated. A failing constructor throws
			// before this point.
			this.aceitarRefAbsDirBase = aceitarRefAbsDirBase;
			LOGGER.info(logMsg + "aceitar ref. abs. dir. base = " + aceitarRefAbsDirBase);
		}

		// This is false only when os.name contains "WINDOWS", ignoring case. A missing property
		// reads as "", which counts as case sensitive.
		caseSensitiveOS = System.getProperty("os.name", "").toUpperCase(java.util.Locale.ENGLISH).indexOf("WINDOWS") < 0;
	}

	/**
	 * @param svcRemoto Servico do provedor remoto.
	 */
	public synchronized void connect(Servico svcRemoto) throws ExcecaoErroConexao {

		String logMsg = logSrc + "::connect() -> ";

		if (svcRemoto == null) {
			String strMsg = "Servico nulo!";
			LOGGER.error(logMsg + strMsg);
			throw new ExcecaoErroConexao(strMsg);
		}

		LOGGER.info(logMsg + "servico = " + svcRemoto.toStrLog());

		try {
			// This replaces the service with the one returned by getServicoUnico. If the host
			// cannot be resolved, the service passed in is kept unchanged.
			svcRemoto = gerConexoes.getNetUtil().getServicoUnico(svcRemoto);
		}
		catch (ExcecaoImpossivelEncontrarHost e) {} // deixa como esta...

		this.svcRemoto = svcRemoto;

		// The previous command session is closed before the new one is created. Because this sets
		// sessaoCmd to null, the session manager then sees no current session and sends 0 as the
		// remote and origin command ids for the new command channel.
		if (sessaoCmd != null) {
			invalidarSessaoCmd();
		}

		// tipo 1: canal de comandos
		sessaoCmd = GerenciadorSessoesTransfArquivos.criarSessaoTransfArquivosCliente(gerConexoes, this, svcRemoto, 1);

		// This is null when the session manager is disabled or the connection could not be
		// created. In that case svcRemoto is already updated, but no command session exists.
		if (sessaoCmd == null) {
			throw new ExcecaoErroConexao("Erro abrindo sessao de comandos com " + svcRemoto.toStrLog() + "!");
		}

		Conector conexao = sessaoCmd.getConexao().getConector();

		try {
			// These readers and writers use the platform default charset, because none is given.
			OutputStreamWriter osw = new OutputStreamWriter(conexao.getFluxoSaida());
			saidaCmd = new BufferedWriter(osw);
			InputStreamReader isr = new InputStreamReader(conexao.getFluxoEntrada());
			entradaCmd = new BufferedReader(isr);
		}
		catch (ExcecaoConexaoNaoEstabelecida e) {
			invalidarSessaoCmd();
			throw new ExcecaoErroConexao("Conexao nao estabelecida!");
		}
	}

	public synchronized void disconnect() {

		String logMsg = logSrc + "::disconnect() -> ";

		// Disconnecting without a command session does nothing, so calling it twice is harmless.
		if (sessaoCmd == null)
			return;

		LOGGER.info(logMsg + "servico = " + svcRemoto.toStrLog());

		invalidarSessaoCmd();
	}

	protected SessaoTransfArquivos getSessaoCmd() {
		return sessaoCmd;
	}

	/**
	 * Close failures on either stream are ignored, so the session is always ended and removed from
	 * the manager. This is not synchronized, and afirmarConexao calls it from both synchronized
	 * and unsynchronized methods.
	 */
	protected void invalidarSessaoCmd() {

		String logMsg = logSrc + "::invalidarSessaoCmd()";

		if (sessaoCmd != null) {

			LOGGER.info(logMsg);

			try {

				if (entradaCmd != null)
					entradaCmd.close();
			}
			catch (Exception e) {}

			try {

				if (saidaCmd != null)
					saidaCmd.close();
			}
			catch (Exception e) {}

			// The session is closed with timeout 0 and dropped from the manager maps. Setting the
			// field to null afterwards makes later operations fail with "Nao conectado!".
			GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos(sessaoCmd, 0);
			sessaoCmd = null;
		}
	}

	/**
	 * This runs only once per instance; later calls only log. It is also reached from the session
	 * manager when the manager is disabled.
	 */
	public void finalizar() {

		String logMsg = logSrc + "::finalizar() -> ";

		if (finalizado) {
			LOGGER.info(logMsg + "ja' finalizado...");
			return;
		}

		LOGGER.info(logMsg);

		invalidarSessaoCmd();

		finalizado = true;
	}

	/*** OPERACOES POSSIVEIS PARA OS SUBTIPOS DE CLIENTE ***/

	/**
	 * @param origem Caminho do arquivo no sistema de arquivos onde este
	 *           cliente se encontra que deve ser transferido/enviado ao
	 *           provedor correspondente a este cliente...
	 * @param destino Caminho do arquivo de destino a ser criado.
	 * @param monitor Monitor opcional para informar estatÃ­sticas de
	 *           transferencia durante o processo ou seja interromper a
	 *           transferencia (caso o metodo monitorar seja implementado para
	 *           isso).
	 */
	public synchronized void upload(String origem, String destino, MonitorTransfArquivos monitor) throws ExcecaoErroConexao, ExcecaoCaminhoInvalido, ExcecaoErroAcessoArquivo,
	    ExcecaoRespostaProvedorInvalida, ExcecaoComandoNegadoProvedor {

		String logMsg = logSrc + "::upload() -> ";

		LOGGER.info(logMsg + "origem = '" + origem + "'  destino = " + destino);
		// Every remote operation first checks the command session. It throws ExcecaoErroConexao
		// before the subclass implementation runs.
		afirmarConexao();
		implUpload(origem, destino, monitor);
	}

	/**
	 * @param origem Caminho do arquivo a ser solicitado ao
	 *           provedor/Caminho parcial do arquivo residente no servidor que
	 *           deve ser transferido
	 * @param destino Caminho local do arquivo de destino a ser criado.
	 * @param monitor Monitor opcional para informar estatÃ­sticas de
	 *           transferencia durante o processo ou seja interromper a
	 *           transferencia (caso o metodo monitorar seja implementado para
	 *           isso).
	 */
	public synchronized void download(String origem, String destino, MonitorTransfArquivos monitor) throws ExcecaoErroConexao, ExcecaoCaminhoInvalido, ExcecaoErroAcessoArquivo,
	    ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida {

		String logMsg = logSrc + "::download() -> ";

		LOGGER.info(logMsg + "origem = '" + origem + "'  destino = " + destino);
		afirmarConexao();
		implDownload(origem, destino, monitor);
	}

	/**
	 * retorna nomes de arquivos. Informar null equivale a informar o diretorio
	 * atual (ponto - '.').
	 */
	public synchronized String[] listNames(String diretorio) throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida {

		String logMsg = logSrc + "::listNames() -> ";

		LOGGER.info(logMsg + "caminho = '" + diretorio + "'");
		afirmarConexao();
		return implListNames(diretorio);
	}

	/**
	 * retorna listagem contendo informacoes de arquivos. Informar null equivale
	 * a informar o diretorio atual (ponto - '.').
	 */
	public synchronized InfoArq[] list(String caminho) throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida {

		String logMsg = logSrc + "::list() -> ";

		LOGGER.info(logMsg + "caminho = '" + caminho + "'");
		afirmarConexao();
		return implList(caminho);
	}

	/**
	 * deleta o arquivo remoto especificado.
	 */
	public synchronized void delete(String arqRemoto) throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida {

		String logMsg = logSrc + "::delete() -> ";

		LOGGER.info(logMsg + "arquivo = '" + arqRemoto + "'");
		afirmarConexao();
		implDelete(arqRemoto);
	}

	/**
	 * @return true se a conexao ainda esta estabelecida, false se abortada...
	 */
	public boolean isConnected() {

		try {
			afirmarConexao();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * apaga o diretorio remoto especificado.
	 */
	public synchronized void rmdir(String dirRemoto) throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida {

		String logMsg = logSrc + "::rmdir() -> ";

		LOGGER.info(logMsg + "caminho = '" + dirRemoto + "'");

		afirmarConexao();
		implRmdir(dirRemoto);
	}

	/**
	 * @param antigo Caminho original/atual...
	 * @param novo Novo caminho para substituir o anterior...
	 */
	public synchronized void rename(String antigo, String novo) throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida {

		String logMsg = logSrc + "::rename() -> ";

		LOGGER.info(logMsg + "antigo='" + antigo + "  novo='" + novo + "'");
		afirmarConexao();
		implRename(antigo, novo);
	}

	/**
	 * Aborta operacao remota (upload ou download) em andamento.
	 */
	public void abort() throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida {

		afirmarConexao();
		implAbort();
	}

	/**
	 * @return Diretorio de trabalho atual no provedor...
	 */
	public synchronized String getWorkingDir() throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida {

		String logMsg = logSrc + "::getWorkingDir() -> ";

		LOGGER.debug(logMsg + "entrei...");
		afirmarConexao();
		String ret = implGetWorkingDir();
		LOGGER.info(logMsg + "diretorio atual = '" + ret + "'");

		return ret;
	}

	/**
	 * cria um diretorio.
	 */
	public synchronized void mkdir(String diretorio) throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida {

		String logMsg = logSrc + "::mkdir() -> ";

		LOGGER.info(logMsg + "caminho = '" + diretorio + "'");
		afirmarConexao();
		implMkdir(diretorio);
	}

	/**
	 * tamanho de um arquivo
	 * @param arquivo nome do arquivo
	 */
	public synchronized long size(String arquivo) throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida {

		String logMsg = logSrc + "::size() -> ";

		LOGGER.debug(logMsg + "entrei...");
		afirmarConexao();
		long ret = implSize(arquivo);
		LOGGER.info(logMsg + "size = " + ret);

		return ret;
	}

	/**
	 * Dir superior
	 */
	public synchronized void cdup() throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida {

		String logMsg = logSrc + "::cdup() -> ";

		LOGGER.info(logMsg);
		afirmarConexao();
		implCdup();
	}

	/**
	 * @param diretorio O nome do diretorio
	 */
	public synchronized void cd(String diretorio) throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida {

		String logMsg = logSrc + "::cd() -> ";

		LOGGER.info(logMsg + "dir = '" + diretorio + "'");
		afirmarConexao();
		implCd(diretorio);
	}

	/**
	 * Verifica se a conexao de comandos esta' ativa e gera excecao
	 * correspondente se nao estiver...
	 */
	private void afirmarConexao() throws ExcecaoErroConexao {

		String logMsg = logSrc + "::afirmarConexao() -> ";

		if (sessaoCmd == null) {
			String strMsg = "Nao conectado!";
			LOGGER.info(logMsg + strMsg);
			throw new ExcecaoErroConexao(strMsg);
		}
		else if (!sessaoCmd.getConexao().getConector().estabelecida()) {
			String strMsg = "Desconectado!";
			LOGGER.info(logMsg + strMsg);
			invalidarSessaoCmd();
			throw new ExcecaoErroConexao(strMsg);
		}
	}
}

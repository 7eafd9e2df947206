package com.fensaro.services.communication.messaging.filetransfer.ftp;

import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.messaging.GerenciadorDeConexoes;
import com.fensaro.services.communication.messaging.filetransfer.ClienteTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.GerenciadorSessoesTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.MonitorTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.SessaoTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoCaminhoInvalido;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoComandoNegadoProvedor;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoErroAcessoArquivo;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoErroConexao;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoRespostaProvedorInvalida;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cliente do protocolo de comandos servido por <code>ProvedorTransfArquivosFTP</code>.
 * <p>
 * Cada comando segue, em uma linha, pela sessao de comandos e recebe uma resposta
 * "codigo texto"; cada transferencia (RETR, STOR, LIST, NLST) usa uma sessao de dados propria,
 * aberta antes do comando e fechada ao fim dos dados.
 */
public final class ClienteTransfArquivosFTP extends ClienteTransfArquivos implements ConstantesFTP
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ClienteTransfArquivosFTP.class);
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ClienteTransfArquivosFTP.class);

	/** Timeout (ms) para o fechamento de uma sessao de dados. */
	private static final int TO_FECHAMENTO_DADOS = 5000;

	/**
	 * @param dirBase Diretorio local de onde saem e para onde vem os arquivos.
	 * @param gerConexoes Gerenciador de conexoes do controlador de mensagens.
	 * @param aceitarRefAbsDirBase Se caminhos locais absolutos dentro do diretorio base sao aceitos.
	 */
	public ClienteTransfArquivosFTP(String dirBase, GerenciadorDeConexoes gerConexoes, boolean aceitarRefAbsDirBase)
		throws ExcecaoCaminhoInvalido
	{
		super(dirBase, gerConexoes, aceitarRefAbsDirBase);
	}


	/*** COMANDOS E RESPOSTAS ***/

	/**
	 * Envia o comando e le a resposta, que deve ter um dos codigos esperados.
	 *
	 * @return A linha da resposta.
	 * @throws ExcecaoComandoNegadoProvedor Se o provedor recusou o comando (codigo 4xx ou 5xx);
	 *         o detalhe e' a resposta do provedor.
	 */
	private String executar(String comando, int[] esperados)
		throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		enviarComando(comando);
		return lerResposta(esperados);
	}

	private void enviarComando(String comando) throws ExcecaoErroConexao
	{
		LOGGER.info(logSrc + "::enviarComando() -> " + comando);
		try
		{
			saidaCmd.write(comando + "\r\n");
			saidaCmd.flush();
		}
		catch (IOException e)
		{
			invalidarSessaoCmd();
			throw new ExcecaoErroConexao("Erro enviando comando!\nDesconectado!");
		}
	}

	/**
	 * Le uma resposta, de uma ou mais linhas ("ccc-..." ate' "ccc ..."), e confere o seu codigo.
	 */
	private String lerResposta(int[] esperados)
		throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		String linha;
		try
		{
			linha = entradaCmd.readLine();
			if (linha != null && linha.length() > 3 && linha.charAt(3) == '-')
			{
				String fim = linha.substring(0, 3) + " ";
				String prox;
				do
				{
					prox = entradaCmd.readLine();
				}
				while (prox != null && !prox.startsWith(fim));
			}
		}
		catch (IOException e)
		{
			linha = null;
		}

		if (linha == null)
		{
			invalidarSessaoCmd();
			throw new ExcecaoErroConexao("Desconectado!");
		}

		LOGGER.info(logSrc + "::lerResposta() -> " + linha);

		int codigo;
		try
		{
			codigo = Integer.parseInt(linha.substring(0, 3));
		}
		catch (Exception e)
		{
			throw new ExcecaoRespostaProvedorInvalida("Resposta invalida do provedor: '" + linha + "'");
		}

		for (int i = 0; i < esperados.length; i++)
		{
			if (codigo == esperados[i]) return linha;
		}

		if (codigo >= 400)
			throw new ExcecaoComandoNegadoProvedor(linha);

		throw new ExcecaoRespostaProvedorInvalida("Resposta inesperada do provedor: '" + linha + "'");
	}


	/*** TRANSFERENCIAS ***/

	/**
	 * Abre a sessao de dados e envia o comando de transferencia, que deve ter a resposta 150.
	 * <p>
	 * A sessao de dados e' aberta antes do comando: assim o provedor ja' a tem ao responder 150 e
	 * so' escreve nela depois que a resposta do pedido de conexao foi enviada. O provedor fecha a
	 * sessao de dados ao fim de cada comando de transferencia, com sucesso ou nao.
	 */
	private SessaoTransfArquivos iniciarTransferencia(String comando)
		throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		SessaoTransfArquivos sessaoDad = GerenciadorSessoesTransfArquivos.criarSessaoTransfArquivosCliente(gerConexoes,
				this, svcRemoto, 2);
		if (sessaoDad == null)
			throw new ExcecaoErroConexao("Erro abrindo sessao de dados!");

		try
		{
			executar(comando, new int[] { 150 });
		}
		catch (ExcecaoComandoNegadoProvedor e)
		{
			GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos(sessaoDad, 0);
			throw e;
		}
		catch (ExcecaoRespostaProvedorInvalida e)
		{
			GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos(sessaoDad, 0);
			throw e;
		}
		return sessaoDad;
	}

	/**
	 * Fecha a sessao de dados e le a resposta final da transferencia.
	 */
	private void concluirTransferencia(SessaoTransfArquivos sessaoDad)
		throws ExcecaoErroConexao, ExcecaoComandoNegadoProvedor, ExcecaoRespostaProvedorInvalida
	{
		GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos(sessaoDad, TO_FECHAMENTO_DADOS);
		lerResposta(new int[] { 226 });
	}

	/**
	 * Copia os dados, informando o andamento ao monitor quando o tamanho total e' conhecido.
	 */
	private void copiar(InputStream entrada, OutputStream saida, String nomeArq, long total, MonitorTransfArquivos monitor)
		throws IOException
	{
		long idSessao = sessaoCmd.getIdSessaoLocal();
		long transf = 0;
		int ultPercent = 0;

		if (monitor != null && total >= 0)
			monitor.statusTransfArquivo(idSessao, nomeArq, total, 0);

		byte[] buffer = new byte[8 * 1024];
		for (int n; (n = entrada.read(buffer)) >= 0; )
		{
			saida.write(buffer, 0, n);
			transf += n;
			if (monitor != null && total > 0)
			{
				int percent = (int) ((transf * 100) / total);
				if (percent != ultPercent)
				{
					monitor.statusTransfArquivo(idSessao, nomeArq, total, transf);
					ultPercent = percent;
				}
			}
		}
		saida.flush();
	}

	/**
	 * Resolve um caminho local dentro do diretorio base do cliente.
	 */
	private File arquivoLocal(String caminho) throws ExcecaoCaminhoInvalido
	{
		String cam = FileUtil.obterCaminhoCanonicoVirtual(caminho, dirRaiz, "", caseSensitiveOS, aceitarRefAbsDirBase);
		if (cam == null)
			throw new ExcecaoCaminhoInvalido("Caminho invalido: '" + caminho + "'!");
		return new File(cam);
	}

	/**
	 * Le as linhas enviadas pela sessao de dados ate' o seu fim.
	 */
	private static String[] lerLinhas(SessaoTransfArquivos sessaoDad) throws IOException, ExcecaoConexaoNaoEstabelecida
	{
		BufferedReader entrada = new BufferedReader(new InputStreamReader(sessaoDad.getConexao().getConector().getFluxoEntrada()));
		List linhas = new ArrayList();
		for (String linha; (linha = entrada.readLine()) != null; )
		{
			if (linha.length() > 0) linhas.add(linha);
		}
		return (String[]) linhas.toArray(new String[linhas.size()]);
	}

	/**
	 * Le a listagem (LIST ou NLST) do caminho remoto.
	 */
	private String[] listar(String comando, String caminho)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		SessaoTransfArquivos sessaoDad = iniciarTransferencia(caminho == null ? comando : comando + " " + caminho);

		String[] linhas;
		try
		{
			linhas = lerLinhas(sessaoDad);
		}
		catch (Exception e)
		{
			GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos(sessaoDad, 0);
			throw new ExcecaoErroConexao("Erro recebendo a listagem!");
		}
		concluirTransferencia(sessaoDad);
		return linhas;
	}

	protected void implUpload(String origem, String destino, MonitorTransfArquivos monitor)
		throws ExcecaoCaminhoInvalido, ExcecaoErroAcessoArquivo, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida,
			   ExcecaoComandoNegadoProvedor
	{
		File arq = arquivoLocal(origem);
		InputStream entrada;
		try
		{
			entrada = new FileInputStream(arq);
		}
		catch (IOException e)
		{
			throw new ExcecaoErroAcessoArquivo("Erro abrindo arquivo '" + origem + "'!");
		}

		try
		{
			// o destino e' o diretorio remoto (o atual, se nao informado)
			String remoto = (destino == null ? "" : destino + "/") + arq.getName();

			SessaoTransfArquivos sessaoDad = iniciarTransferencia("STOR " + remoto);

			try
			{
				copiar(entrada, sessaoDad.getConexao().getConector().getFluxoSaida(), arq.getName(), arq.length(), monitor);
			}
			catch (Exception e)
			{
				if (monitor != null) monitor.erroOcorridoTransfArquivo(sessaoCmd.getIdSessaoLocal(), arq.getName());
				GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos(sessaoDad, 0);
				throw new ExcecaoErroConexao("Erro enviando dados!");
			}
			concluirTransferencia(sessaoDad);
		}
		finally
		{
			try { entrada.close(); } catch (IOException e) {}
		}
	}

	protected void implDownload(String origem, String destino, MonitorTransfArquivos monitor)
		throws ExcecaoCaminhoInvalido, ExcecaoErroAcessoArquivo, ExcecaoComandoNegadoProvedor, ExcecaoErroConexao,
			   ExcecaoRespostaProvedorInvalida
	{
		// o destino e' o diretorio local (o diretorio base, se nao informado)
		File dir = arquivoLocal(destino == null ? "" : destino);
		if (!dir.isDirectory())
			throw new ExcecaoCaminhoInvalido("Diretorio local invalido: '" + destino + "'!");
		String nome = new File(origem.replace('\\', '/')).getName();
		File arq = new File(dir, nome);

		long total = -1;
		if (monitor != null)
		{
			try
			{
				total = implSize(origem);
			}
			catch (ExcecaoComandoNegadoProvedor e)
			{
				// sem tamanho, o andamento nao e' informado; o RETR diz o motivo
			}
		}

		SessaoTransfArquivos sessaoDad = iniciarTransferencia("RETR " + origem);

		OutputStream saida = null;
		try
		{
			saida = new FileOutputStream(arq);
			copiar(sessaoDad.getConexao().getConector().getFluxoEntrada(), saida, nome, total, monitor);
		}
		catch (Exception e)
		{
			if (monitor != null) monitor.erroOcorridoTransfArquivo(sessaoCmd.getIdSessaoLocal(), nome);
			GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos(sessaoDad, 0);
			if (saida == null)
				throw new ExcecaoErroAcessoArquivo("Erro criando arquivo '" + arq.getPath() + "'!");
			throw new ExcecaoErroConexao("Erro recebendo dados!");
		}
		finally
		{
			try { if (saida != null) saida.close(); } catch (IOException e) {}
		}
		concluirTransferencia(sessaoDad);
	}

	protected String[] implListNames(String diretorio)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		return listar("NLST", diretorio);
	}

	protected InfoArq[] implList(String caminho)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		String[] linhas = listar("LIST", caminho);
		InfoArq[] infos = new InfoArq[linhas.length];
		for (int i = 0; i < linhas.length; i++)
		{
			infos[i] = lerLinhaList(linhas[i]);
		}
		return infos;
	}

	/**
	 * Le uma linha no formato do LIST do provedor, como em
	 * "-rw-------   1 owner group         1024 Jan  5 12:34 a.txt" (data em UTC, com o ano no
	 * lugar da hora para datas a mais de seis meses).
	 */
	static InfoArq lerLinhaList(String linha) throws ExcecaoRespostaProvedorInvalida
	{
		String[] campos = linha.trim().split("\\s+", 9);
		if (campos.length < 9)
			throw new ExcecaoRespostaProvedorInvalida("Linha de listagem invalida: '" + linha + "'");

		InfoArq info = new InfoArq();
		char tipo = campos[0].charAt(0);
		info.setTipo(tipo == 'd' ? InfoArq.TIPO_DIRETORIO : (tipo == 'l' ? InfoArq.TIPO_LINK : InfoArq.TIPO_ARQUIVO));
		info.setNome(campos[8]);
		try
		{
			info.setTamanho(Long.parseLong(campos[4]));

			SimpleDateFormat formato = new SimpleDateFormat("MMM d yyyy HH:mm", Locale.ENGLISH);
			formato.setTimeZone(TimeZone.getTimeZone("UTC"));
			boolean comAno = campos[7].indexOf(':') < 0;
			if (comAno)
			{
				info.setData(formato.parse(campos[5] + " " + campos[6] + " " + campos[7] + " 00:00"));
			}
			else
			{
				// sem o ano, e' a data mais proxima de agora (a no maximo seis meses)
				Calendar agora = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				int ano = agora.get(Calendar.YEAR);
				Date data = formato.parse(campos[5] + " " + campos[6] + " " + ano + " " + campos[7]);
				if (data.getTime() - agora.getTimeInMillis() > 1000L * 60 * 60 * 24 * 183)
					data = formato.parse(campos[5] + " " + campos[6] + " " + (ano - 1) + " " + campos[7]);
				info.setData(data);
			}
		}
		catch (Exception e)
		{
			throw new ExcecaoRespostaProvedorInvalida("Linha de listagem invalida: '" + linha + "'");
		}
		return info;
	}


	/*** COMANDOS SIMPLES ***/

	protected void implDelete(String arqRemoto)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		executar("DELE " + arqRemoto, new int[] { 250 });
	}

	protected void implRmdir(String dirRemoto)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		executar("RMD " + dirRemoto, new int[] { 250 });
	}

	protected void implRename(String antigo, String novo)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		executar("RNFR " + antigo, new int[] { 350 });
		executar("RNTO " + novo, new int[] { 250 });
	}

	protected void implAbort()
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		executar("ABOR", new int[] { 226 });
	}

	protected String implGetWorkingDir()
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		// resposta: 257 "/dir" is current directory.
		String resp = executar("PWD", new int[] { 257 });
		int ini = resp.indexOf('"');
		int fim = resp.lastIndexOf('"');
		if (ini < 0 || fim <= ini)
			throw new ExcecaoRespostaProvedorInvalida("Resposta invalida do provedor: '" + resp + "'");
		return resp.substring(ini + 1, fim);
	}

	protected void implMkdir(String diretorio)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		executar("MKD " + diretorio, new int[] { 257 });
	}

	protected long implSize(String arqAnalise)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		String resp = executar("SIZE " + arqAnalise, new int[] { 213 });
		try
		{
			return Long.parseLong(resp.substring(4).trim());
		}
		catch (Exception e)
		{
			throw new ExcecaoRespostaProvedorInvalida("Resposta invalida do provedor: '" + resp + "'");
		}
	}

	protected void implCd(String diretorio)
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		executar(diretorio == null ? "CWD" : "CWD " + diretorio, new int[] { 250 });
	}

	protected void implCdup()
		throws ExcecaoComandoNegadoProvedor, ExcecaoErroConexao, ExcecaoRespostaProvedorInvalida
	{
		executar("CDUP", new int[] { 250 });
	}
}

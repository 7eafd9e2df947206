package com.fensaro.services.communication;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Um programa de console do projeto em outra JVM, com o classpath dos testes precedido da sua
 * pasta de trabalho (onde pode estar o seu MessagingConstants.properties): recebe linhas
 * digitadas e acumula tudo o que imprime.
 */
public class ProcessoTestador
{
	private final Process processo;
	private final StringBuffer saida = new StringBuffer();

	public ProcessoTestador(File dir, String classe, String... argsJvm) throws IOException
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(dir.getPath() + File.pathSeparator + System.getProperty("java.class.path"));
		cmd.addAll(Arrays.asList(argsJvm));
		cmd.add(classe);
		processo = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		Thread leitor = new Thread() {
			public void run() {
				byte[] buf = new byte[4096];
				InputStream in = processo.getInputStream();
				try {
					for (int n; (n = in.read(buf)) > 0; ) saida.append(new String(buf, 0, n));
				} catch (IOException e) {
				}
			}
		};
		leitor.setDaemon(true);
		leitor.start();
	}

	public void digita(String... linhas) throws IOException
	{
		OutputStream out = processo.getOutputStream();
		for (String linha : linhas) out.write((linha + "\n").getBytes());
		out.flush();
	}

	/** Espera ate' que a saida tenha o texto 'vezes' vezes, e devolve a saida. */
	public String espera(String texto, int vezes, long timeoutMs) throws InterruptedException
	{
		long fim = System.currentTimeMillis() + timeoutMs;
		while (ocorrencias(texto) < vezes) {
			if (System.currentTimeMillis() > fim) {
				processo.destroyForcibly();
				fail("esperava " + vezes + "x '" + texto + "'; saida:\n" + saida);
			}
			Thread.sleep(50);
		}
		return saida.toString();
	}

	public String espera(String texto) throws InterruptedException
	{
		return espera(texto, 1, 60000);
	}

	public int ocorrencias(String texto)
	{
		String s = saida.toString();
		int n = 0;
		for (int i = s.indexOf(texto); i >= 0; i = s.indexOf(texto, i + 1)) n++;
		return n;
	}

	/** Espera o fim do programa (ou o encerra no timeout) e devolve a saida. */
	public String termina(long timeoutMs) throws InterruptedException
	{
		if (!processo.waitFor(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) {
			processo.destroyForcibly().waitFor();
			fail("o programa nao terminou; saida:\n" + saida);
		}
		Thread.sleep(200);
		return saida.toString();
	}

	public void encerra()
	{
		processo.destroyForcibly();
	}

	public String saida()
	{
		return saida.toString();
	}

	/**
	 * As configuracoes do controlador: o padrao do projeto com a porta dada, as filas e os
	 * arquivos dentro da pasta, e os pares chave/valor informados.
	 */
	public static Properties propriedades(File dir, int porta, String... chavesValores) throws IOException
	{
		Properties config = new Properties();
		InputStream padrao = ProcessoTestador.class.getResourceAsStream("/MessagingConstants.properties");
		config.load(padrao);
		padrao.close();
		config.setProperty("identServicoLocal", "" + porta);
		config.setProperty("dirBaseFilasMsg", new File(dir, "messaging").getPath());
		config.setProperty("dirBaseTransfArquivos", new File(dir, "filetransfer").getPath());
		for (int i = 0; i < chavesValores.length; i += 2) config.setProperty(chavesValores[i], chavesValores[i + 1]);
		return config;
	}

	/**
	 * Escreve na pasta um MessagingConstants.properties com as <code>propriedades</code> dadas.
	 */
	public static void configuracao(File dir, int porta, String... chavesValores) throws IOException
	{
		OutputStream out = new FileOutputStream(new File(dir, "MessagingConstants.properties"));
		propriedades(dir, porta, chavesValores).store(out, null);
		out.close();
	}

	/**
	 * O TestadorMessaging como servidor, com a configuracao da pasta (escrita antes), ja'
	 * mostrando os totais das filas.
	 */
	public static ProcessoTestador servidorMessaging(File dir) throws IOException, InterruptedException
	{
		ProcessoTestador servidor = new ProcessoTestador(dir, "com.fensaro.services.communication.tests.TestadorMessaging");
		servidor.digita("S", "", "N", "N");
		servidor.espera("Fila (E): ");
		return servidor;
	}

	/** Uma porta livre na interface de loopback. */
	public static int portaLivre() throws IOException
	{
		ServerSocket s = new ServerSocket(0);
		int porta = s.getLocalPort();
		s.close();
		return porta;
	}
}

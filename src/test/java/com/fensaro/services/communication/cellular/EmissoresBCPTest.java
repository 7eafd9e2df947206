/*
 * Checks the cellular message emitters. The web type sends through an activated proxy to a local
 * helper program, which writes what it receives to a file. The SMS type starts a compiled helper
 * program that writes to the file named by SMS_ARQUIVO. Unknown types and bad arguments are
 * expected to raise given error codes. The helper programs come from the stubs folder.
 */
package com.fensaro.services.communication.cellular;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.AutenticacaoProxy;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * D1-D3: os emissores BCP, com os stand-ins de stubs/ no lugar do site e do programa sms.
 */
public class EmissoresBCPTest
{
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * The proxy points at the helper site's local port, so activating it routes the emitter's
	 * requests there.
	 */
	private static AutenticacaoProxy proxy(int porta) throws Exception
	{
		return GerenciadorDeAcesso.getInstanciaAutenticacaoProxy(GerenciadorDeAcesso.ACESSO_TCPIP,
				new Servico("127.0.0.1:" + porta), "usuario", "senha");
	}

	private static EmissorMensagemCelular emissor(String tipo, AutenticacaoProxy proxy) throws Exception
	{
		return GerenciadorEmissorMensagemCelular.getInstanciaEmissorMensagemCelular(tipo, proxy);
	}

	@Test
	public void wwwEnviaPeloSiteAtravesDoProxy() throws Exception
	{
		int porta = ProcessoTestador.portaLivre();
		File saida = new File(pasta.getRoot(), "www.txt");
		// Starts the helper from its source file with the java launcher, passing the port and the
		// file to write.
		Process site = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/SiteDigimemo.java", "" + porta, saida.getPath()).redirectErrorStream(true).start();
		AutenticacaoProxy proxy = proxy(porta);
		proxy.ativaProxy();
		try
		{
			// Waits until the helper accepts a connection, for up to about 300 tries 100 ms apart.
			for (int i = 0; ; i++)
			{
				try { new Socket("127.0.0.1", porta).close(); break; }
				catch (Exception e) { if (i > 300) throw e; Thread.sleep(100); }
			}
			StringBuilder texto = new StringBuilder();
			while (texto.length() < 200) texto.append("texto longo ");
			emissor(GerenciadorEmissorMensagemCelular.EMISSOR_BCP_WWW, proxy).enviaMensagem(11, 912345678, null, 0, 0, null, texto.toString());
			assertEquals("11\t912345678\t" + texto.substring(0, 130) + "\n", new String(Files.readAllBytes(saida.toPath())));

			// With the helper gone, a second send is expected to raise
			// ExcecaoErroEnvioMensagemCelular.
			site.destroyForcibly().waitFor();
			try
			{
				emissor(GerenciadorEmissorMensagemCelular.EMISSOR_BCP_WWW, proxy).enviaMensagem(11, 912345678, null, 0, 0, null, "outra");
				fail();
			}
			catch (ExcecaoErroEnvioMensagemCelular e)
			{
			}
		}
		finally
		{
			// Restores the proxy system properties and kills the helper, even after a failure.
			proxy.desativaProxy();
			site.destroyForcibly();
		}
	}

	@Test
	public void smsIniciaOProgramaExterno() throws Exception
	{
		// o pom poe target/stubs no CLASSPATH e o arquivo do stand-in em SMS_ARQUIVO
		File classes = new File("target/stubs");
		classes.mkdirs();
		// The compiler returns 0 on success, so any compile error fails the test here.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "stubs/sms.java"));
		File saida = new File(System.getenv("SMS_ARQUIVO"));
		// Deleted first, so the polling below only sees what this send writes.
		saida.delete();

		emissor(GerenciadorEmissorMensagemCelular.EMISSOR_BCP_SMS, null).enviaMensagem(21, 987654321, "Fulano", 0, 0, "Assunto", "Ola sms");
		// Polls for up to about 30 seconds, since the started program writes the file on its own.
		for (int i = 0; i < 300 && saida.length() == 0; i++) Thread.sleep(100);
		// Expected line: area code and number joined, then the text and the subject, separated by
		// tabs.
		assertEquals("21987654321\tOla sms\tAssunto\n", new String(Files.readAllBytes(saida.toPath())));
	}

	@Test
	public void tiposEParametrosInvalidosSaoRecusados() throws Exception
	{
		assertArrayEquals(new String[] { "BCP_Digimemo_WWW", "BCP_Digimemo_SMS" }, GerenciadorEmissorMensagemCelular.getTiposDeEmissores());
		try
		{
			emissor("BCP_Fax", null);
			fail();
		}
		catch (ExcecaoParametroInvalido e)
		{
			assertEquals("COM112", e.getMessage());
		}
		EmissorMensagemCelular www = emissor(GerenciadorEmissorMensagemCelular.EMISSOR_BCP_WWW, null);
		// Each case holds the area code, number, text and expected code: area code 5, then number
		// 1234, then empty text. fail reports the expected code if no exception comes.
		String[][] casos = { { "5", "912345678", "texto", "COM101" }, { "11", "1234", "texto", "COM102" }, { "11", "912345678", "", "COM104" } };
		for (String[] caso : casos)
		{
			try
			{
				www.enviaMensagem(Integer.parseInt(caso[0]), Integer.parseInt(caso[1]), null, 0, 0, null, caso[2]);
				fail(caso[3]);
			}
			catch (ExcecaoParametroInvalido e)
			{
				assertEquals(caso[3], e.getMessage());
			}
		}
	}
}

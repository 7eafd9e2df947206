/*
 * Starts a TestadorTransfArquivos server in another JVM and drives ClienteTransfArquivos directly
 * from this process, through a ControladorDeMensagens configured in its own temporary folder. The
 * client must connect before issuing remote commands, and once disconnected its commands fail with
 * ExcecaoErroConexao. The controller and the server process are shut down in finally whatever the
 * outcome.
 */
package com.fensaro.services.communication.messaging.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoComandoNegadoProvedor;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoErroConexao;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * C3: chamadas de ClienteTransfArquivos que o testador nao faz, deste processo contra o
 * TestadorTransfArquivos servidor em outra JVM.
 */
public class ClienteTransfArquivosTest
{
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void sizeCdupAbortEIsConnected() throws Exception
	{
		File dirServidor = pasta.newFolder("servidor");
		int portaServidor = ProcessoTestador.portaLivre();
		ProcessoTestador.configuracao(dirServidor, portaServidor);
		ProcessoTestador servidor = new ProcessoTestador(dirServidor, TestadorTransfArquivosTest.TESTADOR);
		// Same startup answers that TestadorTransfArquivosTest gives its server; waiting for
		// "CTRL-C" in the output keeps the client from connecting too early.
		servidor.digita("S", "", "N", "N");
		servidor.espera("CTRL-C");

		File dir = pasta.newFolder("cliente");
		ControladorDeMensagens.configurar(ProcessoTestador.propriedades(dir, ProcessoTestador.portaLivre()));
		ControladorDeMensagens controlador = ControladorDeMensagens.getInstanciaControladorDeMensagens();
		try
		{
			// Upload reads "a.bin" from the client's filetransfer folder, so the 1234-byte file is
			// written there first.
			TestadorTransfArquivosTest.arquivo(new File(dir, "filetransfer/a.bin"), 1234);
			ClienteTransfArquivos cliente = controlador.criarClienteTransfArquivos();
			assertFalse(cliente.isConnected());
			cliente.connect(new Servico("127.0.0.1:" + portaServidor));
			assertTrue(cliente.isConnected());

			cliente.mkdir("sub");
			cliente.cd("sub");
			cliente.upload("a.bin", null, null);
			assertEquals(1234, cliente.size("a.bin"));
			try
			{
				// A missing file must be refused by the provider, with a detail starting with the
				// 550 reply code, rather than returning a size.
				cliente.size("nada.bin");
				fail();
			}
			catch (ExcecaoComandoNegadoProvedor e)
			{
				assertTrue(e.getDetalhe(), e.getDetalhe().startsWith("550 "));
			}

			cliente.cdup();
			// cdup from "sub" brings the client back to the root that the server exposes as "/".
			assertEquals("/", cliente.getWorkingDir());
			// uma pasta ao lado da base, com nome que comeca pelo dela, fica fora do alcance
			assertTrue(new File(dirServidor, "filetransfer2").mkdir());
			try
			{
				// Expected to fail with ExcecaoComandoNegadoProvedor; reaching fail() would mean
				// the server allowed leaving its base folder.
				cliente.cd("../filetransfer2");
				fail();
			}
			catch (ExcecaoComandoNegadoProvedor e)
			{
			}
			cliente.abort();

			cliente.disconnect();
			assertFalse(cliente.isConnected());
			try
			{
				// Commands after disconnect must fail with a connection error, not with a provider
				// refusal.
				cliente.cdup();
				fail();
			}
			catch (ExcecaoErroConexao e)
			{
				assertEquals("Nao conectado!", e.getDetalhe());
			}
			cliente.finalizar();
		}
		finally
		{
			// Finalizes the in-process controller before stopping the server JVM.
			controlador.finalizar();
			servidor.encerra();
		}
	}
}

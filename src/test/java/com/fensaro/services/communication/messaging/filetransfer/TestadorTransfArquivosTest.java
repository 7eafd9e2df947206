/*
 * Keeps one TestadorTransfArquivos server JVM for the whole class and runs separate client JVMs
 * that type commands at its prompt, checking console output and the files on disk on both sides.
 * Each client has its own folder and free port, and the files it sends or receives live under that
 * folder's filetransfer subfolder. comandos waits for one more prompt after each command, so
 * commands never overlap, and sai ends a client with QUIT. The reverse-connection test starts its
 * own remote tester after its client.
 */
package com.fensaro.services.communication.messaging.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensaro.services.communication.ProcessoTestador;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * C1, C2 e C4: TestadorTransfArquivos como servidor em uma JVM e como cliente em outra.
 */
public class TestadorTransfArquivosTest
{
	/**
	 * Fully qualified class run in each child JVM; ClienteTransfArquivosTest reuses it for its
	 * server.
	 */
	static final String TESTADOR = "com.fensaro.services.communication.tests.TestadorTransfArquivos";
	/**
	 * Each command counts as finished when one more copy of this prompt appears in the output.
	 */
	static final String PROMPT = "Digite comando (help para ajuda):";

	@ClassRule
	public static TemporaryFolder pasta = new TemporaryFolder();

	private static ProcessoTestador servidor;
	private static File baseServidor;
	private static int portaServidor;

	@BeforeClass
	public static void iniciaServidor() throws Exception
	{
		File dir = pasta.newFolder("servidor");
		portaServidor = ProcessoTestador.portaLivre();
		ProcessoTestador.configuracao(dir, portaServidor);
		// The folder the server serves from: tests drop files here to download and read uploaded
		// files back from here.
		baseServidor = new File(dir, "filetransfer");
		servidor = new ProcessoTestador(dir, TESTADOR);
		servidor.digita("S", "", "N", "N");
		// No test starts until this text appears in the server's output.
		servidor.espera("CTRL-C");
	}

	@AfterClass
	public static void finalizaServidor() throws Exception
	{
		// An empty line is typed, and then the server JVM gets up to 60 s to end.
		servidor.digita("");
		servidor.termina(60000);
	}

	/**
	 * Writes tamanho pseudo-random bytes seeded with the size itself, creating parent folders, and
	 * returns them for byte-by-byte comparison; the same size always gives the same content, and
	 * size 0 gives an empty file.
	 */
	static byte[] arquivo(File arq, int tamanho) throws Exception
	{
		byte[] dados = new byte[tamanho];
		new Random(tamanho).nextBytes(dados);
		arq.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(arq);
		out.write(dados);
		out.close();
		return dados;
	}

	/** Um cliente com configuracao propria, ja' no prompt de comandos. */
	static ProcessoTestador cliente(File dir, int porta, String... argsJvm) throws Exception
	{
		ProcessoTestador.configuracao(dir, porta);
		ProcessoTestador c = new ProcessoTestador(dir, TESTADOR, argsJvm);
		c.digita("C", "", "N", "N");
		c.espera(PROMPT);
		return c;
	}

	/** Executa os comandos, um a um, esperando o prompt seguinte de cada um. */
	static String comandos(ProcessoTestador cliente, String... comandos) throws Exception
	{
		// Output length before the first command, so the returned text covers only these commands.
		int inicio = cliente.saida().length();
		for (String cmd : comandos)
		{
			// Counting prompts before typing makes the wait end at the prompt printed after this
			// command: with 3 prompts already shown, it waits for the 4th.
			int prompts = cliente.ocorrencias(PROMPT);
			cliente.digita(cmd);
			cliente.espera(PROMPT, prompts + 1, 60000);
		}
		return cliente.saida().substring(inicio);
	}

	static void sai(ProcessoTestador cliente) throws Exception
	{
		cliente.digita("QUIT");
		// The output of the ended process must contain "Finalizado!", showing that QUIT was
		// handled and the process did not die some other way.
		assertTrue(cliente.termina(60000).contains("Finalizado!"));
	}

	@Test
	public void servidorServeSuaPastaBase() throws Exception
	{
		// Placed straight into the server's base folder, not uploaded, so the test shows that
		// existing files are listed and served.
		byte[] dados = arquivo(new File(baseServidor, "pub/servido.bin"), 5000);
		File dir = pasta.newFolder("cliente-base");
		ProcessoTestador c = cliente(dir, ProcessoTestador.portaLivre());
		String saida = comandos(c, "OPEN 127.0.0.1:" + portaServidor, "NLIST pub", "CD pub", "GET servido.bin");
		sai(c);
		assertTrue(saida, saida.contains("servido.bin"));
		// GET without a destination saves into the client's own filetransfer folder.
		assertArrayEquals(dados, Files.readAllBytes(new File(dir, "filetransfer/servido.bin").toPath()));
	}

	@Test
	public void sessaoDeComandosCompleta() throws Exception
	{
		File dir = pasta.newFolder("cliente-sessao");
		// 100 * 1024 = 102400 bytes, the size the LIST pattern below expects; vazio.txt covers a
		// zero-length transfer.
		byte[] dados = arquivo(new File(dir, "filetransfer/dados.bin"), 100 * 1024);
		arquivo(new File(dir, "filetransfer/vazio.txt"), 0);
		new File(dir, "filetransfer/recebidos").mkdirs();
		ProcessoTestador c = cliente(dir, ProcessoTestador.portaLivre());

		String saida = comandos(c, "OPEN 127.0.0.1:" + portaServidor, "PWD", "MKDIR d", "CD d");
		// PWD runs before CD d, so it must report the root.
		assertTrue(saida, saida.contains("Diretorio corrente no servidor: /\n"));

		saida = comandos(c, "PUT dados.bin", "PUT vazio.txt");
		assertTrue(saida, saida.contains("Monitor transferencia -> 100%"));
		assertArrayEquals(dados, Files.readAllBytes(new File(baseServidor, "d/dados.bin").toPath()));

		saida = comandos(c, "LIST");
		// A LIST line holds a dd/dd/dd date, an hh:mm time, the size padded with spaces, two
		// spaces and the name.
		assertTrue(saida, saida.matches("(?s).*\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d +102400  dados\\.bin\n.*"));
		assertTrue(saida, saida.matches("(?s).*\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d +0  vazio\\.txt\n.*"));
		saida = comandos(c, "NLIST");
		assertTrue(saida, saida.contains("\ndados.bin\nvazio.txt\n"));

		// The second argument is a local destination folder under filetransfer, created before the
		// client started.
		comandos(c, "GET dados.bin recebidos", "GET vazio.txt recebidos");
		assertArrayEquals(dados, Files.readAllBytes(new File(dir, "filetransfer/recebidos/dados.bin").toPath()));
		assertTrue(new File(dir, "filetransfer/recebidos/vazio.txt").length() == 0);

		// RMDIR comes only after both files in d are deleted; the final check on disk confirms
		// that d was removed.
		saida = comandos(c, "RENAME dados.bin novo.bin", "DELETE novo.bin", "DELETE vazio.txt", "CD", "RMDIR d", "CLOSE");
		// nenhuma resposta de falha do provedor (codigos 4xx e 5xx)
		assertFalse(saida, saida.matches("(?s).*\\b[45]\\d\\d .*"));
		assertFalse(new File(baseServidor, "d").exists());

		saida = comandos(c, "PWD");
		// After CLOSE, a remote command reports that there is no connection instead of reaching
		// the server.
		assertTrue(saida, saida.contains("Nao conectado!"));
		sai(c);
	}

	@Test
	public void errosDeUsoSaoRespondidos() throws Exception
	{
		File dir = pasta.newFolder("cliente-erros");
		ProcessoTestador c = cliente(dir, ProcessoTestador.portaLivre());
		// HELP prints the command list; MKDIR with no argument and GET with four arguments give
		// "Parametros incorretos!"; PUSH is unknown; GET of a missing file after OPEN gives the
		// provider's 550 reply.
		String saida = comandos(c, "HELP", "MKDIR", "GET a b c d", "PUSH x", "OPEN 127.0.0.1:" + portaServidor, "GET nada.bin");
		sai(c);
		assertTrue(saida, saida.contains("RMDIR diretorio -> Remover diretorio remoto"));
		assertTrue(saida, saida.contains("Parametros incorretos!"));
		assertTrue(saida, saida.contains("Comando invalido!"));
		// The backslash before the colon is part of the expected text.
		assertTrue(saida, saida.contains("550 nada.bin\\: No such file or directory."));
	}

	@Test
	public void transferenciaPelaConexaoReversa() throws Exception
	{
		// o cliente vem antes: o outro lado mantem conexoes fixas com ele
		File dir = pasta.newFolder("cliente-reverso");
		int portaCliente = ProcessoTestador.portaLivre();
		byte[] dados = arquivo(new File(dir, "filetransfer/dados.bin"), 20000);
		new File(dir, "filetransfer/recebidos").mkdirs();
		// The info log level makes the client print its connection messages, including the
		// reverse-connection line checked below.
		ProcessoTestador c = cliente(dir, portaCliente, "-Dorg.slf4j.simpleLogger.defaultLogLevel=info");

		File dirRemoto = pasta.newFolder("servidor-reverso");
		int portaRemoto = ProcessoTestador.portaLivre();
		ProcessoTestador.configuracao(dirRemoto, portaRemoto);
		ProcessoTestador remoto = new ProcessoTestador(dirRemoto, TESTADOR);
		try
		{
			// The remote starts as a server with the client's address among its answers, the side
			// it keeps fixed connections with; the client then waits for two "cadastrada com
			// sucesso" lines before opening.
			remoto.digita("S", "", "N", "S", "127.0.0.1:" + portaCliente, "");
			c.espera("cadastrada com sucesso", 2, 60000);

			String saida = comandos(c, "OPEN 127.0.0.1:" + portaRemoto, "PUT dados.bin", "GET dados.bin recebidos");
			sai(c);
			assertTrue(saida, saida.contains("estabelecendo conexao reversa transf. arquivos"));
			// PUT must leave an exact copy in the remote's base folder, and GET must bring an
			// exact copy back into the client's recebidos folder.
			assertArrayEquals(dados, Files.readAllBytes(new File(dirRemoto, "filetransfer/dados.bin").toPath()));
			assertArrayEquals(dados, Files.readAllBytes(new File(dir, "filetransfer/recebidos/dados.bin").toPath()));
		}
		finally
		{
			// Stops the remote tester even when the client fails.
			remoto.encerra();
		}
	}
}

package com.fensaro.services.communication.messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensaro.services.communication.ProcessoTestador;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * B1-B8: TestadorMessaging como servidor em uma JVM e como cliente em outra, cada um com a sua
 * configuracao (porta e pasta das filas).
 */
public class TestadorMessagingTest
{
	static final String TESTADOR = "com.fensaro.services.communication.tests.TestadorMessaging";
	static final String TODAS = "Recebidas todas as respostas esperadas";

	@ClassRule
	public static TemporaryFolder pasta = new TemporaryFolder();

	private static ProcessoTestador servidor;
	private static File dirServidor;
	private static int portaServidor;

	@BeforeClass
	public static void iniciaServidor() throws Exception
	{
		dirServidor = pasta.newFolder("servidor");
		portaServidor = ProcessoTestador.portaLivre();
		ProcessoTestador.configuracao(dirServidor, portaServidor);
		servidor = ProcessoTestador.servidorMessaging(dirServidor);
	}

	@AfterClass
	public static void finalizaServidor()
	{
		servidor.encerra();
	}

	/** Um cliente com configuracao propria, ja' com as respostas das perguntas iniciais. */
	static ProcessoTestador cliente(String nome, String... inicio) throws Exception
	{
		File dir = pasta.newFolder(nome);
		ProcessoTestador.configuracao(dir, ProcessoTestador.portaLivre());
		return cliente(dir, new String[0], inicio);
	}

	static ProcessoTestador cliente(File dir, String[] argsJvm, String... inicio) throws Exception
	{
		ProcessoTestador c = new ProcessoTestador(dir, TESTADOR, argsJvm);
		c.digita(inicio);
		return c;
	}

	/**
	 * Faz uma rodada do cliente (respostas de "Num. mensagens" ate' o ENTER que a inicia) e
	 * confere, com ENTER, ate' que todas as respostas esperadas tenham chegado.
	 */
	static void rodada(ProcessoTestador cliente, String... respostas) throws Exception
	{
		int vezes = cliente.ocorrencias("Enviando mensagens...") + 1;
		cliente.digita(respostas);
		// o resultado da rodada anterior pode ainda estar chegando: esta comeca no seu envio
		int inicio = cliente.espera("Enviando mensagens...", vezes, 60000).lastIndexOf("Enviando mensagens...");
		for (int i = 0; i < 60 && !cliente.saida().substring(inicio).contains(TODAS); i++)
		{
			Thread.sleep(1500);
			cliente.digita("");
		}
		String rodada = cliente.saida().substring(inicio);
		assertTrue(rodada, rodada.contains(TODAS));
		assertTrue(rodada, rodada.contains("Respostas esperadas = 5"));
		assertFalse(rodada, rodada.contains("Erros fatais"));
		cliente.digita("x");
	}

	static void termina(ProcessoTestador cliente) throws Exception
	{
		cliente.digita("");
		cliente.termina(60000);
	}

	private String destino()
	{
		return "127.0.0.1:" + portaServidor;
	}

	@Test
	public void servidorMostraOsTotaisDasFilas() throws Exception
	{
		assertTrue(servidor.saida().matches("(?s).*Fila \\(E\\): \\d+   Fila \\(S\\): \\d+   Priorit\\. \\(E\\): \\d+   Priorit\\. \\(S\\): \\d+.*"));
	}

	@Test
	public void sincronas() throws Exception
	{
		ProcessoTestador c = cliente("sincronas", "C", "", "N", "N", destino());
		rodada(c, "5", "S", "S", "");
		termina(c);
	}

	@Test
	public void assincronasComunsSequenciaisEParalelas() throws Exception
	{
		ProcessoTestador c = cliente("assincronas", "C", "", "N", "N", destino());
		rodada(c, "5", "A", "S", "N", "");
		rodada(c, "5", "A", "P", "300", "S", "");
		termina(c);
	}

	/**
	 * Respostas de uma rodada que chegam durante a seguinte sao inesperadas nela: na 1a rodada o
	 * servidor responde de threads, cada uma depois de uma espera aleatoria de ate' 10 s.
	 */
	@Test
	public void respostasAtrasadasSaoInesperadasNaRodadaSeguinte() throws Exception
	{
		ProcessoTestador c = cliente("atrasadas", "C", "", "N", "N", destino());
		c.digita("5", "A", "S", "S", "");
		c.espera("Mensagens enviadas!");
		c.digita("x", "5", "A", "S", "N", "");
		c.espera("Mensagens enviadas!", 2, 60000);
		for (int i = 0; i < 20 && !c.saida().contains("Resposta inesperada recebida"); i++)
		{
			Thread.sleep(1500);
			c.digita("");
		}
		assertTrue(c.saida(), c.saida().contains("Resposta inesperada recebida"));
		c.digita("x");
		termina(c);
	}

	@Test
	public void assincronasIdentificadas() throws Exception
	{
		ProcessoTestador c = cliente("identificadas", "C", "", "N", "N", destino());
		rodada(c, "5", "I", "S", "N", "");
		termina(c);
	}

	@Test
	public void prioritarias() throws Exception
	{
		ProcessoTestador c = cliente("prioritarias", "C", "", "N", "N", destino());
		rodada(c, "5", "P", "2", "");
		termina(c);
	}

	@Test
	public void aleatoriasParalelasESequenciais() throws Exception
	{
		ProcessoTestador c = cliente("aleatorias", "C", "", "N", "N", destino());
		rodada(c, "5", "R", "P", "300", "S", "2", "");
		rodada(c, "5", "R", "S", "N", "2", "");
		termina(c);
	}

	@Test
	public void servicosNomeados() throws Exception
	{
		ProcessoTestador c = cliente("nomeados", "C", "cli", "0", "S", destino(), "srv", "", "N", "srv");
		c.espera("Utilizando servico nomeado 'srv' (");
		rodada(c, "5", "A", "S", "N", "");
		termina(c);
		// as mensagens levaram o nome do servico local do cliente
		assertTrue(new File(dirServidor, "messaging/in/cli").isDirectory());
	}

	/**
	 * A fila de saida do servidor para um cliente, renomeada quando ele passa a ter nome, conta
	 * uma vez: sem servidor no cliente (maxNumMsgEntrada=0), as 5 respostas ficam nela.
	 */
	@Test
	public void filaRenomeadaContaUmaVez() throws Exception
	{
		File dir = pasta.newFolder("renomeada");
		int porta = ProcessoTestador.portaLivre();
		ProcessoTestador.configuracao(dir, porta);
		ProcessoTestador c = cliente(dir, new String[0], "C", "", "N", "N", destino());
		rodada(c, "5", "A", "S", "N", "");
		termina(c);

		ProcessoTestador.configuracao(dir, porta, "maxNumMsgEntrada", "0");
		int vezes = servidor.ocorrencias("Fila (S): 5") + 1;
		c = cliente(dir, new String[0], "C", "clienteb", "0", "N", "N", destino(), "5", "A", "S", "N", "");
		servidor.espera("Fila (S): 5", vezes, 30000);
		c.encerra();
	}

	@Test
	public void conexoesFixasLocais() throws Exception
	{
		File dir = pasta.newFolder("fixas");
		ProcessoTestador.configuracao(dir, ProcessoTestador.portaLivre());
		ProcessoTestador c = cliente(dir, new String[] { "-Dorg.slf4j.simpleLogger.defaultLogLevel=info" },
				"C", "", "N", "S", destino(), "", destino());
		rodada(c, "5", "A", "S", "N", "");
		termina(c);
		assertTrue(c.saida().contains("conexao fixa sainte encontrada"));
	}

	@Test
	public void destinoInvalidoERecusado() throws Exception
	{
		ProcessoTestador c = cliente("invalido", "C", "", "N", "N", "h:7:x");
		String saida = c.termina(60000);
		assertTrue(saida, saida.contains("O destino 'h:7:x' e' invalido!"));
	}
}

/*
 * Runs TestadorAcesso in separate JVMs through ProcessoTestador, typing answers to its console
 * prompts. The first test runs one JVM as a server on a free port and another as a client sending
 * requests. The second runs a server asked for zero connections, which should print the error and
 * end without a NullPointerException.
 */
package com.fensaro.services.communication.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensaro.services.communication.ProcessoTestador;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * A1 e A2: TestadorAcesso como servidor e como cliente, cada um em sua JVM.
 */
public class TestadorAcessoTest
{
	private static final String TESTADOR = "com.fensaro.services.communication.tests.TestadorAcesso";

	@Test
	public void clienteRecebeNumerosDistintosDoServidor() throws Exception
	{
		int porta = ProcessoTestador.portaLivre();
		ProcessoTestador servidor = new ProcessoTestador(new File("."), TESTADOR);
		ProcessoTestador cliente = null;
		try {
			servidor.digita("s", "" + porta, "5");
			servidor.espera("tecle ENTER");

			cliente = new ProcessoTestador(new File("."), TESTADOR);
			// The client is given 3 requests and then 2 more, so 5 "Recebido" lines are awaited
			// before "0" ends it.
			cliente.digita("c", "127.0.0.1", "" + porta, "3");
			cliente.espera("Recebido", 3, 60000);
			cliente.digita("2");
			cliente.espera("Recebido", 5, 60000);
			cliente.digita("0");
			String saida = cliente.termina(30000);
			assertTrue(saida.contains("Fim do teste!"));

			Set<String> numeros = new HashSet<String>();
			// Collects the received numbers in a set, so 5 entries means every reply was distinct.
			Matcher m = Pattern.compile("REQ\\d+: Recebido '(\\d+)'").matcher(saida);
			while (m.find()) numeros.add(m.group(1));
			assertEquals(5, numeros.size());

			// The blank line answers the server's "tecle ENTER" prompt so it shuts down.
			servidor.digita("");
			assertTrue(servidor.termina(30000).contains("Servidor finalizado..."));
		} finally {
			// Both processes are killed even if they already finished, so a failed assertion
			// leaves no JVM running.
			servidor.encerra();
			if (cliente != null) cliente.encerra();
		}
	}

	@Test
	public void zeroConexoesMostraOErroETermina() throws Exception
	{
		ProcessoTestador servidor = new ProcessoTestador(new File("."), TESTADOR);
		servidor.digita("s", "7001", "0");
		String saida = servidor.termina(30000);
		assertTrue(saida.contains("Erro instanciando servidor de conexoes!"));
		assertFalse(saida.contains("NullPointerException"));
	}
}

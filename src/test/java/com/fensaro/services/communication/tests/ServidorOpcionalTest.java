/*
 * Checks that the message controller fails to start when its configured server port is already
 * taken and the server is required, yet starts when the server is optional. A socket holds the
 * port for the whole test and is closed at the end.
 */
package com.fensaro.services.communication.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.ExcecaoErroInstanciacaoControlador;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E8: com a porta do servidor ocupada, o controlador so' inicia quando o servidor e' opcional.
 */
public class ServidorOpcionalTest
{
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void iniciaComAPortaOcupadaSoSeOServidorForOpcional() throws Exception
	{
		// Port 0 takes a free port from the system, and keeping this socket open leaves it busy
		// for both start attempts.
		ServerSocket ocupada = new ServerSocket(0);
		try
		{
			ControladorDeTeste.configura(pasta.getRoot(), ocupada.getLocalPort());
			try
			{
				// With false, starting must throw, so reaching fail() marks the test as failed.
				ControladorDeMensagens.getInstanciaControladorDeMensagens(false);
				fail();
			}
			catch (ExcecaoErroInstanciacaoControlador e)
			{
			}
			ControladorDeMensagens controlador = ControladorDeMensagens.getInstanciaControladorDeMensagens(true);
			// The local service still reports the configured port as its identifier, even though
			// nothing could listen on it.
			assertEquals("" + ocupada.getLocalPort(), controlador.getServicoLocal().getIdentificadorServico());
			controlador.finalizar();
		}
		finally
		{
			ocupada.close();
		}
	}
}

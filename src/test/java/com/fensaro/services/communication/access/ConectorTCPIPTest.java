/*
 * Checks the connector and access manager rules that the programs rely on. These are the
 * connection state errors and the refusal codes for a closed port, an unknown access type and an
 * out-of-range port. The last test checks that a TCP/IP server accepts connections again after
 * accept() fails. Connections the server receives are recorded by TRATADOR in a shared list.
 */
package com.fensaro.services.communication.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.tcpip.ServidorTCPIP;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * Regras do conector e do gerenciador de acesso em que os programas se apoiam.
 */
public class ConectorTCPIPTest
{
	@Test
	public void conexaoRecusadaJaEstabelecidaENaoEstabelecida() throws Exception
	{
		// portaLivre closes its socket, so nothing listens here and the connect is expected to be
		// refused with COM028.
		Servico fechado = new Servico("127.0.0.1:" + ProcessoTestador.portaLivre());
		Conector conector = GerenciadorDeAcesso.getInstanciaConector(GerenciadorDeAcesso.ACESSO_TCPIP, fechado);
		try {
			conector.abreConexao(2000);
			fail();
		} catch (ExcecaoConexaoRecusada e) {
			assertEquals("COM028", e.getMessage());
		}
		// A failed open leaves the connector unconnected, so closing it is expected to fail as
		// well.
		try {
			conector.fechaConexao();
			fail();
		} catch (ExcecaoConexaoNaoEstabelecida e) {
		}

		// The listener never calls accept(), but the connection still completes through the
		// backlog, which is enough for the open-state checks.
		ServerSocket ouvinte = new ServerSocket(0);
		try {
			conector = GerenciadorDeAcesso.getInstanciaConector(GerenciadorDeAcesso.ACESSO_TCPIP,
					new Servico("127.0.0.1:" + ouvinte.getLocalPort()));
			conector.abreConexao(2000);
			try {
				conector.abreConexao(2000);
				fail();
			} catch (ExcecaoConexaoJaEstabelecida e) {
			}
			// After closing, the streams are expected to be unavailable again.
			conector.fechaConexao(0);
			try {
				conector.getFluxoEntrada();
				fail();
			} catch (ExcecaoConexaoNaoEstabelecida e) {
			}
		} finally {
			ouvinte.close();
		}
	}

	@Test
	public void tipoDesconhecidoERecusado() throws Exception
	{
		Servico servico = new Servico("127.0.0.1:7001");
		try {
			GerenciadorDeAcesso.getInstanciaConector("X.25", servico);
			fail();
		} catch (ExcecaoParametroInvalido e) {
			assertEquals("COM006", e.getMessage());
		}
	}

	/** Guarda cada conexao recebida pelo servidor, atendida por uma thread que nada faz. */
	private static final List<Conector> recebidas = new Vector<Conector>();
	/**
	 * Returns an empty thread, so each connection is only stored in recebidas and left as it is.
	 */
	private static final TratadorDeConexoesDeEntrada TRATADOR = new TratadorDeConexoesDeEntrada() {
		public Thread getThreadConexaoEntrada(Conector conexao) {
			recebidas.add(conexao);
			return new Thread();
		}
	};

	@Test
	public void servidorComPortaInvalidaRecusaOParametro() throws Exception
	{
		try {
			// 70000 is above the highest TCP port, 65535, so COM038 is expected.
			GerenciadorDeAcesso.getInstanciaServidor(GerenciadorDeAcesso.ACESSO_TCPIP, new Servico("127.0.0.1:70000"), TRATADOR, 5);
			fail();
		} catch (ExcecaoParametroInvalido e) {
			assertEquals("COM038", e.getMessage());
		}
	}

	/** ServerSockets criados pelo servidor de servidorSeRestabelece; o primeiro falha em accept(). */
	private static final List<ServerSocket> sockets = new Vector<ServerSocket>();

	@Test
	public void servidorSeRestabeleceAposErrosSeguidosEmAccept() throws Exception
	{
		// Port 0 lets the system choose. While sockets is empty, criarServerSocket returns a
		// socket whose accept() always throws. Later calls use the normal creation, so the server
		// must build a new socket before it can accept again.
		ServidorTCPIP servidor = new ServidorTCPIP(new Servico("127.0.0.1:0"), TRATADOR, 5) {
			protected ServerSocket criarServerSocket(int porta, int maxConexoes) throws Exception {
				ServerSocket s = sockets.isEmpty() ? new ServerSocket(porta, maxConexoes) {
					public Socket accept() throws IOException {
						throw new IOException("falha de teste");
					}
				} : super.criarServerSocket(porta, maxConexoes);
				sockets.add(s);
				return s;
			}
		};
		try {
			// Relies on the constructor having already created the first socket.
			int porta = sockets.get(0).getLocalPort();
			// Tries up to 50 times, 200 ms apart (about 10 seconds), until TRATADOR has recorded a
			// connection. Connect errors are ignored while the server rebuilds its socket.
			for (int i = 0; i < 50 && recebidas.isEmpty(); i++) {
				try {
					new Socket("127.0.0.1", porta).close();
				} catch (IOException e) {
				}
				Thread.sleep(200);
			}
			assertFalse("o servidor nao voltou a aceitar conexoes", recebidas.isEmpty());
		} finally {
			servidor.finalizarServidor();
		}
	}
}

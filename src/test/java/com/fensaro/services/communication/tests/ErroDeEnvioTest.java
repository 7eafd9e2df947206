package com.fensaro.services.communication.tests;

import static com.fensaro.services.communication.tests.ControladorDeTeste.identificada;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E7: uma mensagem que nao consegue ser enviada e' tentada de novo e, depois de
 * maxTentativasReenvio tentativas, entregue ao tratador de erros (que a tira da fila).
 */
public class ErroDeEnvioTest
{
	@ClassRule
	public static TemporaryFolder pasta = new TemporaryFolder();

	private static ControladorDeMensagens controlador;

	@BeforeClass
	public static void inicia() throws Exception
	{
		ControladorDeTeste.configura(pasta.getRoot(), ProcessoTestador.portaLivre(),
				"maxTentativasReenvio", "2", "esperaReenvio", "2000");
		controlador = ControladorDeTeste.controlador();
	}

	@AfterClass
	public static void finaliza()
	{
		controlador.finalizar();
	}

	@Test
	public void tratadorDeErrosRecebeAMensagem() throws Exception
	{
		Servico destino = new Servico("127.0.0.1:" + ProcessoTestador.portaLivre());
		MensagemTestIdent msg = identificada("E7-erro");
		controlador.enviaMensagem(msg, destino);
		ControladorDeTeste.espera(ControladorDeTeste.erros, "E7-erro");
		Thread.sleep(500);
		assertFalse(controlador.isMensagemNaFilaDeSaida(destino, MensagemTestIdent.class, msg.getChave()));
	}

	/**
	 * Tirada por tipo a mensagem do inicio da fila depois de uma tentativa, a seguinte tem as suas
	 * maxTentativasReenvio tentativas antes do tratador de erros. O destino conta as conexoes e
	 * fecha cada uma, e assim cada tentativa falha.
	 */
	@Test
	public void seguinteAMensagemTiradaTemTodasAsTentativas() throws Exception
	{
		final ServerSocket destino = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger conexoes = new AtomicInteger();
		new Thread() {
			public void run() {
				try {
					while (true) { destino.accept().close(); conexoes.incrementAndGet(); }
				} catch (IOException e) {
				}
			}
		}.start();
		try
		{
			Servico servico = new Servico("127.0.0.1:" + destino.getLocalPort());
			controlador.enviaMensagem(ControladorDeTeste.mensagem("E7-tirada"), servico);
			for (int i = 0; i < 600 && conexoes.get() < 1; i++) Thread.sleep(50);
			Thread.sleep(500);
			controlador.enviaMensagem(identificada("E7-seguinte"), servico);
			controlador.removeMensagensSaida(servico, MensagemTest.class);
			ControladorDeTeste.espera(ControladorDeTeste.erros, "E7-seguinte");
			// uma tentativa da mensagem tirada e duas da seguinte
			assertEquals(3, conexoes.get());
			assertFalse(ControladorDeTeste.erros.contains("E7-tirada"));
		}
		finally
		{
			destino.close();
		}
	}
}

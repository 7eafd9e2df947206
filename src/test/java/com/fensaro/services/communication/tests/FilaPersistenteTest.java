package com.fensaro.services.communication.tests;

import static com.fensaro.services.communication.tests.ControladorDeTeste.identificada;
import static org.junit.Assert.assertTrue;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E7: uma mensagem na fila de saida para um destino fora do ar fica no disco quando o
 * controlador e' finalizado, e e' entregue depois que ele volta e o destino entra no ar.
 */
public class FilaPersistenteTest
{
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void mensagemSobreviveAoReinicio() throws Exception
	{
		ControladorDeTeste.configura(pasta.newFolder("local"), ProcessoTestador.portaLivre(),
				"maxTentativasReenvio", "100", "esperaReenvio", "1000");
		int portaDestino = ProcessoTestador.portaLivre();
		Servico destino = new Servico("127.0.0.1:" + portaDestino);

		ControladorDeMensagens controlador = ControladorDeTeste.controlador();
		MensagemTestIdent msg = identificada("E7");
		controlador.enviaMensagem(msg, destino);
		assertTrue(controlador.isMensagemNaFilaDeSaida(destino, MensagemTestIdent.class, msg.getChave()));
		controlador.finalizar();

		File dirDestino = pasta.newFolder("destino");
		ProcessoTestador.configuracao(dirDestino, portaDestino);
		ProcessoTestador receptor = ProcessoTestador.servidorMessaging(dirDestino);
		try
		{
			controlador = ControladorDeTeste.controlador();
			// o TestadorMessaging responde a mensagem que recebeu
			ControladorDeTeste.espera(ControladorDeTeste.naoImediatas, "RespE7");
			controlador.finalizar();
		}
		finally
		{
			receptor.encerra();
		}
	}
}

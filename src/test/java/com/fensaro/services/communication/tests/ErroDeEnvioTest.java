package com.fensaro.services.communication.tests;

import static com.fensaro.services.communication.tests.ControladorDeTeste.identificada;
import static org.junit.Assert.assertFalse;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E7: uma mensagem que nao consegue ser enviada e' tentada de novo e, depois de
 * maxTentativasReenvio tentativas, entregue ao tratador de erros (que a tira da fila).
 */
public class ErroDeEnvioTest
{
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void tratadorDeErrosRecebeAMensagem() throws Exception
	{
		ControladorDeTeste.configura(pasta.getRoot(), ProcessoTestador.portaLivre(),
				"maxTentativasReenvio", "2", "esperaReenvio", "1000");
		ControladorDeMensagens controlador = ControladorDeTeste.controlador();
		try
		{
			Servico destino = new Servico("127.0.0.1:" + ProcessoTestador.portaLivre());
			MensagemTestIdent msg = identificada("E7-erro");
			controlador.enviaMensagem(msg, destino);
			ControladorDeTeste.espera(ControladorDeTeste.erros, "E7-erro");
			Thread.sleep(500);
			assertFalse(controlador.isMensagemNaFilaDeSaida(destino, MensagemTestIdent.class, msg.getChave()));
		}
		finally
		{
			controlador.finalizar();
		}
	}
}

/*
 * Configures ControladorDeMensagens from a MessagingConstantsConfiguration whose port is set
 * through the builder and whose queue folder and maxNumMsgEntrada are set on the built object,
 * then checks that the controller uses all three. The checks are done by
 * ControladorDeTeste.confereConfiguracao, and the controller is finalized in finally.
 */
package com.fensaro.services.communication.tests;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.MessagingConstantsConfiguration;
import com.fensaro.services.communication.messaging.MessagingConstantsConfigurationBuilder;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E5: configurar(MessagingConstantsConfiguration), feita pelo Builder (a porta) e pelos seus
 * metodos (a pasta das filas e maxNumMsgEntrada=0, um Long: sem servidor).
 */
public class ConfiguracaoMessagingConstantsTest
{
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void portaPastaENumero() throws Exception
	{
		int porta = ProcessoTestador.portaLivre();
		MessagingConstantsConfiguration config = new MessagingConstantsConfigurationBuilder().setPortaComunicacao(Long.valueOf(porta)).build();
		config.setDiretorioFilaMensagens(new File(pasta.getRoot(), "filas").getPath());
		// With zero incoming messages allowed, confereConfiguracao expects nothing to be listening
		// on the port.
		config.setNumeroMaximoMensagensEntrada(0L);
		ControladorDeMensagens.configurar(config);
		ControladorDeMensagens controlador = ControladorDeMensagens.getInstanciaControladorDeMensagens();
		try
		{
			// The queue folder is "filas" itself, and confereConfiguracao checks that it has an
			// "in" subfolder.
			ControladorDeTeste.confereConfiguracao(controlador, porta, new File(pasta.getRoot(), "filas"));
		}
		finally
		{
			controlador.finalizar();
		}
	}
}

package com.fensaro.services.communication.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E5: configurar(Properties) muda a porta, a pasta das filas e um parametro numerico
 * (maxNumMsgEntrada=0: sem servidor).
 */
public class ConfiguracaoPropertiesTest
{
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void portaPastaENumero() throws Exception
	{
		int porta = ProcessoTestador.portaLivre();
		ControladorDeTeste.configura(pasta.getRoot(), porta, "maxNumMsgEntrada", "0");
		ControladorDeMensagens controlador = ControladorDeMensagens.getInstanciaControladorDeMensagens();
		try
		{
			assertEquals("" + porta, controlador.getServicoLocal().getIdentificadorServico());
			assertTrue(new File(pasta.getRoot(), "messaging/in").isDirectory());
			assertFalse(GerenciadorDeAcesso.getInstanciaNetUtil("TCP/IP").servicoAtivo(new Servico("127.0.0.1:" + porta), 5000));
		}
		finally
		{
			controlador.finalizar();
		}
	}
}

package com.fensaro.services.communication.tests;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E5: configurar(Properties) muda a porta, a pasta das filas e um parametro numerico
 * (maxNumMsgEntrada=0: sem servidor). E uma aplicacao termina depois de finalizar o controlador.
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
			ControladorDeTeste.confereConfiguracao(controlador, porta, new File(pasta.getRoot(), "messaging"));
		}
		finally
		{
			controlador.finalizar();
		}
	}

	/** A aplicacao: obtem o controlador, com a configuracao da sua pasta, e o finaliza. */
	public static void main(String[] args) throws Exception
	{
		ControladorDeMensagens.getInstanciaControladorDeMensagens().finalizar();
	}

	@Test
	public void aplicacaoTerminaAoFinalizarOControlador() throws Exception
	{
		ProcessoTestador.configuracao(pasta.getRoot(), ProcessoTestador.portaLivre());
		new ProcessoTestador(pasta.getRoot(), ConfiguracaoPropertiesTest.class.getName()).termina(30000);
	}
}

package com.fensaro.services.communication.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * Regras do conector e do gerenciador de acesso em que os programas se apoiam.
 */
public class ConectorTCPIPTest
{
	@Test
	public void conexaoRecusadaJaEstabelecidaENaoEstabelecida() throws Exception
	{
		Servico fechado = new Servico("127.0.0.1:" + ProcessoTestador.portaLivre());
		Conector conector = GerenciadorDeAcesso.getInstanciaConector(GerenciadorDeAcesso.ACESSO_TCPIP, fechado);
		try {
			conector.abreConexao(2000);
			fail();
		} catch (ExcecaoConexaoRecusada e) {
			assertEquals("COM028", e.getMessage());
		}
		try {
			conector.fechaConexao();
			fail();
		} catch (ExcecaoConexaoNaoEstabelecida e) {
		}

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
}

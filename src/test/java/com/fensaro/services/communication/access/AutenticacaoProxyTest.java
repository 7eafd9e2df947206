/*
 * Checks proxy authentication built in two ways: from an access type plus a service, and from a
 * named configuration. It covers the Basic authorization value and the service read from the
 * configuration. It also checks that activation swaps the proxy system properties and that
 * deactivation restores them. Finally it checks the error codes for a configuration without a
 * service and for an unknown access type.
 */
package com.fensaro.services.communication.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.Servico;

import org.junit.Test;

/**
 * A5: autenticacao em proxy pelo tipo de acesso e por um arquivo de configuracao.
 */
public class AutenticacaoProxyTest
{
	@Test
	public void autorizacaoBasicComUsuarioESenha() throws Exception
	{
		AutenticacaoProxy proxy = GerenciadorDeAcesso.getInstanciaAutenticacaoProxy(
				GerenciadorDeAcesso.ACESSO_TCPIP, new Servico("127.0.0.1:3128"), "u", "p");
		assertEquals("Basic dTpw", proxy.getAutorizacao());
	}

	@Test
	public void configuracaoDoBundleEAtivacao() throws Exception
	{
		AutenticacaoProxy proxy = GerenciadorDeAcesso.getInstanciaAutenticacaoProxy("proxy-teste", "u", "p");
		assertEquals("127.0.0.1:3128", proxy.getServico().toString());

		// Preset values let the test see that desativaProxy restores what was there before
		// ativaProxy, not just clears it.
		System.setProperty("proxyHost", "anterior");
		System.setProperty("proxyPort", "8080");
		try {
			proxy.ativaProxy();
			assertEquals("127.0.0.1", System.getProperty("proxyHost"));
			assertEquals("3128", System.getProperty("proxyPort"));
			proxy.desativaProxy();
			assertEquals("anterior", System.getProperty("proxyHost"));
			assertEquals("8080", System.getProperty("proxyPort"));
		} finally {
			// Cleared in finally so the proxy settings, proxySet included, do not leak into other
			// tests in the same JVM.
			System.clearProperty("proxyHost");
			System.clearProperty("proxyPort");
			System.clearProperty("proxySet");
		}
	}

	@Test
	public void bundleSemServicoETipoDesconhecidoSaoRecusados() throws Exception
	{
		try {
			// A configuration that names no service is expected to be refused with COM115.
			GerenciadorDeAcesso.getInstanciaAutenticacaoProxy("proxy-sem-servico", "u", "p");
			fail();
		} catch (ExcecaoErroInstanciacaoAutenticacaoProxy e) {
			assertEquals("COM115", e.getMessage());
		}
		try {
			GerenciadorDeAcesso.getInstanciaAutenticacaoProxy("X.25", new Servico("127.0.0.1:3128"), "u", "p");
			fail();
		} catch (com.fensaro.services.communication.exception.ExcecaoParametroInvalido e) {
			assertEquals("COM006", e.getMessage());
		}
	}
}

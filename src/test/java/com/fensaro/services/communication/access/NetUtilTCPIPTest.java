/*
 * Checks the "TCP/IP" NetUtil. A service counts as active only while something listens on its
 * port. "localhost" resolves to the machine's own address, and a named service keeps its name in
 * lower case.
 */
package com.fensaro.services.communication.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * A4: NetUtil do tipo de acesso "TCP/IP".
 */
public class NetUtilTCPIPTest
{
	@Test
	public void servicoAtivoSoComServidorOuvindo() throws Exception
	{
		NetUtil netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(GerenciadorDeAcesso.ACESSO_TCPIP);
		ServerSocket ouvinte = new ServerSocket(0);
		Servico servico = new Servico("127.0.0.1:" + ouvinte.getLocalPort());
		try {
			assertTrue(netUtil.servicoAtivo(servico, 5000));
		} finally {
			ouvinte.close();
		}
		// Checked after the listener is closed, so the same address is now expected to be
		// inactive.
		assertFalse(netUtil.servicoAtivo(servico, 5000));
	}

	@Test
	public void localhostViraOEnderecoDaMaquinaEONomeFica() throws Exception
	{
		NetUtil netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(GerenciadorDeAcesso.ACESSO_TCPIP);
		String endereco = InetAddress.getLocalHost().getHostAddress();
		assertEquals(endereco, netUtil.getHostUnico(new Host("localhost")).getEndereco());

		// Expected result: the name "Caixa" comes back as "caixa", and the host part becomes the
		// address while port 7001 is kept.
		Servico unico = netUtil.getServicoUnico(new ServicoNomeado(new Host("localhost"), "7001", "Caixa"));
		assertEquals("caixa", ((ServicoNomeado) unico).getNomeServico());
		assertEquals(endereco + ":7001", ((ServicoNomeado) unico).toStrServico());
	}
}

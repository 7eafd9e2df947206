/*
 * Checks that the "SSL/TLS" access type builds a working server and connector from parameter maps.
 * One server is started for the whole class, using a key store that ArmazensSSL makes in a
 * temporary folder, and it answers through ECO. Each test builds its own connector from a trust
 * store. One test sends a line and expects it echoed back. The other uses a trust store without
 * the server's certificate and expects the connection to be refused with COM028.
 */
package com.fensaro.services.communication.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.util.StreamUtil;

import java.io.File;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A3: o tipo de acesso "SSL/TLS" monta servidor e conector a partir do mapa de parametros.
 */
public class AcessoSSLTest
{
	@ClassRule
	public static TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * Shared by all tests: created in iniciaServidor and stopped in finalizaServidor.
	 */
	private static ArmazensSSL armazens;
	private static Servidor servidor;
	private static Servico servico;

	/** Responde cada linha recebida com "eco: " e a linha. */
	private static final TratadorDeConexoesDeEntrada ECO = new TratadorDeConexoesDeEntrada() {
		// Each accepted connection gets a thread that handles exactly one line and then closes. On
		// any failure it still tries to close, ignoring a second error.
		public Thread getThreadConexaoEntrada(final Conector conexao) {
			return new Thread() {
				public void run() {
					try {
						String linha = StreamUtil.readLine(conexao.getFluxoEntrada());
						StreamUtil.writeLine(conexao.getFluxoSaida(), "eco: " + linha);
						conexao.fechaConexao();
					} catch (Exception e) {
						try { conexao.fechaConexao(); } catch (Exception e2) {}
					}
				}
			};
		}
	};

	@BeforeClass
	public static void iniciaServidor() throws Exception
	{
		// Generates fresh key stores under the class folder, so no key files need to exist in the
		// project.
		armazens = new ArmazensSSL(pasta.getRoot());
		HashMap params = new HashMap();
		params.put("SSL.arquivoKeyStore", armazens.keyStore.getPath());
		params.put("SSL.chaveKeyStore", ArmazensSSL.SENHA);
		params.put("SSL.tipoKeyStore", "PKCS12");
		params.put("SSL.protocolo", "TLS");
		// A free loopback port is picked, and its socket closed, just before the server binds it
		// here.
		servico = new Servico("127.0.0.1:" + ProcessoTestador.portaLivre());
		servidor = GerenciadorDeAcesso.getInstanciaServidor(GerenciadorDeAcesso.ACESSO_SSLTLS, servico, ECO, 5, params);
	}

	@AfterClass
	public static void finalizaServidor()
	{
		servidor.finalizarServidor();
	}

	/**
	 * Only the trust store varies between tests. The password and PKCS12 type match what
	 * ArmazensSSL wrote.
	 */
	private static Conector conector(File trustStore) throws Exception
	{
		HashMap params = new HashMap();
		params.put("SSL.arquivoTrustStore", trustStore.getPath());
		params.put("SSL.chaveTrustStore", ArmazensSSL.SENHA);
		params.put("SSL.tipoTrustStore", "PKCS12");
		return GerenciadorDeAcesso.getInstanciaConector(GerenciadorDeAcesso.ACESSO_SSLTLS, servico, params);
	}

	@Test
	public void linhaAtravessaConexaoTLS() throws Exception
	{
		Conector conector = conector(armazens.trustStore);
		// The timeout keeps the read below from blocking forever if the handshake or the echo
		// fails.
		conector.setTimeout(10000);
		conector.abreConexao();
		StreamUtil.writeLine(conector.getFluxoSaida(), "ola TLS");
		assertEquals("eco: ola TLS", StreamUtil.readLine(conector.getFluxoEntrada()));
		conector.fechaConexao();
	}

	@Test
	public void trustStoreSemOCertificadoRecusaAConexao() throws Exception
	{
		Conector conector = conector(armazens.trustStoreErrado);
		try {
			conector.abreConexao();
			fail("a conexao nao deveria abrir");
		} catch (ExcecaoConexaoRecusada e) {
			assertEquals("COM028", e.getMessage());
		}
	}
}

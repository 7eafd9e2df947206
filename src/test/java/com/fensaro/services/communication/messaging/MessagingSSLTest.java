/*
 * Runs a TestadorMessaging server and a client as separate JVMs, both set to SSL/TLS access and
 * sharing one pair of PKCS12 key and trust stores, then checks that a synchronous round and an
 * asynchronous sequential round both complete. Each side's configuration is written to its folder
 * before its process starts, and the rounds are driven through TestadorMessagingTest's helpers.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.ProcessoTestador;
import com.fensaro.services.communication.access.ArmazensSSL;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * B9: servidor e cliente do TestadorMessaging com o tipo de acesso SSL/TLS.
 */
public class MessagingSSLTest
{
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private void configuracao(File dir, int porta, ArmazensSSL armazens) throws Exception
	{
		// Both sides get the same keystore and truststore with the same password, so each side
		// trusts the certificate the other presents.
		ProcessoTestador.configuracao(dir, porta, "tipoAcesso", "SSL/TLS",
				"SSL.arquivoKeyStore", armazens.keyStore.getPath(), "SSL.chaveKeyStore", ArmazensSSL.SENHA,
				"SSL.tipoKeyStore", "PKCS12", "SSL.arquivoTrustStore", armazens.trustStore.getPath(),
				"SSL.chaveTrustStore", ArmazensSSL.SENHA, "SSL.tipoTrustStore", "PKCS12", "SSL.protocolo", "TLS");
	}

	@Test
	public void sincronasEAssincronasSobreTLS() throws Exception
	{
		ArmazensSSL armazens = new ArmazensSSL(pasta.getRoot());
		File dirServidor = pasta.newFolder("servidor");
		File dirCliente = pasta.newFolder("cliente");
		int porta = ProcessoTestador.portaLivre();
		configuracao(dirServidor, porta, armazens);
		// The client also needs its own free port in its configuration, even though it only
		// connects to the server's port.
		configuracao(dirCliente, ProcessoTestador.portaLivre(), armazens);

		ProcessoTestador servidor = ProcessoTestador.servidorMessaging(dirServidor);
		try {
			ProcessoTestador c = TestadorMessagingTest.cliente(dirCliente, new String[0], "C", "", "N", "N", "127.0.0.1:" + porta);
			TestadorMessagingTest.rodada(c, "5", "S", "S", "");
			TestadorMessagingTest.rodada(c, "5", "A", "S", "N", "");
			TestadorMessagingTest.termina(c);
		} finally {
			// Runs even when a round's assertion fails, so the server JVM never outlives the test.
			servidor.encerra();
		}
	}
}

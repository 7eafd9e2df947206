/*
 * Creates PKCS12 stores in the given folder by running the JVM's keytool, all with the password
 * SENHA. It makes the server key pair, a trust store with the server certificate, and a trust
 * store holding only the certificate of an unrelated key pair. The wrong trust store lets tests
 * check that a server whose certificate is absent is refused.
 */
package com.fensaro.services.communication.access;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * KeyStores de teste feitos com o keytool da JVM: a chave do servidor, um TrustStore com o seu
 * certificado e outro TrustStore com o certificado de uma chave qualquer.
 */
public class ArmazensSSL
{
	public static final String SENHA = "segredo";

	public final File keyStore;
	public final File trustStore;
	public final File trustStoreErrado;

	public ArmazensSSL(File dir) throws Exception
	{
		keyStore = new File(dir, "servidor.p12");
		trustStore = new File(dir, "confianca.p12");
		trustStoreErrado = new File(dir, "confianca-errada.p12");
		File outro = new File(dir, "outro.p12");
		File cerServidor = new File(dir, "servidor.cer");
		File cerOutro = new File(dir, "outro.cer");

		// Both key pairs must exist before their certificates are exported, and the exported files
		// must exist before they are imported. A validity of two days covers a test run.
		keytool("-genkeypair", "-alias", "servidor", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-validity", "2", "-keystore", keyStore.getPath());
		keytool("-genkeypair", "-alias", "outro", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=outro",
				"-validity", "2", "-keystore", outro.getPath());
		keytool("-exportcert", "-alias", "servidor", "-file", cerServidor.getPath(), "-keystore", keyStore.getPath());
		keytool("-exportcert", "-alias", "outro", "-file", cerOutro.getPath(), "-keystore", outro.getPath());
		keytool("-importcert", "-noprompt", "-alias", "servidor", "-file", cerServidor.getPath(), "-keystore", trustStore.getPath());
		keytool("-importcert", "-noprompt", "-alias", "outro", "-file", cerOutro.getPath(), "-keystore", trustStoreErrado.getPath());
	}

	/**
	 * Runs keytool from java.home and appends the store type and password to every call. If the
	 * exit code is not zero, the test fails with the full command in the message.
	 */
	private static void keytool(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		cmd.addAll(Arrays.asList(args));
		cmd.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", SENHA));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().skip(Long.MAX_VALUE);
		assertEquals("keytool " + cmd, 0, p.waitFor());
	}
}

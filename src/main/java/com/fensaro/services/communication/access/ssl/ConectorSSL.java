package com.fensaro.services.communication.access.ssl;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.tcpip.ConectorTCPIP;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Implementação do conector para conexões SSL/TLS sobre TCP/IP.
 * <p>
 * O contexto SSL e' montado a partir do mapa de parametros, com as chaves de
 * <code>ConstantesParametrosContextoSSL</code>.
 */
public class ConectorSSL extends ConectorTCPIP implements ConstantesParametrosContextoSSL
{
	/**
	 * @param remoto Identificação do serviço remoto.
	 * @param params Parametros do contexto SSL (ver <code>ConstantesParametrosContextoSSL</code>).
	 *
	 * @throws ExcecaoParametroInvalido Se o serviço remoto for null.
	 */
	public ConectorSSL(Servico remoto, HashMap params)
		throws ExcecaoParametroInvalido
	{
		super(remoto, params);
	}


	protected Socket criarSocket(String hostRemoto, int portaSvcRemoto, int timeout)
		throws Exception
	{
		return iniciarSSL(super.criarSocket(hostRemoto, portaSvcRemoto, timeout), hostRemoto, portaSvcRemoto, timeout);
	}


	protected Socket criarSocket(String hostRemoto, int portaSvcRemoto, java.net.InetAddress endLocal, int portaLocal, int timeout)
		throws Exception
	{
		return iniciarSSL(super.criarSocket(hostRemoto, portaSvcRemoto, endLocal, portaLocal, timeout), hostRemoto, portaSvcRemoto, timeout);
	}


	/**
	 * Coloca a camada SSL sobre o socket ja' conectado e realiza o handshake, para que um
	 * certificado nao aceito recuse a conexao ja' na abertura.
	 */
	private Socket iniciarSSL(Socket socket, String hostRemoto, int portaSvcRemoto, int timeout)
		throws Exception
	{
		try
		{
			SSLSocket ssl = (SSLSocket) criarContextoSSL(params).getSocketFactory()
				.createSocket(socket, hostRemoto, portaSvcRemoto, true);

			// Mesma regra de timeout da conexao: padrao de 10 s, sem limite em TO_CONEXAO_LIVRE.
			ssl.setSoTimeout(timeout <= 0 ? 10000 : (timeout == TO_CONEXAO_LIVRE ? 0 : timeout));
			ssl.startHandshake();

			return ssl;
		}
		catch (Exception e)
		{
			try { socket.close(); } catch (Exception e2) {}
			throw e;
		}
	}


	/**
	 * Monta o contexto SSL a partir do mapa de parametros. Sem KeyStore ou TrustStore, usa os
	 * padroes da JVM.
	 */
	static SSLContext criarContextoSSL(HashMap params)
		throws Exception
	{
		KeyManager[] keyManagers = null;
		TrustManager[] trustManagers = null;

		KeyStore keyStore = carregarKeyStore(params, PARAM_SSL_ARQUIVO_KEYSTORE, PARAM_SSL_CHAVE_KEYSTORE, PARAM_SSL_TIPO_KEYSTORE);
		if (keyStore != null)
		{
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, senha(params, PARAM_SSL_CHAVE_KEYSTORE));
			keyManagers = kmf.getKeyManagers();
		}

		KeyStore trustStore = carregarKeyStore(params, PARAM_SSL_ARQUIVO_TRUSTSTORE, PARAM_SSL_CHAVE_TRUSTSTORE, PARAM_SSL_TIPO_TRUSTSTORE);
		if (trustStore != null)
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			trustManagers = tmf.getTrustManagers();
		}

		String protocolo = (String) params.get(PARAM_SSL_PROTOCOLO);
		SSLContext contexto = SSLContext.getInstance(protocolo == null ? "TLS" : protocolo);
		contexto.init(keyManagers, trustManagers, null);

		return contexto;
	}


	private static KeyStore carregarKeyStore(HashMap params, String paramArquivo, String paramChave, String paramTipo)
		throws Exception
	{
		String arquivo = (String) params.get(paramArquivo);
		if (arquivo == null) return null;

		String tipo = (String) params.get(paramTipo);
		KeyStore ks = KeyStore.getInstance(tipo == null ? KeyStore.getDefaultType() : tipo);

		InputStream in = new FileInputStream(arquivo);
		try
		{
			ks.load(in, senha(params, paramChave));
		}
		finally
		{
			in.close();
		}
		return ks;
	}


	private static char[] senha(HashMap params, String paramChave)
	{
		String chave = (String) params.get(paramChave);
		return (chave == null ? null : chave.toCharArray());
	}
}

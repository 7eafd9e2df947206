package com.fensaro.services.communication.access.ssl;

/**
 * Chaves do mapa de parametros de onde o acesso SSL/TLS monta o seu contexto SSL.
 */
public interface ConstantesParametrosContextoSSL
{
	/** Caminho do arquivo do KeyStore (chave e certificado locais). */
	String PARAM_SSL_ARQUIVO_KEYSTORE = "SSL.arquivoKeyStore";
	/** Senha do KeyStore. */
	String PARAM_SSL_CHAVE_KEYSTORE = "SSL.chaveKeyStore";
	/** Tipo do KeyStore (ex.: JKS, PKCS12); sem ele, o tipo padrao da JVM. */
	String PARAM_SSL_TIPO_KEYSTORE = "SSL.tipoKeyStore";
	/** Caminho do arquivo do TrustStore (certificados aceitos do outro lado). */
	String PARAM_SSL_ARQUIVO_TRUSTSTORE = "SSL.arquivoTrustStore";
	/** Senha do TrustStore. */
	String PARAM_SSL_CHAVE_TRUSTSTORE = "SSL.chaveTrustStore";
	/** Tipo do TrustStore; sem ele, o tipo padrao da JVM. */
	String PARAM_SSL_TIPO_TRUSTSTORE = "SSL.tipoTrustStore";
	/** Protocolo do contexto SSL (ex.: TLS, TLSv1.2); sem ele, TLS. */
	String PARAM_SSL_PROTOCOLO = "SSL.protocolo";
}

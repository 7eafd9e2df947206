/*
 * Immutable, package-private record that pairs an access-type name with its four implementing
 * classes: server, connector, `NetUtil` and proxy authentication. The constructor stores the
 * values exactly as given. It checks neither for null nor that each class extends `Servidor`,
 * `Conector`, `NetUtil` or `AutenticacaoProxy`.
 */
package com.fensaro.services.communication.access;

/**
 * Um tipo de acesso pelo nome e pelas classes que o implementam.
 */
final class TipoDeAcesso
{
	private final String nome;
	private final Class classeServidor;
	private final Class classeConector;
	private final Class classeNetUtil;
	private final Class classeAutenticacaoProxy;


	TipoDeAcesso(String nome, Class classeServidor, Class classeConector, Class classeNetUtil,
			Class classeAutenticacaoProxy)
	{
		this.nome = nome;
		this.classeServidor = classeServidor;
		this.classeConector = classeConector;
		this.classeNetUtil = classeNetUtil;
		this.classeAutenticacaoProxy = classeAutenticacaoProxy;
	}


	String getNome()
	{
		return nome;
	}

	Class getClasseServidor()
	{
		return classeServidor;
	}

	Class getClasseConector()
	{
		return classeConector;
	}

	Class getClasseNetUtil()
	{
		return classeNetUtil;
	}

	Class getClasseAutenticacaoProxy()
	{
		return classeAutenticacaoProxy;
	}
}

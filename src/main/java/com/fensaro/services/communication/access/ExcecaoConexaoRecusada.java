/*
 * Signals that the remote service refused the connection; `Conector.abreConexao` and
 * `implAbreConexao` declare it, with the error code as message.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * A conexao com o servico remoto foi recusada.
 */
public class ExcecaoConexaoRecusada extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 987468472434518120L;

	public ExcecaoConexaoRecusada(String codigo)
	{
		super(codigo);
	}

	/**
	 * The base `toString` appends `detalhe` in brackets, and `getCause` returns this exception
	 * when `causa` is null.
	 */
	public ExcecaoConexaoRecusada(String codigo, String detalhe, Throwable causa)
	{
		super(codigo, detalhe, causa);
	}
}

/*
 * Signals a failure creating the message controller; its three constructors carry an error code, a
 * cause, or both up to ExcecaoComunicacao.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Erro ao instanciar o controlador de mensagens.
 */
public class ExcecaoErroInstanciacaoControlador extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 4393417917611314748L;

	public ExcecaoErroInstanciacaoControlador(String codigo)
	{
		super(codigo);
	}

	public ExcecaoErroInstanciacaoControlador(String codigo, Throwable causa)
	{
		super(codigo, causa);
	}

	/**
	 * Carries only the wrapped cause, with no error code of its own.
	 */
	public ExcecaoErroInstanciacaoControlador(Throwable causa)
	{
		super(causa);
	}
}

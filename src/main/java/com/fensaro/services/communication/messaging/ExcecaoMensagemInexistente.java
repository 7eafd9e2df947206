/*
 * Signals that a message, or its destination, does not exist; it carries an error code and,
 * optionally, the underlying cause.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * A mensagem (ou o seu destino) nao existe.
 */
public class ExcecaoMensagemInexistente extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 1423060791823400989L;

	public ExcecaoMensagemInexistente(String codigo)
	{
		super(codigo);
	}

	public ExcecaoMensagemInexistente(String codigo, Throwable causa)
	{
		super(codigo, causa);
	}
}

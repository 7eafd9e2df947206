package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Erro no envio de uma mensagem; a mensagem e' o codigo do erro.
 */
public class ExcecaoErroEnvioMensagem extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 5652777653460248609L;

	public ExcecaoErroEnvioMensagem(String codigo)
	{
		super(codigo);
	}

	public ExcecaoErroEnvioMensagem(String codigo, Throwable causa)
	{
		super(codigo, causa);
	}
}

package com.fensaro.services.communication.cellular;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Erro no envio de uma mensagem celular; a mensagem e' o codigo do erro.
 */
public class ExcecaoErroEnvioMensagemCelular extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 1175271149944840544L;

	public ExcecaoErroEnvioMensagemCelular(String codigo)
	{
		super(codigo);
	}

	public ExcecaoErroEnvioMensagemCelular(String codigo, Throwable causa)
	{
		super(codigo, causa);
	}
}

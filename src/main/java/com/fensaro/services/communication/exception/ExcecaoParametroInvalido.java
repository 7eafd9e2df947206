package com.fensaro.services.communication.exception;

/**
 * Parametro invalido; a mensagem e' o codigo do erro (ex.: "COM009").
 */
public class ExcecaoParametroInvalido extends ExcecaoComunicacao
{
	private static final long serialVersionUID = -3342081954626170535L;

	public ExcecaoParametroInvalido(String codigo)
	{
		super(codigo);
	}

	public ExcecaoParametroInvalido(String codigo, String detalhe)
	{
		super(codigo, detalhe);
	}
}

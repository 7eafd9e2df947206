package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Erro ao instanciar o NetUtil do tipo de acesso.
 */
public class ExcecaoErroInstanciacaoNetUtil extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 4932823131697849496L;

	public ExcecaoErroInstanciacaoNetUtil(Throwable causa)
	{
		super(causa);
	}
}

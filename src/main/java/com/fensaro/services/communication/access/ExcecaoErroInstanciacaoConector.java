package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Erro ao instanciar o conector do tipo de acesso.
 */
public class ExcecaoErroInstanciacaoConector extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 7358919768142967396L;

	public ExcecaoErroInstanciacaoConector(Throwable causa)
	{
		super(causa);
	}
}

package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Erro ao instanciar o servidor do tipo de acesso.
 */
public class ExcecaoErroInstanciacaoServidor extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 3478176897228563326L;

	public ExcecaoErroInstanciacaoServidor(Throwable causa)
	{
		super(causa);
	}
}

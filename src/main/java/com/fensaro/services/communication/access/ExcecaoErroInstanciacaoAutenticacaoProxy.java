package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Erro ao instanciar a autenticacao de proxy do tipo de acesso.
 */
public class ExcecaoErroInstanciacaoAutenticacaoProxy extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 1562332680899109865L;

	public ExcecaoErroInstanciacaoAutenticacaoProxy(Throwable causa)
	{
		super(causa);
	}

	public ExcecaoErroInstanciacaoAutenticacaoProxy(String codigo, Throwable causa)
	{
		super(codigo, causa);
	}
}

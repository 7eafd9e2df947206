package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * O servico remoto do conector nao foi definido.
 */
public class ExcecaoServicoNaoDefinido extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 7251988455239843778L;

	public ExcecaoServicoNaoDefinido(String codigo)
	{
		super(codigo);
	}
}

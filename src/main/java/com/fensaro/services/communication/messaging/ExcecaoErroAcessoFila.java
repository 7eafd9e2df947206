package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Erro de acesso a uma fila ou repositorio de mensagens em disco.
 */
public class ExcecaoErroAcessoFila extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 8225253149402519150L;

	public ExcecaoErroAcessoFila(String codigo)
	{
		super(codigo);
	}

	public ExcecaoErroAcessoFila(String codigo, Throwable causa)
	{
		super(codigo, causa);
	}
}

package com.fensaro.services.communication.exception;

/**
 * Objeto (arquivo, mensagem, configuracao) inexistente; a mensagem e' o codigo do erro.
 */
public class ExcecaoObjetoInexistente extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 6712853904470182416L;

	public ExcecaoObjetoInexistente(String codigo)
	{
		super(codigo);
	}

	public ExcecaoObjetoInexistente(String codigo, String detalhe)
	{
		super(codigo, detalhe);
	}
}

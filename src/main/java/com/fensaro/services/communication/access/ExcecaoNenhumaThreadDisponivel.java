package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Nao ha' thread disponivel para tratar a conexao de entrada.
 */
public class ExcecaoNenhumaThreadDisponivel extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 1473652943149239402L;

	public ExcecaoNenhumaThreadDisponivel(String codigo)
	{
		super(codigo);
	}
}

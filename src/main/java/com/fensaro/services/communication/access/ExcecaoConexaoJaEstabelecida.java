package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * A conexao do conector ja' esta' estabelecida.
 */
public class ExcecaoConexaoJaEstabelecida extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 3033240277961110859L;

	public ExcecaoConexaoJaEstabelecida()
	{
		super();
	}
}

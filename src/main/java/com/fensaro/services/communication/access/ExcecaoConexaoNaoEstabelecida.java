package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * A conexao do conector nao esta' estabelecida.
 */
public class ExcecaoConexaoNaoEstabelecida extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 6569013798994464392L;

	public ExcecaoConexaoNaoEstabelecida()
	{
		super();
	}
}

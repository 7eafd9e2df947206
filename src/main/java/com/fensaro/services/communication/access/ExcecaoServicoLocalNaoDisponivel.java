/*
 * Signals that the local service, named in the detail, is unavailable; `Conector.abreConexao`
 * declares it, so opening a connection can fail here.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * O servico local (detalhe) nao esta' disponivel.
 */
public class ExcecaoServicoLocalNaoDisponivel extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 5894632955783819527L;

	public ExcecaoServicoLocalNaoDisponivel(String codigo, String detalhe, Throwable causa)
	{
		super(codigo, detalhe, causa);
	}
}

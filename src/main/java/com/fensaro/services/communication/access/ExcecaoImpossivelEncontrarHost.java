/*
 * Thrown when a host cannot be identified; `Conector.abreConexao`, `NetUtil.getHostUnico` and
 * `NetUtil.getServicoUnico` declare it, carrying code, host detail and cause.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * O host (detalhe) nao pode ser identificado.
 */
public class ExcecaoImpossivelEncontrarHost extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 6108938014718850102L;

	public ExcecaoImpossivelEncontrarHost(String codigo, String detalhe, Throwable causa)
	{
		super(codigo, detalhe, causa);
	}
}

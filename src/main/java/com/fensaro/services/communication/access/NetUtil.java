package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

/**
 * Configuracoes de rede especificas de cada tipo de acesso.
 */
public abstract class NetUtil
{
	/**
	 * Devolve o endereco unico, no tipo de acesso, do host informado.
	 */
	public abstract Host getHostUnico(Host host)
		throws ExcecaoImpossivelEncontrarHost;

	/**
	 * Devolve o servico com o endereco unico de seu host.
	 */
	public abstract Servico getServicoUnico(Servico servico)
		throws ExcecaoImpossivelEncontrarHost;

	/**
	 * Indica se e' possivel conectar ao servico.
	 */
	public abstract boolean servicoAtivo(Servico servico)
		throws ExcecaoParametroInvalido;

	/**
	 * Indica se e' possivel conectar ao servico dentro do timeout (ms) informado.
	 */
	public abstract boolean servicoAtivo(Servico servico, int timeoutConexao)
		throws ExcecaoParametroInvalido;
}

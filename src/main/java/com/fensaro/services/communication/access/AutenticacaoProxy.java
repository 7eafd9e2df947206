package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

/**
 * Autenticacao de usuario em um <i>proxy</i> da rede.
 */
public abstract class AutenticacaoProxy
{
	/** Endereco de rede do <i>proxy</i>. */
	protected Servico servico;
	protected String usuario;
	protected String senha;


	/**
	 * @param servico Endereco de rede do <i>proxy</i>.
	 * @param usuario Nome do usuario no <i>proxy</i>.
	 * @param senha Senha do usuario no <i>proxy</i>.
	 *
	 * @throws ExcecaoParametroInvalido Se algum parametro for null.
	 */
	protected AutenticacaoProxy(Servico servico, String usuario, String senha)
		throws ExcecaoParametroInvalido
	{
		if (servico == null) throw new ExcecaoParametroInvalido("COM009");
		if (usuario == null || senha == null) throw new ExcecaoParametroInvalido("COM033");

		this.servico = servico;
		this.usuario = usuario;
		this.senha = senha;
	}


	/**
	 * Passa a usar o <i>proxy</i> na rede.
	 */
	public abstract void ativaProxy();

	/**
	 * Deixa de usar o <i>proxy</i> na rede, restaurando a configuracao anterior.
	 */
	public abstract void desativaProxy();

	/**
	 * Devolve o valor do <i>header</i> de autenticacao no <i>proxy</i>.
	 */
	public abstract String getAutorizacao();


	public Servico getServico()
	{
		return servico;
	}
}

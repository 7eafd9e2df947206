package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.util.HashMap;

/**
 * Servidor de acesso: recebe as conexoes de entrada no servico local e as repassa ao
 * <code>TratadorDeConexoesDeEntrada</code>.
 */
public abstract class Servidor
{
	protected Servico servicoLocal;
	protected TratadorDeConexoesDeEntrada tratadorConexoes;
	protected HashMap params;
	/** Lido pelas threads do servidor, que terminam quando ele passa a true. */
	protected volatile boolean servidorFinalizado = false;


	/**
	 * @param local Servico local.
	 * @param tratador Tratador das conexoes de entrada.
	 * @param maxConexoes Numero maximo de conexoes aguardando atendimento.
	 * @param params Parametros do tipo de acesso (pode ser null).
	 *
	 * @throws ExcecaoParametroInvalido Se o tratador for null.
	 */
	protected Servidor(Servico local, TratadorDeConexoesDeEntrada tratador, int maxConexoes, HashMap params)
		throws ExcecaoParametroInvalido
	{
		if (tratador == null) throw new ExcecaoParametroInvalido("COM031");

		this.servicoLocal = local;
		this.tratadorConexoes = tratador;
		this.params = (params == null ? new HashMap() : params);
	}


	/**
	 * Finaliza o servidor: nenhuma conexao de entrada e' mais aceita.
	 */
	public void finalizarServidor()
	{
		servidorFinalizado = true;
	}


	public Servico getServicoLocal()
	{
		return servicoLocal;
	}


	/**
	 * Atualiza a identificacao do servico local (ex.: com o nome do servico).
	 *
	 * @throws ExcecaoParametroInvalido Se o servico for null.
	 */
	public void setServicoLocal(Servico servicoLocal)
		throws ExcecaoParametroInvalido
	{
		if (servicoLocal == null) throw new ExcecaoParametroInvalido("COM009");

		this.servicoLocal = servicoLocal;
	}
}

package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;

/**
 * Conexao fixa (permanente) com um servico remoto, mantida aberta para o envio (sainte) ou o
 * recebimento (entrante) de mensagens.
 */
final class ConexaoFixa
{
	private Conector conector;
	private Servico servicoRemoto;
	private boolean local;
	private int sentido;

	/**
	 * @param conector Conector da conexao.
	 * @param servicoRemoto Servico na outra ponta.
	 * @param local Se a conexao e' mantida pelo lado local (ou pelo remoto).
	 * @param sentido 1 = sainte, 2 = entrante.
	 */
	ConexaoFixa(Conector conector, Servico servicoRemoto, boolean local, int sentido)
	{
		this.conector = conector;
		this.servicoRemoto = servicoRemoto;
		this.local = local;
		this.sentido = sentido;
	}

	Conector getConector()
	{
		return conector;
	}

	/**
	 * Troca o conector; null invalida a conexao.
	 */
	void setConexao(Conector conector)
	{
		this.conector = conector;
	}

	Servico getServicoRemoto()
	{
		return servicoRemoto;
	}

	boolean isLocal()
	{
		return local;
	}

	int getSentido()
	{
		return sentido;
	}
}

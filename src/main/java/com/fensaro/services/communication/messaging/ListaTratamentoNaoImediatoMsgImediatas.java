package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.util.Vector;

/**
 * Esta classe implementa uma lista de cadastro de tratadores de mensagens nao-imediatas para mensagens imediatas.
 *
 */
class ListaTratamentoNaoImediatoMsgImediatas
{
	// ////////////////////////////////////////////////////////////
	// ------------------------------------------------------------
	// campos internos
	// ------------------------------------------------------------
	// ////////////////////////////////////////////////////////////

	/**
	 * Lista de nomes de classes de mensagens imediatas para um tratamento nao-imediato
	 */
	private Vector listaMsg = new Vector();

	/**
	 * Lista de respostas padrao a classes de mensagens imediatas para um
	 * tratamento nao-imediato
	 */
	private Vector listaResp = new Vector();

	/**
	 * Lista de objetos que tratam classes de mensagens imediatas para
	 * um tratamento nao-imediato
	 */
	private Vector listaTrat = new Vector();

	// ////////////////////////////////////////////////////////////
	// ------------------------------------------------------------
	// metodos de cadastro e localizacao
	// ------------------------------------------------------------
	// ////////////////////////////////////////////////////////////

	/**
	 * Cadastra uma mensagem imediata para ser tratada em segundo plano
	 * 
	 * @param msg
	 *            a mensagem imediata que vai ser tratada em plano de fundo
	 * @param resp
	 *            uma resposta padrao para a mensagem (que nao pode ser
	 *            imediata), que funcionara' como confirmacao de leitura da
	 *            mensagem
	 * @param trat
	 *            um objeto de tratamento de fundo que vai receber um Runnable
	 *            para tratar uma mensagem imediatamente
	 * 
	 * @exception
	 *                ExcecaoParametroInvalido se 'msg' nao for uma classe de
	 *                mensagem ou se o objeto 'trat' for nulo
	 */
	synchronized void cadastrarMensagemImediataParaTratadorNaoImediato(Class msg,
			Mensagem resp,
			TratadorDeMensagensNaoImediatas trat) throws ExcecaoParametroInvalido
	{
		// verifica se parametros sao validos

		if (!Mensagem.class.isAssignableFrom(msg))
		{
			// A null msg never reaches this, because Class.isAssignableFrom(null) throws
			// NullPointerException first.
			throw new ExcecaoParametroInvalido("EX14",
					"parametro 'msg' nao e' uma mensagem");
		}

		if (trat == null)
		{
			throw new ExcecaoParametroInvalido("EX14",
					"parametro 'trat' e' nulo");
		}

		// insere nas listas de cadastro

		listaMsg.add(msg.getName());
		// The three lists are parallel: index i in each belongs to one registration, so they must
		// always be appended and read together. resp is not checked and may be null.
		listaResp.add(resp);
		listaTrat.add(trat);
	}

	// ----------------------------------------------------------------

	/**
	 * Procura o objeto de tratamento nao imediato de uma mensagem
	 * imediata
	 * 
	 * @param msg
	 *            a classe de mensagem imediata que deve, em algum momento, ser
	 *            tratada em segundo plano
	 * 
	 * @return o objeto TratadorDeMensagensNaoImediatas cadastrado para tratar
	 *         a classe de mensagem imediata em segundo plano, ou nulo se a
	 *         classe nao foi cadastrada
	 */
	synchronized TratadorDeMensagensNaoImediatas obterTratadorMsg(Class msg)
	{
		// verifica se parametro e' valido

		if (msg == null || !Mensagem.class.isAssignableFrom(msg))
		{
			// Null or non-message classes give null, the same as an unregistered class.
			return null;
		}

		// varre a lista de classes cadastradas

		for (int i = 0; i < listaMsg.size(); i++)
		{
			// Matching is by class name, and the first registration wins. Registering a class
			// again appends an entry the lookups never reach.
			if (listaMsg.get(i)
					.equals(msg.getName()))
				return (TratadorDeMensagensNaoImediatas) listaTrat.get(i);
		}

		// se nao achou ninguem devolve null

		return null;
	}

	// ----------------------------------------------------------------

	/**
	 * Procura a mensagem padrao de resposta para uma mensagem imediata
	 * 
	 * @param msg
	 *            a classe de mensagem imediata que deve, em algum momento, ser
	 *            tratada em segundo plano
	 * 
	 * @return a mensagem padrao de resposta para um pedido de tratamento em
	 *         segundo plano de algum objeto TratadorDemensagens para a classe de
	 *         mensagem imediata 'msg', ou nulo se a classe nao foi cadastrada
	 */
	synchronized Mensagem obterRespostaPadraoMsg(Class msg)
	{
		// verifica se parametro e' valido

		if (msg == null || !Mensagem.class.isAssignableFrom(msg))
		{
			return null;
		}

		// varre a lista de classes cadastradas

		for (int i = 0; i < listaMsg.size(); i++)
		{
			// Uses the same index as obterTratadorMsg. A null here can mean either unregistered or
			// registered with a null resp.
			if (listaMsg.get(i)
					.equals(msg.getName()))
				return (Mensagem) listaResp.get(i);
		}

		// se nao achou ninguem devolve null

		return null;
	}

}

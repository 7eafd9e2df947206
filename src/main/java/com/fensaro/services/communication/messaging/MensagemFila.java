package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

import java.io.Serializable;

/**
 * <p>
 * Classe que generaliza todas as mensagems presentes em fila a saber:
 * 
 * MensagemFilaComData ou MensagemRepositorio
 * 
 */
class MensagemFila implements Serializable
{
	/**
	 * Changing this value makes previously serialized queue messages unreadable.
	 */
	private static final long serialVersionUID = 3753487474690442782L;

	// -----------------------------------------------------------------

	protected Mensagem mensagem;
	protected Servico servico;
	protected long id = 0;

	/**
	 * @return Returns the id.
	 */
	long getId()
	{
		return id;
	}

	/**
	 * References are stored as given, with no null checks.
	 */
	MensagemFila(Servico servico, Mensagem mensagem, long id)
	{
		this.servico = servico;
		this.mensagem = mensagem;
		this.id = id;
	}

	/**
	 * @return Returns the mensagem.
	 */
	Mensagem getMensagem()
	{
		return mensagem;
	}

	/**
	 * @return Returns the servico.
	 */
	Servico getServico()
	{
		return servico;
	}

}

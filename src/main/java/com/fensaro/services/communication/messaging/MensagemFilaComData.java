package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

import java.util.Date;

/**
 * Classe que permite controlar o tempo da mensagem na fila, acrescentando a
 * data de criacao a MensagemFila.
 * 
 */
public class MensagemFilaComData extends MensagemFila
{
	private static final long serialVersionUID = 4475858672663255240L;
	private Date dataCriacao;

	/**
	 * Construtor da mensagem.
	 * 
	 * @param servico
	 *            Servico associado a mensagem.
	 * @param mensagem
	 *            Mensagem a ser armazenada em fila.
	 * @param id
	 *            Identificador unico da mensagem.
	 */
	public MensagemFilaComData(Servico servico, Mensagem mensagem, long id)
	{
		super(servico, mensagem, id);
		// The creation time is the moment this object is built, not when the message itself was
		// made.
		dataCriacao = new Date();
	}

	/**
	 * Construtor da mensagem.
	 * 
	 * @param msgFila
	 *            Mensagem de fila cujos servico, mensagem e id sao copiados.
	 * @param dataHora
	 *            Data em que a mensagem foi criada.
	 */
	public MensagemFilaComData(MensagemFila msgFila, Date dataHora)
	{
		// Keeps servico, mensagem and id, but the date comes from dataHora. The Date reference is
		// stored and returned without copying, so later changes to it show here.
		super(msgFila.getServico(), msgFila.getMensagem(), msgFila.getId());
		dataCriacao = dataHora;
	}

	/**
	 * Metodo que permite obter a data de criacao da mensagem.
	 * 
	 * @return Data em que a mensagem foi criada.
	 */
	public Date getDataCriacao()
	{
		return this.dataCriacao;
	}
}

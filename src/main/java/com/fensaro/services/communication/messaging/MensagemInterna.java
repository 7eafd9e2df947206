package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.access.Conector;

/**
 * Envelope local de uma mensagem interna recebida, com o conector por onde ela chegou, para o
 * <code>TratadorDeMensagensInternas</code>. Nao e' transmitido.
 */
final class MensagemInterna implements Mensagem
{
	private static final long serialVersionUID = 5520981402370113412L;

	private Mensagem msgOri;
	private transient Conector conexao;

	MensagemInterna(Mensagem msgOri, Conector conexao)
	{
		this.msgOri = msgOri;
		this.conexao = conexao;
	}

	Mensagem getMsgOri()
	{
		return msgOri;
	}

	Conector getConexao()
	{
		return conexao;
	}

	public String toString()
	{
		return String.valueOf(msgOri);
	}
}

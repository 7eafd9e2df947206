package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

/**
 * Tratador de mensagens imediatas (sincronas): a resposta volta na mesma conexao.
 */
public abstract class TratadorDeMensagensImediatas extends TratadorDeMensagens
{
	/**
	 * Trata a mensagem recebida.
	 *
	 * @param msg Mensagem recebida.
	 * @param origem Servico que enviou a mensagem.
	 * @return A resposta enviada a quem mandou a mensagem.
	 */
	public abstract Mensagem trataMensagem(Mensagem msg, Servico origem);
}

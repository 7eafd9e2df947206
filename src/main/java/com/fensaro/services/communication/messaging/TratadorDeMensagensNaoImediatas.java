package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

/**
 * Tratador de mensagens nao imediatas (assincronas), chamado a partir das filas de entrada.
 */
public abstract class TratadorDeMensagensNaoImediatas extends TratadorDeMensagens
{
	/**
	 * Trata a mensagem recebida; ao retornar, ela sai da fila.
	 *
	 * @param msg Mensagem recebida.
	 * @param origem Servico que enviou a mensagem.
	 * @throws ExcecaoTratadorOcupado Se a mensagem deve ficar na fila e ser tratada mais tarde.
	 */
	public abstract void trataMensagem(Mensagem msg, Servico origem)
		throws ExcecaoTratadorOcupado;
}

package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

import java.io.Serializable;

/**
 * Esta classe possibilita manter as mensagens aguardando seu consumo no
 * repositorio, por acrescentar o campo tempo de vida.
 * 
 */
class MensagemRepositorio extends MensagemFilaComData implements Serializable, ConstMessaging
{

	private static final long serialVersionUID = 1L;

	/**
	 * Armazena o tempo de vida maximo de uma mensagem antes de ser excluida
	 * 
	 */
	private long tempoDeVida = 86400000; // um dia

	/**
	 * Momento, em milissegundos, da ultima chamada a setTimeStamp().
	 **/
	private long timeStamp;

	/**
	 * Construtor da classe, armazena a mensagem a ser consumida.
	 * 
	 * @param servico
	 *            Descricao do servico que ira consumir a mensagem.
	 * @param mensagem
	 *            Mensagem a ser armazenada em fila.
	 * @param id
	 *            Identificacao da mensagem.
	 * @param tempoDeVida
	 *            Tempo de vida maximo da mensagem.
	 */
	MensagemRepositorio(Servico servico, Mensagem mensagem, long id, long tempoDeVida)
	{
		super(servico, mensagem, id);
		// Replaces the field's one-day default (86400000 ms = 24 × 60 × 60 × 1000), so the value
		// is in milliseconds, like timeStamp.
		this.tempoDeVida = tempoDeVida;
	}

	/**
	 * Metodo que permite obter o tempo de vida maximo de uma mensagem.
	 * 
	 * @return Tempo de vida maximo da mensagem.
	 */
	long getTempoDeVida()
	{
		return this.tempoDeVida;
	}

	/**
	 * Metodo que permite armazenar o tempo de vida maximo de uma mensagem atual.
	 * 
	 * @param tempo
	 *            Tempo de vida da mensagem.
	 */
	void setTempoDeVida(long tempo)
	{
		this.tempoDeVida = tempo;
	}

	/**
	 * Obtem o Timestamp da mensagem.
	 * 
	 * @return Tempo em milissegundos (System.currentTimeMillis()) registrado
	 *         por setTimeStamp().
	 */
	long getTimeStamp()
	{
		// Stays 0 until setTimeStamp() is called, and is separate from dataCriacao, which is set
		// at construction.
		return timeStamp;
	}

	/**
	 * Define um Timestamp a partir da hora atual.
	 */
	void setTimeStamp()
	{
		// This is wall-clock time, so a change of the system clock moves it.
		this.timeStamp = System.currentTimeMillis();
	}
}

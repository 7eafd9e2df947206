package com.fensaro.services.communication.messaging;

/**
 * Mensagem que traz uma chave propria, pela qual pode ser procurada nas filas
 * (ex.: <code>ControladorDeMensagens.isMensagemNaFilaDeSaida</code>).
 */
public interface MensagemIdentificada extends Mensagem
{
	/**
	 * @return A chave que identifica a mensagem.
	 */
	String getChave();
}

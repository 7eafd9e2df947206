package com.fensaro.services.communication.messaging;

import java.io.Serializable;

/**
 * Mensagem trocada pelo controlador de mensagens. E' transmitida serializada, por isso as
 * classes de mensagens (e o que elas contem) devem ser serializaveis. O que elas contem deve ser
 * de classes do JDK (java.lang, java.util, java.math), desta biblioteca ou do pacote da propria
 * mensagem: o controlador recusa qualquer outra classe ao receber.
 */
public interface Mensagem extends Serializable
{
}

package com.fensaro.services.communication.messaging;

import java.io.Serializable;

/**
 * Mensagem trocada pelo controlador de mensagens. E' transmitida serializada, por isso as
 * classes de mensagens (e o que elas contem) devem ser serializaveis.
 */
public interface Mensagem extends Serializable
{
}

package com.fensaro.services.communication.messaging;

/**
 * Constantes do messaging.
 */
interface ConstantesLocais
{
	/**
	 * Formatos de envio de mensagens aceitos em <code>formatoPadraoEnvio</code> e
	 * <code>formatoEnvioMsg_NNN</code>: "JavaObject" e' o objeto Java serializado.
	 */
	String[] FORMATOS_DE_ENVIO = { "JavaObject" };
}

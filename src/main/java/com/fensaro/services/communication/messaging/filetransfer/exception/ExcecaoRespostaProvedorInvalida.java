/*
 * Signals a provider reply outside the protocol, such as a non-numeric code or an unparsable LIST
 * line.
 */
package com.fensaro.services.communication.messaging.filetransfer.exception;

/**
 * Resposta do provedor fora do protocolo.
 */
public class ExcecaoRespostaProvedorInvalida extends ExcecaoTransfArquivos
{
	private static final long serialVersionUID = -5113740885627106902L;

	public ExcecaoRespostaProvedorInvalida(String detalhe)
	{
		super(detalhe);
	}
}

package com.fensaro.services.communication.messaging;

import java.io.Serializable;

/**
 * Codigo de retorno do recebimento de uma mensagem: 0 e' sucesso; os negativos sao traduzidos
 * por <code>ControladorDeMensagens.traduzCodigoErroEnvioMensagem</code>.
 */
final class RespostaEnvioMensagem implements Serializable
{
	private static final long serialVersionUID = 2916440583340147027L;

	private int retornoEnvio;

	RespostaEnvioMensagem(int retornoEnvio)
	{
		this.retornoEnvio = retornoEnvio;
	}

	int getRetornoEnvio()
	{
		return retornoEnvio;
	}
}

package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * O tratador nao pode tratar a mensagem agora; ela e' tratada de novo mais tarde.
 */
public class ExcecaoTratadorOcupado extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 6321846233750130441L;

	public ExcecaoTratadorOcupado()
	{
		super();
	}
}

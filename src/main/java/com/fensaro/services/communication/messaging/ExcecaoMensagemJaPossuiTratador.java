package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * O tipo de mensagem ja' possui um tratador.
 */
public class ExcecaoMensagemJaPossuiTratador extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 7420311935351480881L;

	public ExcecaoMensagemJaPossuiTratador()
	{
		super();
	}
}

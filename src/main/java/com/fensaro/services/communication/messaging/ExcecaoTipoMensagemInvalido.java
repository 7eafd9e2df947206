package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * A classe informada nao e' um tipo de mensagem (Mensagem).
 */
public class ExcecaoTipoMensagemInvalido extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 5081354846899610448L;

	public ExcecaoTipoMensagemInvalido()
	{
		super();
	}
}

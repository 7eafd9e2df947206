package com.fensaro.services.communication.cellular;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Erro ao instanciar o emissor de mensagens celulares.
 */
public class ExcecaoErroInstanciacaoEmissorMensagemCelular extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 8610389719074545114L;

	public ExcecaoErroInstanciacaoEmissorMensagemCelular(Throwable causa)
	{
		super(causa);
	}
}

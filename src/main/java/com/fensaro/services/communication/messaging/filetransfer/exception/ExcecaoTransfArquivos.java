package com.fensaro.services.communication.messaging.filetransfer.exception;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Erro na transferencia de arquivos; o detalhe descreve o erro para o usuario.
 */
public class ExcecaoTransfArquivos extends ExcecaoComunicacao
{
	private static final long serialVersionUID = 4190264587329920617L;

	public ExcecaoTransfArquivos(String detalhe)
	{
		super(null, detalhe);
	}
}

package com.fensaro.services.communication.messaging.filetransfer.exception;

/**
 * Erro de acesso a um arquivo local.
 */
public class ExcecaoErroAcessoArquivo extends ExcecaoTransfArquivos
{
	private static final long serialVersionUID = -1849933021761428867L;

	public ExcecaoErroAcessoArquivo(String detalhe)
	{
		super(detalhe);
	}
}

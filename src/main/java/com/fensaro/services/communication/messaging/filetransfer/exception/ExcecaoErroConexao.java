package com.fensaro.services.communication.messaging.filetransfer.exception;

/**
 * Erro na conexao com o provedor.
 */
public class ExcecaoErroConexao extends ExcecaoTransfArquivos
{
	private static final long serialVersionUID = 6601871542297614150L;

	public ExcecaoErroConexao(String detalhe)
	{
		super(detalhe);
	}
}

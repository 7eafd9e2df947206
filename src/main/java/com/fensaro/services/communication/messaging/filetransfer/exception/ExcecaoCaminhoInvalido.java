/*
 * Signals an invalid file or directory path; the detail text goes to ExcecaoTransfArquivos
 * unchanged.
 */
package com.fensaro.services.communication.messaging.filetransfer.exception;

/**
 * Caminho de arquivo ou diretorio invalido.
 */
public class ExcecaoCaminhoInvalido extends ExcecaoTransfArquivos
{
	private static final long serialVersionUID = 7702136451939217025L;

	public ExcecaoCaminhoInvalido(String detalhe)
	{
		super(detalhe);
	}
}

package com.fensaro.services.communication.messaging.filetransfer.exception;

/**
 * O provedor recusou o comando; o detalhe e' a sua resposta.
 */
public class ExcecaoComandoNegadoProvedor extends ExcecaoTransfArquivos
{
	private static final long serialVersionUID = 3387410962875313321L;

	public ExcecaoComandoNegadoProvedor(String detalhe)
	{
		super(detalhe);
	}
}

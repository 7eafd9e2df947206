/*
 * Provider side of a transfer session: it adds to the base session's local ID and connection the
 * ProvedorTransfArquivos serving it, set once at construction and read back.
 */
package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.messaging.ConexaoTransfArquivos;

/**
 * Sessao de transferencia de arquivos do lado do provedor.
 */
public final class SessaoTransfArquivosProvedor extends SessaoTransfArquivos
{
	private ProvedorTransfArquivos provedor;

	public SessaoTransfArquivosProvedor(ProvedorTransfArquivos provedor, long idSessaoLocal, ConexaoTransfArquivos conexao)
	{
		super(idSessaoLocal, conexao);
		this.provedor = provedor;
	}

	public ProvedorTransfArquivos getProvedor()
	{
		return provedor;
	}
}

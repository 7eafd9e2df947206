/*
 * Client side of a transfer session: it adds to the base session's local ID and connection the
 * ClienteTransfArquivos that owns it, set once and read back.
 */
package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.messaging.ConexaoTransfArquivos;

/**
 * Sessao de transferencia de arquivos do lado do cliente.
 */
public final class SessaoTransfArquivosCliente extends SessaoTransfArquivos
{
	private ClienteTransfArquivos cliente;

	public SessaoTransfArquivosCliente(ClienteTransfArquivos cliente, long idSessaoLocal, ConexaoTransfArquivos conexao)
	{
		super(idSessaoLocal, conexao);
		this.cliente = cliente;
	}

	public ClienteTransfArquivos getCliente()
	{
		return cliente;
	}
}

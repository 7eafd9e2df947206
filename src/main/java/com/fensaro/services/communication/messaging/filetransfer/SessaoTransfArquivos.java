package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.messaging.ConexaoTransfArquivos;

/**
 * Sessao de transferencia de arquivos: um ID local e a conexao com o outro lado.
 */
public abstract class SessaoTransfArquivos
{
	private long idSessaoLocal;
	private ConexaoTransfArquivos conexao;

	protected SessaoTransfArquivos(long idSessaoLocal, ConexaoTransfArquivos conexao)
	{
		this.idSessaoLocal = idSessaoLocal;
		this.conexao = conexao;
	}

	public long getIdSessaoLocal()
	{
		return idSessaoLocal;
	}

	public ConexaoTransfArquivos getConexao()
	{
		return conexao;
	}
}

package com.fensaro.services.communication.messaging;

/**
 * Resposta a um pedido de conexao de transferencia de arquivos, com o ID da sessao criada do
 * lado que responde.
 */
final class RespostaSolicConexaoTransfArquivos extends RespostaMensagemInterna
{
	private static final long serialVersionUID = 8862131504853092176L;

	private long idSessaoRemota;

	RespostaSolicConexaoTransfArquivos(boolean sucesso, boolean manterConexao)
	{
		super(sucesso, manterConexao);
	}

	long getIdSessaoRemota()
	{
		return idSessaoRemota;
	}

	void setIdSessaoRemota(long idSessaoRemota)
	{
		this.idSessaoRemota = idSessaoRemota;
	}
}

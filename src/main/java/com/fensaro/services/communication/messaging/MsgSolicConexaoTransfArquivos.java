package com.fensaro.services.communication.messaging;

/**
 * Pedido de conexao de transferencia de arquivos.
 */
abstract class MsgSolicConexaoTransfArquivos implements Mensagem
{
	private static final long serialVersionUID = 6427519842066409811L;

	private int tipoConexao;
	private long idSessaoOrigem;
	private long idSessaoDestino;
	private long idSessaoCmdOrigem;

	/**
	 * @param tipoConexao 1 = comandos, 2 = dados.
	 * @param idSessaoOrigem ID da sessao local de quem pede.
	 * @param idSessaoDestino ID da sessao no lado pedido (0 se ainda nao existe).
	 * @param idSessaoCmdOrigem ID da sessao de comandos de quem pede (para conexoes de dados).
	 */
	MsgSolicConexaoTransfArquivos(int tipoConexao, long idSessaoOrigem, long idSessaoDestino, long idSessaoCmdOrigem)
	{
		this.tipoConexao = tipoConexao;
		this.idSessaoOrigem = idSessaoOrigem;
		this.idSessaoDestino = idSessaoDestino;
		this.idSessaoCmdOrigem = idSessaoCmdOrigem;
	}

	int getTipoConexao()
	{
		return tipoConexao;
	}

	long getIdSessaoOrigem()
	{
		return idSessaoOrigem;
	}

	long getIdSessaoDestino()
	{
		return idSessaoDestino;
	}

	long getIdSessaoCmdOrigem()
	{
		return idSessaoCmdOrigem;
	}
}

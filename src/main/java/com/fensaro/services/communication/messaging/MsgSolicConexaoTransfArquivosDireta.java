package com.fensaro.services.communication.messaging;

/**
 * Pedido de conexao de transferencia de arquivos pela propria conexao que leva o pedido.
 */
final class MsgSolicConexaoTransfArquivosDireta extends MsgSolicConexaoTransfArquivos
{
	private static final long serialVersionUID = -2291618804707613290L;

	private boolean respReversa;

	/**
	 * @param respReversa Se a conexao responde a um pedido de conexao reversa.
	 */
	MsgSolicConexaoTransfArquivosDireta(int tipoConexao, long idSessaoOrigem, long idSessaoDestino,
			long idSessaoCmdOrigem, boolean respReversa)
	{
		super(tipoConexao, idSessaoOrigem, idSessaoDestino, idSessaoCmdOrigem);
		this.respReversa = respReversa;
	}

	boolean isRespReversa()
	{
		return respReversa;
	}
}

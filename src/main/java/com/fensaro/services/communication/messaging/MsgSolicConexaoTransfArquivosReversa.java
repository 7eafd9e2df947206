package com.fensaro.services.communication.messaging;

/**
 * Pede ao servico remoto que abra, ele mesmo, a conexao de transferencia de arquivos (usado
 * quando so' ele consegue conectar, pela conexao fixa que mantem conosco).
 */
final class MsgSolicConexaoTransfArquivosReversa extends MsgSolicConexaoTransfArquivos
{
	private static final long serialVersionUID = 1786325029516630941L;

	MsgSolicConexaoTransfArquivosReversa(int tipoConexao, long idSessaoOrigem, long idSessaoDestino, long idSessaoCmdOrigem)
	{
		super(tipoConexao, idSessaoOrigem, idSessaoDestino, idSessaoCmdOrigem);
	}
}

package com.fensaro.services.communication.messaging.filetransfer;

/**
 * Acompanha uma transferencia de arquivo (upload ou download).
 */
public interface MonitorTransfArquivos
{
	/**
	 * Informa o andamento da transferencia.
	 *
	 * @param idSessao ID da sessao local de comandos.
	 * @param nomeArq Nome do arquivo transferido.
	 * @param tamTotal Tamanho total do arquivo (bytes).
	 * @param qtdBytes Bytes ja' transferidos.
	 */
	void statusTransfArquivo(long idSessao, String nomeArq, long tamTotal, long qtdBytes);

	/**
	 * Informa que a transferencia falhou.
	 */
	void erroOcorridoTransfArquivo(long idSessao, String nomeArq);
}

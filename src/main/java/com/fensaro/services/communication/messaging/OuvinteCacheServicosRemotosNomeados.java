package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.ServicoNomeado;

/**
 * Recebe as mudancas do cache de servicos remotos nomeados.
 */
interface OuvinteCacheServicosRemotosNomeados
{
	/**
	 * @param svcOriginal Servico antes da mudanca (null se nao havia informacao no cache).
	 * @param svcNovo Servico apos a mudanca.
	 * @param sentido 1 = sainte, 2 = entrante.
	 */
	void notificacaoMudancaServicoRemotoNomeado(ServicoNomeado svcOriginal, ServicoNomeado svcNovo, int sentido);
}

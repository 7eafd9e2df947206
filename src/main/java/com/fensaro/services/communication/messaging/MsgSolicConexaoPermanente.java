package com.fensaro.services.communication.messaging;

/**
 * Pede ao servico remoto que mantenha a conexao como conexao fixa.
 */
final class MsgSolicConexaoPermanente implements Mensagem
{
	private static final long serialVersionUID = -7012851376601128335L;

	private int tipo;
	private String idServicoOrigem;

	/**
	 * @param tipo Sentido da conexao para quem pede: 1 = sainte, 2 = entrante.
	 * @param idServicoOrigem Identificador do servico local de quem pede.
	 */
	MsgSolicConexaoPermanente(int tipo, String idServicoOrigem)
	{
		this.tipo = tipo;
		this.idServicoOrigem = idServicoOrigem;
	}

	int getTipo()
	{
		return tipo;
	}
}

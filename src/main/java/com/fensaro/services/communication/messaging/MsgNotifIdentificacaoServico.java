package com.fensaro.services.communication.messaging;

/**
 * Notifica o outro lado de uma conexao fixa do nome do servico local.
 */
final class MsgNotifIdentificacaoServico implements Mensagem
{
	private static final long serialVersionUID = 3145770186225148914L;

	private String nomeServico;
	private String strIdServico;

	/**
	 * @param nomeServico Nome do servico.
	 * @param strIdServico O servico no formato "host:id".
	 */
	MsgNotifIdentificacaoServico(String nomeServico, String strIdServico)
	{
		this.nomeServico = nomeServico;
		this.strIdServico = strIdServico;
	}

	String getNomeServico()
	{
		return nomeServico;
	}

	String getStrIdServico()
	{
		return strIdServico;
	}
}

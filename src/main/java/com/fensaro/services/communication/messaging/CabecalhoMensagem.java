package com.fensaro.services.communication.messaging;

import java.io.Serializable;

/**
 * Cabecalho enviado antes de cada mensagem: quem a envia, em que formato e de que tipo ela e'.
 */
final class CabecalhoMensagem implements Serializable
{
	private static final long serialVersionUID = -6349207195427738563L;

	private String subsistemaOrigem;
	private String autenticacao;
	private String idServicoOrigem;
	private String formatoEnvio;
	private int tipoMsg;

	/**
	 * @param subsistemaOrigem Nome do servico local de origem ("CSI" quando nao tem nome).
	 * @param versao Versao do protocolo, que compoe a autenticacao "Msg versao (CSI)".
	 * @param idServicoOrigem Identificador do servico local de origem (onde recebe respostas).
	 * @param formatoEnvio Formato de envio da mensagem (ex.: "JavaObject").
	 * @param tipoMsg 1 = imediata, 2 = assincrona, 3 = assincrona prioritaria.
	 */
	CabecalhoMensagem(String subsistemaOrigem, String versao, String idServicoOrigem, String formatoEnvio, int tipoMsg)
	{
		this.subsistemaOrigem = subsistemaOrigem;
		this.autenticacao = "Msg " + versao + " (CSI)";
		this.idServicoOrigem = idServicoOrigem;
		this.formatoEnvio = formatoEnvio;
		this.tipoMsg = tipoMsg;
	}

	String getSubsistemaOrigem()
	{
		return subsistemaOrigem;
	}

	String getAutenticacao()
	{
		return autenticacao;
	}

	String getIdServicoOrigem()
	{
		return idServicoOrigem;
	}

	String getFormatoEnvio()
	{
		return formatoEnvio;
	}

	int getTipoMsg()
	{
		return tipoMsg;
	}
}

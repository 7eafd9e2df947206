package com.fensaro.services.communication.messaging;

/**
 * Resposta a uma mensagem interna: se foi atendida e se a conexao por onde chegou deve ser
 * mantida para o uso pedido.
 */
class RespostaMensagemInterna implements Mensagem
{
	private static final long serialVersionUID = -4405385766731296618L;

	private boolean sucesso;
	private boolean manterConexao;

	RespostaMensagemInterna(boolean sucesso, boolean manterConexao)
	{
		this.sucesso = sucesso;
		this.manterConexao = manterConexao;
	}

	boolean isSucesso()
	{
		return sucesso;
	}

	boolean isManterConexao()
	{
		return manterConexao;
	}
}

package com.fensaro.services.communication.messaging;

/**
 * Resposta generica a uma mensagem interna: sucesso ou falha, e um objeto de retorno opcional.
 */
final class MsgRespGenerica implements Mensagem
{
	private static final long serialVersionUID = -1269503321187307716L;

	private boolean sucesso;
	private Object objRet;

	MsgRespGenerica(boolean sucesso)
	{
		this.sucesso = sucesso;
	}

	boolean isSucesso()
	{
		return sucesso;
	}

	void setSucesso(boolean sucesso)
	{
		this.sucesso = sucesso;
	}

	Object getObjRet()
	{
		return objRet;
	}

	void setObjRet(Object objRet)
	{
		this.objRet = objRet;
	}
}

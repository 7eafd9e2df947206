package com.fensaro.services.communication.cellular;

import com.fensaro.services.communication.access.AutenticacaoProxy;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

/**
 * Emissor de mensagens para telefones celulares. As instancias sao obtidas de
 * <code>GerenciadorEmissorMensagemCelular</code>, pelo tipo de emissor.
 */
public abstract class EmissorMensagemCelular
{
    /** Autenticacao no proxy da rede (pode ser null, sem proxy). */
    protected AutenticacaoProxy proxy;

    /**
     * @param proxy Autenticacao no proxy da rede, ou null.
     */
    protected EmissorMensagemCelular(AutenticacaoProxy proxy)
    {
        this.proxy = proxy;
    }

    /**
     * Envia a mensagem, do jeito de cada emissor.
     *
     * @param codAreaDestino Codigo de area do telefone destino (10 a 99).
     * @param foneDestino Telefone destino.
     * @param remetente Nome do remetente (pode ser null).
     * @param codAreaRemetente Codigo de area do telefone do remetente (0 se nao houver).
     * @param foneRemetente Telefone do remetente (0 se nao houver).
     * @param assunto Assunto (pode ser null).
     * @param mensagem Texto da mensagem.
     *
     * @throws ExcecaoErroEnvioMensagemCelular Se o envio falhar.
     * @throws ExcecaoParametroInvalido Se algum parametro for invalido (COM101 codigo de area,
     *         COM102 telefone, COM104 mensagem vazia).
     */
    protected abstract void enviaMsg(int codAreaDestino, int foneDestino, String remetente,
                                     int codAreaRemetente, int foneRemetente, String assunto, String mensagem)
    throws ExcecaoErroEnvioMensagemCelular, ExcecaoParametroInvalido;

    /**
     * Envia uma mensagem para um telefone celular.
     *
     * @see #enviaMsg(int, int, String, int, int, String, String)
     */
    public void enviaMensagem(int codAreaDestino, int foneDestino, String remetente,
                              int codAreaRemetente, int foneRemetente, String assunto, String mensagem)
    throws ExcecaoErroEnvioMensagemCelular, ExcecaoParametroInvalido
    {
        enviaMsg(codAreaDestino, foneDestino, remetente, codAreaRemetente, foneRemetente, assunto, mensagem);
    }
}

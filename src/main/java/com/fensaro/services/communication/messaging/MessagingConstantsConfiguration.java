/*
 * Keeps messaging settings supplied by the application in a Properties map, keyed by the parameter
 * names that MessagingConstants reads. The setters store values under fixed keys, and
 * recuperaValorParametro hands them back as strings, or null when a key was never set, so that the
 * caller falls back to its resource bundle.
 */
package com.fensaro.services.communication.messaging;

import java.util.Properties;

public class MessagingConstantsConfiguration {

    private Properties properties;

    public MessagingConstantsConfiguration(){
        properties = new Properties();
    }

    /**
     * Responsavel por alterar a porta de comunicacao do Messaging
     * @param portaComunicacao Numero da porta de comunicacao.
     */
    public void setPortaComunicacao(String portaComunicacao) {
        // The value goes under the key that getIdentServicoLocal reads, so it becomes the local
        // service identifier.
        properties.put("identServicoLocal",portaComunicacao);
    }

    public void setDiretorioFilaMensagens(String diretorioFilaMensagens) {
        properties.put("dirBaseFilasMsg",diretorioFilaMensagens);
    }

    public void setNumeroTentativasReenvioMensagens(Long numeroTentativasReenvioMensagens) {
        // Long values stay Long here and become text only on lookup, for example 3L becomes "3",
        // which carregaParametroInt then parses; a null argument makes put throw
        // NullPointerException.
        properties.put("maxTentativasReenvio",numeroTentativasReenvioMensagens);
    }

    public void setIntervaloReenvioMensagens(Long intervaloReenvioMensagens) {
        properties.put("esperaReenvio",intervaloReenvioMensagens);
    }

    public void setNumeroMaximoMensagensEntrada(Long numeroMaximoMensagensEntrada) {
        properties.put("maxNumMsgEntrada",numeroMaximoMensagensEntrada);
    }

    public void setNumeroMaximoMensagensSaida(Long numeroMaximoMensagensSaida) {
        properties.put("maxNumMsgSaida",numeroMaximoMensagensSaida);
    }

    public void setTimeoutMensagensAssincronas(Long timeoutMensagensAssincronas) {
        properties.put("timeoutMsgAssincrona",timeoutMensagensAssincronas);
    }

    public void setTimeoutMensagensSincronas(Long timeoutMensagensSincronas) {
        properties.put("timeoutMsgSincrona",timeoutMensagensSincronas);
    }

    public void setNumeroMaximoThreadsFilaEntrada(Long numeroMaximoThreadsFilaEntrada) {
        properties.put("maxThreadsFilaEntrada",numeroMaximoThreadsFilaEntrada);
    }

    public void setNumeroMaximoThreadsFilaSaida(Long numeroMaximoThreadsFilaSaida) {
        properties.put("maxThreadsFilaSaida",numeroMaximoThreadsFilaSaida);
    }

    public String recuperaValorParametro(String chaveParametro){
        String valorParametro = null;
        if(properties.containsKey(chaveParametro)){
            // Long settings are stored as Long, which getProperty would read as null.
            valorParametro = String.valueOf(properties.get(chaveParametro));
        }
        
        // Null means absent and makes carregaParametro consult the bundle instead.
        return valorParametro;
    }
}

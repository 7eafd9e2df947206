package com.fensaro.services.communication.messaging;

/**
 * Builder para as configuracoes do MessagingConstants.
 */ 
public class MessagingConstantsConfigurationBuilder
{
    /**
     * Fields stay null until set, and build skips null fields. Every setter returns this so calls
     * can be chained.
     */
    private Long portaComunicacao;
    private String diretorioFilaMensagens;
    private Long numeroTentativasReenvioMensagens;
    private Long intervaloReenvioMensagens;
    private Long numeroMaximoMensagensEntrada;
    private Long numeroMaximoMensagensSaida;
    private Long timeoutMensagensAssincronas;
    private Long timeoutMensagensSincronas;
    private Long numeroMaximoThreadsFilaEntrada;
    private Long numeroMaximoThreadsFilaSaida;

    /**
     * Responsavel por setar a porta de comunicacao do Messaging
     * @param portaComunicacao Numero da porta de comunicacao.
     * @return Referencia para este builder.
     */
    public MessagingConstantsConfigurationBuilder setPortaComunicacao(
            Long portaComunicacao) {
        // Passing null clears a port set earlier, so build then adds no identServicoLocal entry.
        this.portaComunicacao = portaComunicacao;
        return this;
    }

    /**
     * Responsavel por configurar o diretorio utilizado pelo Messaging para
     * armazenar as filas de mensagens.
     * @param diretorioFilaMensagens Nome do diretorio da fila de mensagens.
     * @return Referencia para este builder.
     */
    public MessagingConstantsConfigurationBuilder setDiretorioFilaMensagens(
            String diretorioFilaMensagens) {
        this.diretorioFilaMensagens = diretorioFilaMensagens;
        return this;
    }

    /**
     * Responsavel por configurar a quantidade de tentativas de envio das
     * mensagens.
     * @param numeroTentativasReenvioMensagens Quantidade de tentativas.
     * @return Referencia para este builder.
     */
    public MessagingConstantsConfigurationBuilder setNumeroTentativasReenvioMensagens(
            Long numeroTentativasReenvioMensagens) {
        this.numeroTentativasReenvioMensagens = numeroTentativasReenvioMensagens;
        return this;
    }

    /**
     * Responsavel por configurar o intervalo de envio de mensagens.
     * @param intervaloReenvioMensagens Intervalo em milisegundos.
     * @return Referencia para este builder.
     */
    public MessagingConstantsConfigurationBuilder setIntervaloReenvioMensagens(
            Long intervaloReenvioMensagens) {
        this.intervaloReenvioMensagens = intervaloReenvioMensagens;
        return this;
    }

    /**
     * Responsavel por configurar o numero maximo de mensagens na fila de
     * entrada do Messaging.
     * @param numeroMaximoMensagensEntrada Limite de mensagens na fila de
     * entrada.
     * @return Referencia para este builder.
     */
    public MessagingConstantsConfigurationBuilder setNumeroMaximoMensagensEntrada(
            Long numeroMaximoMensagensEntrada) {
        this.numeroMaximoMensagensEntrada = numeroMaximoMensagensEntrada;
        return this;
    }

    /**
     * Responsavel por configurar o numero maximo de mensagens na fila de
     * saida do Messaging.
     * @param numeroMaximoMensagensSaida Limite de mensagens na fila de
     * saida.
     * @return Referencia para este builder.
     */
    public MessagingConstantsConfigurationBuilder setNumeroMaximoMensagensSaida(
            Long numeroMaximoMensagensSaida) {
        this.numeroMaximoMensagensSaida = numeroMaximoMensagensSaida;
        return this;
    }

    /**
     * Responsavel por configurar o timeout para mensagens assincronas.
     * @param timeoutMensagensAssincronas Timeout em milisegundos.
     * @return Referencia para este builder.
     */
    public MessagingConstantsConfigurationBuilder setTimeoutMensagensAssincronas(
            Long timeoutMensagensAssincronas) {
        this.timeoutMensagensAssincronas = timeoutMensagensAssincronas;
        return this;
    }

    /**
     * Responsavel por configurar o timeout para mensagens sincronas.
     * @param timeoutMensagensSincronas Timeout em milisegundos.
     * @return Referencia para este builder.
     */
    public MessagingConstantsConfigurationBuilder setTimeoutMensagensSincronas(
            Long timeoutMensagensSincronas) {
        this.timeoutMensagensSincronas = timeoutMensagensSincronas;
        return this;
    }

    /**
     * Responsavel por configurar a quantidade maxima de threads na fila de
     * entrada de mensagens.
     * @param numeroMaximoThreadsFilaEntrada Limite de threads.
     * @return Referencia para este builder.
     */
    public MessagingConstantsConfigurationBuilder setNumeroMaximoThreadsFilaEntrada(
            Long numeroMaximoThreadsFilaEntrada) {
        this.numeroMaximoThreadsFilaEntrada = numeroMaximoThreadsFilaEntrada;
        return this;
    }

    /**
     * Responsavel por configurar a quantidade maxima de threads na fila de
     * saida de mensagens.
     * @param numeroMaximoThreadsFilaSaida Limite de threads
     * @return Referencia para este builder.
     */
    public MessagingConstantsConfigurationBuilder setNumeroMaximoThreadsFilaSaida(
            Long numeroMaximoThreadsFilaSaida) {
        this.numeroMaximoThreadsFilaSaida = numeroMaximoThreadsFilaSaida;
        return this;
    }

    /**
     * Responsavel por gerar a configuracao do Messaging. Apenas a porta de
     * comunicacao eh repassada para a configuracao.
     * @return Configuracao do Messaging
     */
    public MessagingConstantsConfiguration build() {
        // Each call creates a new configuration, so later setter calls do not change
        // configurations already built. The result takes effect only if passed to
        // MessagingConstants.inicializa before identServicoLocal is first loaded.
        MessagingConstantsConfiguration configuration = new MessagingConstantsConfiguration();
        // The port is converted with Long.toString, so 8080L becomes "8080", which is then read as
        // identServicoLocal. When no port is set, identServicoLocal comes from the bundle.
        if (portaComunicacao != null) { configuration.setPortaComunicacao(portaComunicacao.toString()); }
        // os demais valores nao sao repassados para a configuracao
        return configuration;
    }

}

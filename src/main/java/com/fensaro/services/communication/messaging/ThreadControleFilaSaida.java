/*
 * Polls the output message queues and sends each due queue's messages through pooled
 * ThreadTratadoraMensagemFilaSaida workers, which all share this object's GerenciadorDeConexoes.
 * Each round checks the queues the same way as the input side. A queue is due once tempoEspera ms
 * have passed since its time marker, and a worker is submitted only when setEmProcessamentoFila
 * returns true. The loop then waits until the nearest queue is due or notificacaoMensagem wakes
 * it. Workers read the connection timeout and the retry limit through the getters, and finalizar
 * stops the loop before shutting the pool down.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ClassUtil;

import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ThreadControleFilaSaida extends Thread implements ConstantesLocais
{
	private static final Logger LOGGER =
        LoggerFactory.getLogger(ThreadControleFilaSaida.class);
    private static String logSrc = ClassUtil.obterNomeSimplesClasse(ThreadControleFilaSaida.class);
    private AgrupamentoFilasDeMensagens filaSaida;
    /**
     * Default number of attempts between calls to the error handler; in the worker, a positive
     * value from the message's TratadorDeErrosDeMensagens takes precedence.
     */
    private int maxTentativas;
    private String tipoAcesso;
    private int tempoEspera;
    /**
     * Each worker passes this to Conector.setTimeout on the connection it obtains.
     */
    private int timeoutConexao;
    /**
     * Set by notificacaoMensagem and cleared under this object's lock, so a notify sent before the
     * loop waits still triggers a new round.
     */
    private boolean rondaAtiva = false;
    private boolean finalizar = false;
    private GerenciadorDeConexoes gerConexoes;
    /**
     * Null after shutdownPool; the loop checks it before submitting a worker.
     */
    private ExecutorService threadPool = null;

    /**
     * Sets the stop flag and wakes the loop under the lock, then shuts the pool down outside it.
     * Workers calling notificacaoMensagem need the same monitor while the shutdown waits for them.
     */
    void finalizar()
    {
        synchronized(this)
        {
            finalizar = true;
            try
            {
                notifyAll();
            }
            catch(Exception e)
            {
            }
        }

        shutdownPool();
    }

    /**
     * Waits up to 10 s for workers after shutdown, then interrupts the rest with shutdownNow; a
     * repeated call does nothing once the field is null.
     */
    void shutdownPool()
    {
        String msgDebug = logSrc + "::shutdownPool() -> ";
        try
        {
            if (threadPool != null)
            {
                LOGGER.info(msgDebug + "efetuando o shutdown no pool de threads...");
                threadPool.shutdown();
                boolean terminated = threadPool.awaitTermination(10, TimeUnit.SECONDS);
                if (terminated)
                    LOGGER.info(msgDebug + "todas as threads foram finalizadas.");
                else
                {
                    LOGGER.warn(msgDebug + "threads não foram finalizadas, " +
                        "efetuando a interrupção imediata...");
                    threadPool.shutdownNow();
                }

                threadPool = null;
            }
        }
        catch(Exception e)
        {
            LOGGER.error(msgDebug + "erro inesperado durante shutdown " +
                "do pool de threads!", e);
        }
    }

    /**
     * Workers call this after each send attempt, so the loop reconsiders the queues at once
     * instead of finishing its wait.
     */
    void notificacaoMensagem()
    {
        synchronized(this)
        {
            rondaAtiva = true;
            notify();
        }
    }

    public void run()
    {
        String msgDebug = logSrc + "::run() -> ";
        while (!finalizar)
        {
            // Shrinks to the time left for the queue that is due soonest, so the wait ends when
            // that queue becomes due.
            long espera = tempoEspera;
            long tempoAtual = System.currentTimeMillis();
            try
            {
                Enumeration<String> listaFilas = filaSaida.buscarListaFilasDisponiveis();
                while (listaFilas.hasMoreElements())
                {
                    String nomeFila = listaFilas.nextElement();
                    Servico servico = null;
                    long tempo;

                    try
                    {
                        // Names that fail to map are logged and skipped this round, and are tried
                        // again on the next.
                        servico = ControladorDeMensagens.nomeFilaToServico(nomeFila, 1);
                    }
                    catch(ExcecaoParametroInvalido e)
                    {
                        LOGGER.error(msgDebug + "erro criando servico " +
                            "para a fila '" + nomeFila + "', ignorando-a...", e);
                        continue;
                    }

                    try
                    {
                        tempo = tempoAtual -
                            filaSaida.getMarcadorDeTempoFila(nomeFila);
                    }
                    catch(ExcecaoErroAcessoFila e)
                    {
                        LOGGER.error(msgDebug + "erro lendo marcador " +
                            "de tempo da fila '" + nomeFila + "'", e);
                        // A marker that cannot be read counts as tempoEspera elapsed, so the queue
                        // is treated as due.
                        tempo = tempoEspera;
                    }

                    // Example: with tempoEspera 10000 and a marker 7000 ms old, 3000 ms remain,
                    // and espera falls to 3000 unless another queue is due sooner.
                    if (tempo < tempoEspera)
                    {
                        if ((tempoEspera - tempo) < espera)
                            espera = tempoEspera - tempo;
                        LOGGER.info(msgDebug + "faltam " + (tempoEspera - tempo) +
                            "ms para obter a " + "msg da fila '" + nomeFila + "'");
                    }
                    else
                    {
                        // The flag is set on the name rebuilt from the Servico; the worker derives
                        // the same name with servicoToNomeFila and clears the flag on it later.
                        if (filaSaida.setEmProcessamentoFila(
                            ControladorDeMensagens.servicoToNomeFila(servico), true))
                        {
                            if (threadPool == null)
                            {
                                LOGGER.warn(msgDebug + "pool de threads já " +
                                    "foi finalizado. Fila '" + nomeFila +
                                    "' não será tratada.");
                            }
                            else
                            {
                                LOGGER.info(msgDebug + "criando thread para enviar msg " +
                                    "da fila '" + nomeFila + "'");
                                // Each worker gets the shared connection manager, so all sends on
                                // this side allocate their connections from it.
                                threadPool.submit(new ThreadTratadoraMensagemFilaSaida(this, servico, gerConexoes));
                            }
                        }
                    }
                }
            }
            catch(Throwable t)
            {
                LOGGER.error(msgDebug + "erro inesperado durante a ronda!", t);
            }

            // The wait sits outside the try, so a round that fails still pauses before the next
            // one instead of looping at once.
            synchronized(this)
            {
                // espera is checked because wait(0) would block until notified instead of
                // returning at once.
                if (!rondaAtiva && (espera > 0))
                {
                    try
                    {
                        // Returns on timeout or notify; interrupts are swallowed and the loop
                        // simply starts another round.
                        this.wait(espera);
                    }
                    catch(Exception e)
                    {
                    }
                }

                rondaAtiva = false;
            }
        }
    }

    /**
     * The pool size comes from maxThreadsFilaSaida; within this class, tipoAcesso is stored and
     * read only through getTipoAcesso.
     */
    ThreadControleFilaSaida(AgrupamentoFilasDeMensagens filaSaida, String tipoAcesso,
    		int timeoutConexao, int espera, int maxTentativas, int maxThreadsFilaSaida,
    		GerenciadorDeConexoes gerConexoes)
    {
        this.filaSaida = filaSaida;
        this.tipoAcesso = tipoAcesso;
        this.timeoutConexao = timeoutConexao;
        this.tempoEspera = espera;
        this.maxTentativas = maxTentativas;
        threadPool = Executors.newFixedThreadPool(maxThreadsFilaSaida);
        this.gerConexoes = gerConexoes;
        LOGGER.debug("Criando thread para enviar msg da fila, maxTentativas: {}, timeoutConexao: {}", maxTentativas, timeoutConexao); 
    }

    AgrupamentoFilasDeMensagens getFilaSaida()
    {
        return filaSaida;
    }

    int getMaxTentativas()
    {
        return maxTentativas;
    }

    int getTimeoutConexao()
    {
        return timeoutConexao;
    }

    String getTipoAcesso()
    {
        return tipoAcesso;
    }

}

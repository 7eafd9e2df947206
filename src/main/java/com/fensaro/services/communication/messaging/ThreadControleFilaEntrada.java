/*
 * Runs a polling loop over the input message queues and hands each queue that is due to a pooled
 * ThreadTratadoraMensagemFilaEntrada. A queue is due once at least tempoEspera ms have passed
 * since its time marker. A worker is submitted only when setEmProcessamentoFila(name, true)
 * returns true, and the worker sets the flag back to false when it is done. Between rounds the
 * loop waits on this object until the nearest queue is due or until notificacaoMensagem wakes it.
 * finalizar stops the loop and then shuts the pool down.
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

final class ThreadControleFilaEntrada extends Thread implements ConstantesLocais
{
	private static final Logger LOGGER =
        LoggerFactory.getLogger(ThreadControleFilaEntrada.class);

    private static String logSrc = ClassUtil.obterNomeSimplesClasse(ThreadControleFilaEntrada.class);
    private int tempoEspera;
    /**
     * Set by notificacaoMensagem and read and cleared under this object's lock; it makes the loop
     * skip its next wait, so a notify sent before the loop reaches wait is not lost.
     */
    private boolean rondaAtiva = false;
    /**
     * Checked at the top of each round; finalizar sets it together with notifyAll, so a waiting
     * loop wakes and exits instead of sleeping out its timeout.
     */
    private boolean finalizar = false;
    private AgrupamentoFilasDeMensagens filaEntrada;
    /**
     * Fixed-size pool sized by maxThreadsFilaEntrada; set to null once shut down, which run checks
     * before submitting.
     */
    private ExecutorService threadPool = null;

    ThreadControleFilaEntrada(AgrupamentoFilasDeMensagens filaEntrada, int espera, int maxThreadsFilaEntrada)
    {
        this.filaEntrada = filaEntrada;
        this.tempoEspera = espera;
        threadPool = Executors.newFixedThreadPool(maxThreadsFilaEntrada);
    }

    AgrupamentoFilasDeMensagens getFilaEntrada()
    {
        return filaEntrada;
    }

    /**
     * Raises the stop flag and wakes the loop under the lock, then shuts the pool down outside the
     * lock, so that waiting up to 10 s for workers does not hold the monitor they need in
     * notificacaoMensagem.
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
     * Asks running workers to finish, gives them 10 seconds, then interrupts the rest with
     * shutdownNow. A second call does nothing because the field has been nulled.
     */
    void shutdownPool()
    {
        String msgDebug = logSrc + "::shutdownPool() -> ";
        try
        {
            if (threadPool != null)
            {
                LOGGER.info(msgDebug + "efetuando o shutdown no pool" +
                    " de threads...");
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
     * Workers call this when they finish a queue; setting rondaAtiva before notify makes the loop
     * start a new round at once even if it was not yet waiting.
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
            // Starts at the full period and is shortened to the time left for the queue that
            // becomes due soonest.
            long espera = tempoEspera;
            long tempoAtual = System.currentTimeMillis();
            try
            {
                Enumeration<String> listaFilas = filaEntrada.buscarListaFilasDisponiveis();
                while (listaFilas.hasMoreElements())
                {
                    String nomeFila = listaFilas.nextElement();
                    Servico servico = null;
                    long tempo;

                    try
                    {
                        // A name that cannot be turned into a Servico is logged and skipped for
                        // this round only; the next round tries it again.
                        servico = ControladorDeMensagens.nomeFilaToServico(nomeFila, 2);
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
                            filaEntrada.getMarcadorDeTempoFila(nomeFila);
                    }
                    catch(ExcecaoErroAcessoFila e)
                    {
                        LOGGER.error(msgDebug + "erro lendo marcador " +
                            "de tempo da fila '" + nomeFila + "'", e);
                        // An unreadable marker counts as exactly tempoEspera elapsed, so the queue
                        // is treated as due rather than left waiting.
                        tempo = tempoEspera;
                    }

                    // Example: with tempoEspera 5000, a queue marked 3000 ms ago leaves 2000 ms,
                    // so espera drops to 2000; a second queue marked 4500 ms ago lowers it to 500.
                    if (tempo < tempoEspera)
                    {
                        if ((tempoEspera - tempo) < espera)
                            espera = tempoEspera - tempo;
                        LOGGER.info(msgDebug + "faltam " + (tempoEspera - tempo) +
                            "ms para obter a " + "msg da fila '" + nomeFila + "'");
                    }
                    else
                    {
                        // Only a true return submits a worker, so a queue already held by a worker
                        // is passed over until that worker clears the flag.
                        if (filaEntrada.setEmProcessamentoFila(nomeFila, true))
                        {
                            if (threadPool == null)
                            {
                                LOGGER.warn(msgDebug + "pool de threads já " +
                                    "foi finalizado. Fila '" + nomeFila +
                                    "' não será tratada.");
                            }
                            else
                            {
                                LOGGER.info(msgDebug + "criando thread para tratar msg " +
                                    "da fila '" + nomeFila + "'");
                                threadPool.submit(new ThreadTratadoraMensagemFilaEntrada(this, servico));
                            }
                        }
                    }
                }

                synchronized(this)
                {
                    // If a worker notified during the round, the wait is skipped and the next
                    // round starts immediately.
                    if (!rondaAtiva)
                    {
                        try
                        {
                            // Returns early on notify or notifyAll; an interrupt is swallowed and
                            // the loop simply runs another round.
                            this.wait(espera);
                        }
                        catch(Exception e)
                        {
                        }
                    }

                    rondaAtiva = false;
                }
            }
            catch(Throwable t)
            {
                // Any error in a round is logged and the loop goes on with the next round.
                LOGGER.error(msgDebug + "erro inesperado durante a ronda!", t);
            }
        }
    }

}

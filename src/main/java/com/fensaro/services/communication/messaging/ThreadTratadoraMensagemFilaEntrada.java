/*
 * Handles the first message of one input queue on a pool thread submitted by
 * ThreadControleFilaEntrada, which has already marked the queue as in processing. Looks up the
 * TratadorDeMensagensNaoImediatas for the message class and waits for one to be registered if none
 * exists yet. The message is removed only when the handler returns normally or when no handler
 * ever appears. Every exit path clears the in-processing flag. The discard path and the normal
 * path also call notificacaoMensagem, so the control loop starts a new round.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.util.ClassUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ThreadTratadoraMensagemFilaEntrada extends Thread
{
	private static final Logger LOGGER =
        LoggerFactory.getLogger(ThreadTratadoraMensagemFilaEntrada.class);
    private static String logSrc = ClassUtil.obterNomeSimplesClasse(ThreadTratadoraMensagemFilaEntrada.class);
    private Servico servico;
    private ThreadControleFilaEntrada threadControle;

    ThreadTratadoraMensagemFilaEntrada(ThreadControleFilaEntrada threadControle, Servico servico)
    {
        this.threadControle = threadControle;
        this.servico = servico;
    }

    public void run()
    {
        String msgDebug = logSrc + "::run() -> ";
        AgrupamentoFilasDeMensagens filaEntrada =
            threadControle.getFilaEntrada();
        String nomeFila = ControladorDeMensagens.servicoToNomeFila(servico);
        MensagemFilaComData msgFila = null;

        try
        {
            // A missing queue or message (ExcecaoObjetoInexistente) is silent and other errors are
            // logged; either way msgFila stays null and the worker gives up.
            msgFila = filaEntrada.buscarPrimeiraMensagemFila(nomeFila);
        }
        catch(ExcecaoObjetoInexistente e)
        {
        }
        catch(Exception e)
        {
            LOGGER.error(msgDebug + "erro buscando 1a msg de '" +
                nomeFila + "'", e);
        }

        if (msgFila == null)
        {
            // Clearing the flag lets the control loop pick the queue again once it is due.
            filaEntrada.setEmProcessamentoFila(nomeFila, false);
            return;
        }

        Mensagem mensagem = msgFila.getMensagem();

        TratadorDeMensagensNaoImediatas tratador = null;
        int contSemTratador = 0;
        // Retries the lookup up to 30 times, 30 s apart, so a message can wait about 15 minutes
        // for a handler to be registered before it is dropped.
        while ((tratador == null) && (contSemTratador < 30))
        {
            tratador = ControladorDeMensagens.getTratadorDeMensagens(mensagem.getClass());
            if (tratador == null)
            {
                LOGGER.info(msgDebug + "esperando cadastramento de " +
                    "tratador para '" + mensagem + "'...");
                try
                {
                    sleep(30 * 1000);
                }
                catch(InterruptedException e)
                {
                    // finalizando: a mensagem fica na fila
                    filaEntrada.setEmProcessamentoFila(nomeFila, false);
                    return;
                }

                contSemTratador += 1;
            }
        }

        if (tratador == null)
        {
            LOGGER.warn(msgDebug + "descartando '" + mensagem + "' de '" +
                nomeFila + "' por falta de tratador!");
            try
            {
                // With no handler the message is removed anyway, so it does not hold back later
                // messages in the same queue.
                filaEntrada.removerPrimeiraMensagemFila(nomeFila);
            }
            catch(Exception e)
            {
                LOGGER.error(msgDebug + "erro removendo 1a msg de '" +
                    nomeFila + "'", e);
            }

            try
            {
                filaEntrada.setEmProcessamentoFila(nomeFila, false);
            }
            catch(Exception e) {
			}

            // Wakes the control loop so that it starts a new round at once.
            threadControle.notificacaoMensagem();
            return;
        }

        boolean sucesso = false;
        try
        {
            LOGGER.info(msgDebug + "chamando '" + ClassUtil.obterNomeSimplesClasse(tratador) +
                "' para tratar '" + mensagem + "' de '" + nomeFila + "'...");
            tratador.trataMensagem(mensagem, servico);
            sucesso = true;
        }
        catch(ExcecaoTratadorOcupado e)
        {
            LOGGER.warn(msgDebug + "tratador '" + ClassUtil.obterNomeSimplesClasse(tratador) +
                "' ocupado para '" + mensagem + "' de '" + nomeFila + "'");
        }
        catch(Throwable e)
        {
            LOGGER.error(msgDebug + "erro inesperado em '" +
                ClassUtil.obterNomeSimplesClasse(tratador) + "' tratando '" + mensagem +
                "' de '" + nomeFila + "'", e);
        }

        if (sucesso)
        {
            try
            {
                filaEntrada.removerPrimeiraMensagemFila(nomeFila);
            }
            catch(Exception e)
            {
                LOGGER.error(msgDebug + "erro removendo 1a msg de '" +
                    nomeFila + "'", e);
            }
        }

        try
        {
            // Cleared only after the removal, so the control loop never sees the queue free while
            // the handled message is still first.
            filaEntrada.setEmProcessamentoFila(nomeFila, false);
        }
        catch(Exception e)
        {
        }

        threadControle.notificacaoMensagem();
    }
}

/*
 * Sends the first message of one output queue on a pool thread submitted by
 * ThreadControleFilaSaida. Allocates an outgoing connection for the Servico from
 * GerenciadorDeConexoes, applies the control thread's timeout and transmits over the connection's
 * streams. After a transmission attempt the connection is always handed back. A successful send
 * removes the message. A failed connection or send gets an error code and goes to trataErroEnvio,
 * which uses the attempt count to decide whether to call the message class's
 * TratadorDeErrosDeMensagens and may remove the message. Every path clears the in-processing flag,
 * and all paths but the empty-queue one notify the control thread.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.util.ClassUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ThreadTratadoraMensagemFilaSaida extends Thread implements ConstantesLocais
{
	private static final Logger LOGGER =
        LoggerFactory.getLogger(ThreadTratadoraMensagemFilaSaida.class);
    private static String logSrc = ClassUtil.obterNomeSimplesClasse(ThreadTratadoraMensagemFilaSaida.class);
    private Servico servico;
    private ThreadControleFilaSaida threadControle;
    private GerenciadorDeConexoes gerConexoes;

    ThreadTratadoraMensagemFilaSaida(ThreadControleFilaSaida threadControle,
    		Servico servico, GerenciadorDeConexoes gerConexoes)
    {
        this.threadControle = threadControle;
        this.servico = servico;
        this.gerConexoes = gerConexoes;
    }

    public void run()
    {
        String msgDebug = logSrc + "::run() -> ";
        AgrupamentoFilasDeMensagens filaSaida =
            threadControle.getFilaSaida();
        String nomeFila = ControladorDeMensagens.servicoToNomeFila(servico);
        MensagemFilaComData msgFila = null;

        try
        {
            // ExcecaoObjetoInexistente means there is nothing to send and is not logged; other
            // errors are logged; both leave msgFila null.
            msgFila =
                filaSaida.buscarPrimeiraMensagemFila(nomeFila);
        }
        catch(ExcecaoObjetoInexistente e)
        {
        }
        catch(Exception e)
        {
            LOGGER.error(msgDebug + "erro buscando 1a " +
                "msg de '" + nomeFila + "'", e);
        }

        if (msgFila == null)
        {
            // Frees the queue for a later round; no notification is sent on this path.
            filaSaida.setEmProcessamentoFila(nomeFila, false);
            return;
        }

        Mensagem mensagem = msgFila.getMensagem();
        // The creation date is later handed to the error handler together with the error code.
        Date dataMsg = msgFila.getDataCriacao();

        Conector conexao = null;
        InputStream entrada = null;
        OutputStream saida = null;
        String codErro = null;
        try
        {
        	// Allocation, the timeout and both stream lookups share one try, so a failure in any
        	// of them takes the COM002 path.
        	conexao = gerConexoes.alocarConexaoSainte(servico);
            conexao.setTimeout(threadControle.getTimeoutConexao());
            entrada = conexao.getFluxoEntrada();
            saida = conexao.getFluxoSaida();
        }
        catch(Exception e)
        {
            LOGGER.error(msgDebug + "erro na conexao com '" + servico.toString() +
                "' para enviar '" + mensagem + "'", e);

            if (conexao != null)
            {
                try
                {
                    // A connection obtained before the failure is handed back with true, the same
                    // flag value used after an IOException during transmission.
                    gerConexoes.desalocarConexaoSainte(conexao, true);
                }
                catch(Exception ex)
                {
                }
            }

            // COM002 marks a failure to connect. trataErroEnvio clears the flag, after the error
            // handling, and notifies the control thread.
            trataErroEnvio(filaSaida, msgFila, dataMsg, mensagem,
                "COM002", nomeFila, msgDebug);
            return;
        }

        LOGGER.info(msgDebug + "enviando '" + mensagem + "' para '" + servico.toString() + "'");
        
        Exception erroConexao = null;
        try
        {	
            // An IOException yields COM025 and marks the connection as failed; an
            // ExcecaoComunicacao carries its own code as its message, with COM025 used when that
            // message is null.
            TransmissorDeMensagens.transmiteMensagem(entrada, saida, mensagem, 2);
        }
        catch(IOException e)
        {
            LOGGER.error(msgDebug + "erro enviando '" + mensagem +
                "' para '" + servico.toString() + "'", e);
            erroConexao = e;
            codErro = "COM025";
        }
        catch(ExcecaoComunicacao e)
        {
            LOGGER.error(msgDebug + "erro enviando '" + mensagem +
                "' para '" + servico.toString() + "'", e);
            codErro = e.getMessage();
            if (codErro == null)
                codErro = "COM025";
        }

        // Success means neither catch set an error code.
        boolean sucesso = (codErro == null);

        LOGGER.info(msgDebug + "liberando a conexao");
        
        try
        {
            // The second argument is true only when the send failed with an IOException, not when
            // it failed with an ExcecaoComunicacao.
            gerConexoes.desalocarConexaoSainte(conexao, (erroConexao != null));
        }
        catch(Exception ex)
        {
        }

        LOGGER.info(msgDebug + "removendo msg de '" + nomeFila + "'");

        if (sucesso)
        {
            try
            {
                // The message is removed before the flag is cleared, so the control loop does not
                // see the queue free while the sent message is still first.
                filaSaida.removerPrimeiraMensagemFila(nomeFila);
            }
            catch(Exception e)
            {
                LOGGER.error(msgDebug + "erro removendo 1a msg de '" +
                    nomeFila + "'", e);
            }

            filaSaida.setEmProcessamentoFila(nomeFila, false);
            threadControle.notificacaoMensagem();
            return;
        }

        LOGGER.info(msgDebug + "tratando falha no envio...");
        trataErroEnvio(filaSaida, msgFila, dataMsg, mensagem, codErro,
            nomeFila, msgDebug);
    }

    /**
     * Handles a failed connection or send and always ends by clearing the flag and notifying the
     * control thread, even when the error handling itself throws.
     */
    private void trataErroEnvio(AgrupamentoFilasDeMensagens filaSaida,
        MensagemFilaComData msgFila, Date dataMsg, Mensagem mensagem,
        String codErro, String nomeFila, String msgDebug)
    {
    	try{
	        TratadorDeErrosDeMensagens tratErro =
	            ControladorDeMensagens.getTratadorDeErros(mensagem.getClass());
	        if (tratErro!=null)
	        	LOGGER.debug(msgDebug + "tratErro.getNumeroMaximoTentativas(): {}", tratErro.getNumeroMaximoTentativas());
	        // The control thread's limit is the default; a positive getNumeroMaximoTentativas from
	        // the message's error handler replaces it, while zero or a negative value keeps the
	        // default.
	        int numMaxTentativas = threadControle.getMaxTentativas();
	        if (tratErro != null && tratErro.getNumeroMaximoTentativas() > 0)
	        	numMaxTentativas = tratErro.getNumeroMaximoTentativas();
	        
	        LOGGER.debug(msgDebug + "trataErroEnvio: numMaxTentativas: {}", numMaxTentativas);
	        // o tratador de erros so e acionado a cada numMaxTentativas tentativas
	        if ((filaSaida.getNumTentativasProcessamentoFila(
	            nomeFila) % numMaxTentativas) == 0)
	        {
	            // Without a registered error handler the failure is only logged and the message
	            // stays queued.
	            if (tratErro == null)
	            {
	                LOGGER.warn(msgDebug + "tratador de erros " +
	                    "nao cadastrado para '" + mensagem + "'" +
	                    "ao enviar para '" + servico.toString() + "'");
	            }
	            else
	            {
	                LOGGER.info(msgDebug + "chamando '" +
	                    ClassUtil.obterNomeSimplesClasse(tratErro) +
	                    "' para tratar erro no envio de '" + mensagem +
	                    "' para '" + servico.toString() + "'");
	                boolean apagarMsg = false;
	                try
	                {
	                    // A true return asks for the message to be dropped; an exception from the
	                    // handler leaves apagarMsg false, so the message is kept.
	                    apagarMsg = tratErro.trataErroMensagem(
	                        mensagem, dataMsg, servico, codErro);
	                }
	                catch(Throwable t)
	                {
	                    LOGGER.error(msgDebug + "excecao " +
	                        "inesperada em '" +
	                        ClassUtil.obterNomeSimplesClasse(tratErro) +
	                        "' ao tratar erro no envio de '" + mensagem + "'" +
	                        " para '" + servico.toString() + "'", t);
	                }

	                if (apagarMsg)
	                {
	                    try
	                    {
	                        filaSaida.removerPrimeiraMensagemFila(nomeFila);
	                    }
	                    catch(Exception e)
	                    {
	                        LOGGER.error(msgDebug + "erro removendo 1a " +
	                            "msg de '" + nomeFila + "'", e);
	                    }
	                }
	            }
	        }
    	} catch (Throwable e) {
    		LOGGER.error(e.getMessage(), e);
    	}
        try
        {
            try
            {
                filaSaida.setEmProcessamentoFila(nomeFila, false);
            }
            catch(Exception ex)
            {
            }
            threadControle.notificacaoMensagem();
        }
        catch(Exception e)
        {
        }
    }

}

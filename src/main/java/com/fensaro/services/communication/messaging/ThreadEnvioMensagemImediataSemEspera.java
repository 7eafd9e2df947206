/*
 * Performs one immediate message send and, when started as a thread, keeps the starting thread
 * from waiting on it. The constructor used decides the path. With a ControladorDeMensagens, the
 * instance enviaMensagemImediata is called; otherwise the static overload that takes tipoAcesso is
 * called.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.util.ClassUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ThreadEnvioMensagemImediataSemEspera extends Thread
{
	private static final Logger LOGGER =
        LoggerFactory.getLogger(ThreadEnvioMensagemImediataSemEspera.class);

    private ControladorDeMensagens controlador;
    private Mensagem msg;
    private Servico destino;
    private String tipoAcesso;

    ThreadEnvioMensagemImediataSemEspera(Mensagem msg, Servico destino, String tipoAcesso)
    {
        super();
        this.controlador = null;
        this.tipoAcesso = tipoAcesso;
        this.destino = destino;
        this.msg = msg;
    }

    ThreadEnvioMensagemImediataSemEspera(ControladorDeMensagens controlador, Mensagem msg,
    		Servico destino)
    {
        super();
        this.controlador = controlador;
        this.tipoAcesso = null;
        this.destino = destino;
        this.msg = msg;
    }

    public void run()
    {
        try
        {
            // Each constructor sets only one of controlador and tipoAcesso; if the first
            // constructor got a null tipoAcesso, neither branch applies and only an error is
            // logged.
            if (controlador != null)
                controlador.enviaMensagemImediata(msg, destino);
            else if (tipoAcesso != null)
                ControladorDeMensagens.enviaMensagemImediata(msg, destino, tipoAcesso);
            else
                LOGGER.error("ThreadEnviaMensagemImediadaSemEspera::run() -> erro parametro invalido");
        }
        catch(Throwable t)
        {
            LOGGER.error("ThreadEnviaMensagemImediadaSemEspera::run() -> erro enviando '" +
                ClassUtil.obterNomeSimplesClasse(msg) + "' para '" +
                destino.toString() + "'", t);
        }
    }

}

/*
 * Processes one priority incoming message, identified by its repository id, on its own thread. It
 * loads the stored message, looks up the handler registered for the message's class, and calls
 * that handler with the sending service. The message is removed from the repository once it is
 * handled, once the handler fails, or once no handler appears in time. Calling finalizar stops the
 * waiting loops at their next check and ends the thread without removing the message.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.util.ClassUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ThreadTratadoraMensagemPrioritariaEntrada extends Thread implements ConstantesLocais {

  private static final Logger LOGGER = LoggerFactory.getLogger(ThreadTratadoraMensagemPrioritariaEntrada.class);
  
  private static String logSrc = ClassUtil.obterNomeSimplesClasse(ThreadTratadoraMensagemPrioritariaEntrada.class);

  private RepositorioDeMensagens repEntrada;
  private long idMsg;
  /**
   * Checked only between retries; a handler call or a sleep already in progress is not interrupted
   * by setting it.
   */
  private boolean finalizar = false;
  
  void finalizar(){
    finalizar = true;
  }
  
  ThreadTratadoraMensagemPrioritariaEntrada(RepositorioDeMensagens repEntrada, long idMsg){
    this.repEntrada = repEntrada;
    this.idMsg = idMsg;
  }
  
  @Override
  public void run(){
    String msgDebug = logSrc + "::run() -> ";
    MensagemRepositorio msgRep = null;
    try{
      msgRep = repEntrada.buscarMensagem(idMsg);
    }
    catch(Exception e){
      LOGGER.error(msgDebug + "erro buscando a msg " + idMsg, e);
      return;
    }
    Mensagem mensagem = msgRep.getMensagem();
    // monta o servico remoto que a enviou:
    Servico servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(msgRep.getServico(), 2);
    
    TratadorDeMensagensNaoImediatas tratador = null;
    
    int contSemTratador = 0;
    // The lookup runs up to 30 times with a 30 s sleep after each miss, so a message whose handler
    // never registers waits about 15 minutes (30 x 30 s) before it is dropped.
    while(tratador == null && contSemTratador < 30 && finalizar == false){
      tratador = ControladorDeMensagens.getTratadorDeMensagens(mensagem.getClass());
      if(tratador == null){
        LOGGER.warn(msgDebug + "tratador nao encontrado para '" + mensagem + "' (id=" + idMsg + "), aguardando 30s...");
        try{
          sleep(30000);
        }
        catch(Exception e){
          // ok
        }
        contSemTratador++;
      }
    }
    
    // When the thread is stopped here, the message stays in the repository.
    if(finalizar) return;
    
    if(tratador == null){
      LOGGER.error(msgDebug + "descartando '" + mensagem + "' (id=" + idMsg + ") vinda de '"
                  + servico.toString() + "' por falta de tratador!");
      try{
        repEntrada.removerMensagem(idMsg);
      }
      catch(ExcecaoErroAcessoFila e1){
        // ok
      }
      return;
    }
    
    // Only ExcecaoTratadorOcupado leads to another pass; success and every other Throwable return
    // from run.
    while(finalizar==false){ // tenta tratar a mensagem ate o tratador estar desocupado
      try{
        LOGGER.info(msgDebug + "chamando '"
                    + ClassUtil.obterNomeSimplesClasse(tratador)
                    + "' para tratar '" + mensagem + "' (id=" + idMsg + ") vinda de '"
                    + servico.toString() + "'");
        tratador.trataMensagem(mensagem, servico);
        // Removal failures are ignored, so a message that was already handled may remain stored.
        try{repEntrada.removerMensagem(idMsg);}
        catch(Exception ex){
          // ok
        }
        return; // encerra a thread (mensagem processada!)
      }
      catch(ExcecaoTratadorOcupado e){
        LOGGER.error(msgDebug + "tratador ocupado para '" + mensagem + "' (id=" + idMsg + "), aguardando 2s...");
        try{
          sleep(2000);
        }
        catch(Exception ex){
          // ok
        }
      }
      catch(Throwable e){ // levar em conta qqr tipo de excecao para que a mensagem
                           // nao trave a validacao em um tratador com problemas
        LOGGER.error(msgDebug + "erro inesperado em '"
                    + ClassUtil.obterNomeSimplesClasse(tratador)
                    + "' tratando '" + mensagem + "' (id=" + idMsg + "), mensagem descartada!", e);
        // Removing the message even after an unexpected error means this repository entry is not
        // handed to the failing handler again.
        try{repEntrada.removerMensagem(idMsg);}
        catch(ExcecaoErroAcessoFila ex){
          // ok
        }
        return; // encerra a thread (mensagem processada!)
      }
    }    
  }
  
}

/*
 * Delivers one priority outgoing message, identified by its repository id, to its destination
 * service on its own thread. It retries until the message's time to live, counted from its stored
 * timestamp, runs out. Each attempt borrows an outgoing connection from the connection manager,
 * applies the timeout, transmits the message and returns the connection in a finally block. After
 * every maxTentativas failed attempts, the registered error handler may cancel the send, and
 * between attempts the thread sleeps for a period chosen from the time to live. The message is
 * removed from the repository whether it was sent, cancelled or expired, unless finalizar stops
 * the thread first.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.util.ClassUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ThreadTratadoraMensagemPrioritariaSaida extends Thread implements ConstMessaging,
                                                  ConstantesLocais {

  private static final Logger LOGGER = LoggerFactory.getLogger(ThreadTratadoraMensagemPrioritariaSaida.class);
  
  private static String logSrc = ClassUtil.obterNomeSimplesClasse(ThreadTratadoraMensagemPrioritariaSaida.class);

  private RepositorioDeMensagens repSaida;
  private long idMsg;
  private int timeoutConexao;
  private int maxTentativas;
  /**
   * Read after each failed attempt; when it is set, run returns without removing the message.
   */
  private boolean finalizar = false;
  private GerenciadorDeConexoes gerConexoes;
  
	void finalizar(){
	  finalizar = true;
	}

	ThreadTratadoraMensagemPrioritariaSaida(RepositorioDeMensagens repSaida, long idMsg,
	                  String tipoAcesso, int timeoutConexao, int maxTentativas,
	                  GerenciadorDeConexoes gerConexoes){
    this.repSaida = repSaida;
    this.idMsg = idMsg;
    this.timeoutConexao = timeoutConexao;
    this.maxTentativas = maxTentativas;
    this.gerConexoes = gerConexoes;
	}

	@Override
	public void run(){
	  String msgDebug = logSrc + "::run() -> ";
    MensagemRepositorio msgRep = null;
    try{
      msgRep = repSaida.buscarMensagem(idMsg);
    }
    catch(Exception e){
      LOGGER.error(msgDebug + "erro buscando a msg " + idMsg, e);
      return;
    }

    Mensagem mensagem = msgRep.getMensagem();
    Date dataMsg = new Date(msgRep.getTimeStamp());
    // monta o servico remoto de destino:
    Servico servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(msgRep.getServico(), 1);

    long tempoDeVida = msgRep.getTempoDeVida(); // tempo de vida da mensagem em milisegundos
    boolean sucesso = false;
    int qtdTentativas = 0;
    
    long timeStamp = msgRep.getTimeStamp();
    // Checked before every attempt, including the first. With timestamp 1000 and a time to live of
    // 60000, attempts start only while the clock reads at most 61000. A message that has already
    // expired is removed without any attempt and is logged as cancelled.
    while(System.currentTimeMillis() <= timeStamp + tempoDeVida){
      // envia a msg ao destino
      LOGGER.info(msgDebug + "enviando '" + mensagem + "' para '" + servico.toString() + "'");
      Conector conexao = null;
      InputStream entrada = null;
      OutputStream saida = null;
      // Set only for IOException, so only in that case is the connection returned flagged as
      // failed.
      Exception erroConexao = null;
      // The code reported to the error handler is the ExcecaoComunicacao message when there is
      // one, otherwise COM025.
      String codErro = null;
      try{
        conexao = gerConexoes.alocarConexaoSainte(servico);
        conexao.setTimeout(timeoutConexao);
        entrada = conexao.getFluxoEntrada();
        saida = conexao.getFluxoSaida();
        // The 3 is passed through as the message type written into the header.
        TransmissorDeMensagens.transmiteMensagem(entrada, saida, mensagem, 3);
        sucesso = true;
        break; // enviada com sucesso
      }
      catch(IOException e){
        LOGGER.error(e.getMessage(), e);
        erroConexao = e;
        codErro = "COM025";
      }
      catch(ExcecaoComunicacao e){
        LOGGER.error(e.getMessage(), e);
        codErro = e.getMessage();
        if(codErro == null) codErro = "COM025";
      }
      catch(Exception e){
        LOGGER.error(e.getMessage(), e);
        codErro = "COM025";
      }
      finally{
        // This also runs on the successful break, returning the connection with the failure flag
        // false.
        if(conexao != null) try{
          gerConexoes.desalocarConexaoSainte(conexao, erroConexao != null);
        }
        catch(Exception ex){
          // ok
        }
      }
      
      // trata o erro na transmissao da mensagem
      qtdTentativas++;
      LOGGER.error(msgDebug + "erro enviando '" + mensagem + "' (id=" + idMsg +
                            ") para '" + servico.toString() + "' na "
                            + qtdTentativas + "a tentativa...");
      boolean cancelarEnvio = false;
      // The handler is consulted on multiples of maxTentativas: with 3, after the 3rd, 6th and 9th
      // failures, and so on. Between those points the thread just keeps retrying.
      if(qtdTentativas % maxTentativas == 0){
        LOGGER.error(msgDebug + "alcancou qtd maxima de tentativas " +
                  "de envio sem sucesso de '" + mensagem + "' para '" +
                  servico.toString() + "', notificando erro...");
        cancelarEnvio = notificarErro(mensagem, dataMsg, servico, codErro);
        if(cancelarEnvio == true){
          LOGGER.error(msgDebug + "cancelando envio de '" + mensagem + "' para '" + servico.toString() + "'" +
                            "por ordem do tratador de erros!");
          break;
        }
      }
      if(finalizar){
        LOGGER.info(msgDebug + "thread finalizada ao enviar '" + mensagem + "' para '" + servico.toString() + "'");
        return;
      }
      
      // aguarda o tempo estipulado para uma nova tentativa
      int tempoEspera;
      // Longer-lived messages wait longer between attempts: a time to live of 2 h gives 5 min and
      // 45 min gives 1 min. Exactly 1 h is not greater than the limit, so it also gives 1 min, and
      // 30 min or less gives 30 s. A sleep may end past the expiry, and then the loop condition
      // ends the retries.
      if(tempoDeVida > 1*3600*1000){ // mais de uma hora
        tempoEspera = 5*60*1000; // 5 minutos
      }
      else if(tempoDeVida > 30*60*1000){ // mais de meia hora
        tempoEspera = 60*1000; // 1 minuto
      }
      else{
        tempoEspera = 30*1000; // 30 segundos
      }
      
      LOGGER.info(msgDebug + "esperando " + tempoEspera + " ms para " +
                        "tentar reenviar '" + mensagem + "' para '" + servico.toString() + "'...");
      try{
        sleep(tempoEspera);
      }
      catch(Exception e){
        // nao faz nada
      }
    }

    // remove a mensagem do repositorio de saida
    LOGGER.info(msgDebug + "removendo '" + mensagem + "' do repositorio de saida...");
    // A removal error is only logged, so the message can stay in the repository.
    try{
      repSaida.removerMensagem(idMsg);
    }
    catch(Exception e){
      LOGGER.error(msgDebug + "erro removendo a msg '" + mensagem + "' da fila", e);
    }
    // sucesso is false both when the error handler cancelled the send and when the time to live
    // ran out.
    if(sucesso)
      LOGGER.info(msgDebug + "a mensagem '" + mensagem + "' (id=" + idMsg +
                        ") foi enviada para '" + servico.toString() + "' com sucesso");
    else
      LOGGER.error(msgDebug + "cancelado o envio de '" + mensagem + "' (id=" + idMsg +
                        ") para '" + servico.toString() + "'");
	}
	
	/**
	 *  Notifica o erro de transmissao ao tratador de erros apropriado
	 *  @param mensagem mensagem que deu erro ao tentar enviar
	 *  @return true, se a thread de envio da mensagem em questao deve se encerrar
	 */
	private boolean notificarErro(Mensagem mensagem, Date dataMsg, Servico servico, String codErro){
	  String msgDebug = logSrc + "::notificarErro() -> ";
    // With no handler registered for the class the method returns false, so the retries go on.
    TratadorDeErrosDeMensagens tratErro = ControladorDeMensagens.getTratadorDeErros(mensagem.getClass());
    if(tratErro == null){
      LOGGER.warn(msgDebug + "tratador de erros nao cadastrado para '" + mensagem + "' (id=" + idMsg + ")");
      return false;
    }
    LOGGER.info(msgDebug + "chamando '"
                + ClassUtil.obterNomeSimplesClasse(tratErro)
                + "' para tratar erro ao enviar '" + mensagem + "' (id=" + idMsg + ")");
    boolean cancelarEnvio = false;
    try{
      // Any Throwable from the handler leaves cancelarEnvio false, so a failing handler never
      // cancels the send.
      cancelarEnvio = tratErro.trataErroMensagem(mensagem, dataMsg, servico, codErro);
    }
    catch(Throwable t){ // levar em conta qqr tipo de excecao para que a mensagem
                        // nao trave a validacao em um tratador com problemas
       LOGGER.error(msgDebug + "excecao inesperada em '"
                    + ClassUtil.obterNomeSimplesClasse(tratErro)
                    + "' tratando '" + mensagem + "' (id=" + idMsg + ")", t);
    }
    return cancelarEnvio;
    
  }

	
}

package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ClassUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Classe com metodos que intermediam a transmissao de mensagens e respostas
 *  entre cliente e servidor  
 *
 */
class TransmissorDeMensagens
implements ConstantesLocais 
{
  
  private static final Logger LOGGER = LoggerFactory.getLogger(TransmissorDeMensagens.class);
  
  private static String logSrc = ClassUtil.obterNomeSimplesClasse(TransmissorDeMensagens.class);

  /**
   *  Recebe um objeto serializado na entrada especificada
   */
  static Object recebeObjetoSerializado(InputStream entrada)
    throws IOException, ClassNotFoundException {
    ObjectInputStreamClassLoader in = new ObjectInputStreamClassLoader(entrada);
    return in.readObject();
  }

  /**
   * Transmite o cabecalho da mensagem e em seguida a propria mensagem.
   * Ao final, recebe o codigo de retorno da outra ponta.
   */
  static void transmiteMensagem(InputStream entrada, OutputStream saida, Mensagem msg,
                        int tipoMsg)
    throws IOException, ExcecaoErroEnvioMensagem 
  {

    String msgDebug = logSrc + "::transmiteMensagem() -> ";
    // Recebe o formato de envio da mensagem
    String formato = null;
    try{
      formato = ControladorDeMensagens.getFormatoEnvioMsg(msg);
    }
    catch(ExcecaoParametroInvalido e){
      LOGGER.error(msgDebug + "erro identificando formato de envio da mensagem " +
                        msg.getClass().getName(), e);
      throw new ExcecaoErroEnvioMensagem(e.getMessage(), e);
    }

    // Recebe a identificacao do sistema cliente
    String sistemaOrigem = ControladorDeMensagens.getNomeServicoLocal();
    if(sistemaOrigem == null) sistemaOrigem = "CSI";

    // monta o cabecalho da mensagem
    CabecalhoMensagem cabec = null;
    try{
      cabec = new CabecalhoMensagem(sistemaOrigem, "1.0",
                      MessagingConstants.getIdentServicoLocal(), formato, tipoMsg);
    }
    catch(Exception e){
      LOGGER.error(msgDebug + "erro criando cabecalho da mensagem", e);
      throw new ExcecaoErroEnvioMensagem("COM053", e);
    }

    // envia o cabecalho
    TransmissorDeMensagens.enviaObjetoSerializado(cabec, saida, false);
    // envia a mensagem
    TransmissorDeMensagens.enviaObjetoSerializado(msg, saida, true);
       

    // Recebe o codigo de retorno da operacao de envio realizada no outro sistema
    int ret = 0;
    try{
      RespostaEnvioMensagem resp = (RespostaEnvioMensagem)
                    TransmissorDeMensagens.recebeObjetoSerializado(entrada);
      ret = resp.getRetornoEnvio();
    }
    catch(Exception e){
      LOGGER.error(msgDebug + "erro recebendo codigo de retorno do envio", e);
      throw new ExcecaoErroEnvioMensagem("COM054", e);
    }

    if(ret != 0)
      throw new ExcecaoErroEnvioMensagem(ControladorDeMensagens.traduzCodigoErroEnvioMensagem(ret));

  }

  /**
   *  Transmite um objeto serializado
   *  @param flush se deve descarregar a saida
   */
  static void enviaObjetoSerializado(Object obj, OutputStream saida, boolean flush)
    throws IOException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(baos);

    out.writeObject(obj);
    saida.write(baos.toByteArray());
    if(flush) saida.flush();
  }

  /**
   *  Envia o codigo de retorno da operacao de envio de mensagem
   */
  static void enviaCodRet(OutputStream saida, int codRet)
    throws IOException {

    RespostaEnvioMensagem respEnvio = new RespostaEnvioMensagem(codRet);
    enviaObjetoSerializado(respEnvio, saida, true);
  }

  /**
   *  Manipula uma mensagem assincrona para enfileiramento em fila de entrada.
   */
  static void manipulaMensagemAssincrona(OutputStream saida, Servico servico, Mensagem msgRecebida,
                  AgrupamentoFilasDeMensagens filaEntrada, boolean msgImediata,
                  Mensagem msgRespImediata, String formatoResposta)
    throws IOException {

    String msgDebug = logSrc + "::manipulaMensagemAssincrona() -> ";
    // insere a mensagem recebida em uma fila de entrada
    int codRet = 0;
    long id = 0;
    String nomeFila = ControladorDeMensagens.servicoToNomeFila(servico);
    try{
      id = filaEntrada.inserirMensagemFila(nomeFila, msgRecebida, servico);
    }
    catch(ExcecaoErroAcessoFila e){
      LOGGER.error(msgDebug + "erro inserindo '" + msgRecebida + "' na fila  '" + nomeFila + "'", e);
      codRet = -2;
    }

    boolean sucesso = true;
    try{
      if(msgImediata)
        sucesso = transmiteRespostaMsgSincrona(saida, servico, msgRecebida, formatoResposta,
                                               msgRespImediata, codRet);
      else
        sucesso = transmiteRespostaMsgAssincrona(saida, servico, msgRecebida, filaEntrada,
                                               codRet, id);
    }
    catch(IOException e){
      LOGGER.error(msgDebug + "retirando '" + msgRecebida + "' da fila de entrada!", e);
      try{
        filaEntrada.removerMensagemFila(nomeFila, id);
      }
      catch(ExcecaoErroAcessoFila e1){
        LOGGER.error(e1.getMessage(), e);
      }
      throw e;
    }


    if(codRet == 0)
      try{
        if(sucesso)
          filaEntrada.habilitarMensagemFila(nomeFila, id);
        else{
          LOGGER.warn(msgDebug + "retirando '" + msgRecebida + "' da fila de entrada");
          filaEntrada.removerMensagemFila(nomeFila, id);
        }
      }
      catch(ExcecaoErroAcessoFila e){
        LOGGER.error(e.getMessage(), e);
      }
  }
  
  private static boolean transmiteRespostaMsgAssincrona(OutputStream saida, Servico servico, Mensagem msgRecebida,
                                                        AgrupamentoFilasDeMensagens filaEntrada, int codRet, long id)
  throws IOException{
    // transmite o codigo de retorno da operacao de enfileiramento da msg recebida
    try{
      enviaCodRet(saida, codRet);
    }
    catch(IOException e){
      LOGGER.error(logSrc + "::manipulaMensagem() -> " + "erro enviando retorno para '" + servico.toString() +
                        "', retirando '" + msgRecebida + "' da fila de entrada", e);
      throw e;
    }
    return true;
  }

  /**
   *  Manipula uma mensagem assincrona prioritaria para insercao em
   *  repositorio de entrada e validacao posterior.
   */
  static void manipulaMensagemAssincronaPrioritaria(OutputStream saida, Servico servico, Mensagem msgRecebida,
                  RepositorioDeMensagens repEntrada)
    throws IOException {

    String msgDebug = logSrc + "::manipulaMensagemAssincronaPrioritaria() -> ";

    // insere a mensagem recebida no repositorio de entrada de mensagens prioritarias
    int codRet = 0;
    long id = 0;
    try{
      id = repEntrada.inserirMensagem(msgRecebida, servico, 0);
    }
    catch(ExcecaoErroAcessoFila e){
      LOGGER.error(msgDebug + "erro inserindo '" + msgRecebida + "' no repositorio de entrada de "
                        + "mensagens prioritarias", e);
      codRet = -2;
    }
    
    // transmite o codigo de retorno da operacao de enfileiramento da msg recebida
    try{
      enviaCodRet(saida, codRet);
    }
    catch(IOException e){
      LOGGER.error(msgDebug + "erro enviando retorno para '" + servico.toString() +
                        "', retirando '" + msgRecebida + "' do repositorio de entrada", e);
      if(codRet == 0){
        try{
          repEntrada.removerMensagem(id);
        }
        catch(ExcecaoErroAcessoFila e1){
          // ok
        }
      }
      throw e;
    }
    
    if(codRet != 0) return;

    // cria a thread tratadora da mensagem assincrona
    ThreadTratadoraMensagemPrioritariaEntrada t = new ThreadTratadoraMensagemPrioritariaEntrada(repEntrada, id);
    t.start();
  }

  /**
   *  Manipula uma mensagem sincrona para invocacao imediata do tratador.
   */
  static Mensagem manipulaMensagemSincrona(OutputStream saida, Servico servico, Mensagem msgRecebida,
                                        String formatoResposta)
    throws IOException {

    String msgDebug = logSrc + "::manipulaMensagemSincrona() -> ";
    // busca a mensagem no controlador
    TratadorDeMensagensImediatas tratador = ControladorDeMensagens.getTratadorDeMensagensImediatas(msgRecebida.getClass());
    if(tratador == null){
      LOGGER.warn(msgDebug + "tratador nao cadastrado para '" + msgRecebida + "' vinda de '" +
                        servico.toString() + "'");
      enviaCodRet(saida, -4);
      return null;
    }

    // chama o tratador de mensagens
    LOGGER.info(msgDebug + "chamando '"
                + ClassUtil.obterNomeSimplesClasse(tratador)
                + "' para tratar '" + msgRecebida + "' vinda de '" +
                servico.toString() + "'");
    
    Mensagem resposta = null;
    int codRet = 0;
    try{
      resposta = tratador.trataMensagem(msgRecebida, servico);
    }
    catch(Throwable t){ // levar em conta tudo para que a mensagem
                        // nao trave a validacao em um tratador com problemas
      LOGGER.error(msgDebug + "erro inesperado em '"
                  + ClassUtil.obterNomeSimplesClasse(tratador)
                  + "' ao tratar '" + msgRecebida + "' vinda de '" +  servico.toString() + "'", t);
    }

    // transmite a mensagem de resposta
    transmiteRespostaMsgSincrona(saida, servico, msgRecebida, formatoResposta, resposta, codRet);
    return resposta;
  }
  
  private static boolean transmiteRespostaMsgSincrona(OutputStream saida, Servico servico, Mensagem msgRecebida,
      String formatoResposta, Mensagem resposta, int codRet) throws IOException{
    String msgDebug = logSrc + "::transmiteRespostaMsgSincrona() -> ";
    
    if(resposta == null) codRet = -5;
    try{
      enviaCodRet(saida, codRet);
    }
    catch(IOException e){
      LOGGER.error(msgDebug + "erro enviando resposta de '" + msgRecebida +
                        "' para '" + servico + "'", e);
      throw e;
    }
    
    if(resposta == null) return true; // aborta o envio inexistente da msg

    try{
      if(formatoResposta.equals("JavaObject"))
        enviaObjetoSerializado(resposta, saida, true);
    }
    catch(IOException e){
      LOGGER.error(msgDebug + "erro enviando resposta de '" + msgRecebida +
                        "' para '" + servico + "'", e);
      throw e;
    }

    return true;
  }

}

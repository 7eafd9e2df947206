package com.fensaro.services.communication.tests;

import com.fensaro.services.communication.messaging.Mensagem;

/**
* Mensagens de teste.
*/
class MensagemTest implements Mensagem
{
  /**
  * Serial UID
  */
  private static final long serialVersionUID = 1L;

  /**
   * These are the defaults of the no-argument constructor: text "MensagemTest", synchronous
   * response, not prioritary.
   */
  private String  textoMsg         = "MensagemTest";
  private boolean respSinc         = true;
  private boolean respPrioritaria  = false;

  /**
  * Modifica o texto da mensagem.
  */
  public void setTextoMsg(String texto)
  {
      textoMsg = texto;
  }

  /**
  * Texto identificador da mensagem.
  * @return O texto identificador da mensagem.
  */
  @Override
  public String toString()
  {
      // Printing a message shows its text, so setTextoMsg() changes what logs display.
      return getTextoMsg();
  }

  public MensagemTest()
  {
  }

  /**
  * Obtém a flag de mensagem sincronizada.
  */

  public boolean getRespSinc()
  {
      return respSinc;
  }

  /**
  * Obtém a flag de mensagem prioritária.
  */
  public boolean getRespPrioritaria()
  {
      return respPrioritaria;
  }

  /**
  * Obtém o texto da mensagem.
  */
  public String getTextoMsg()
  {
      return textoMsg;
  }

  /**
   * The no-argument constructor leaves this false; only the three-argument constructor sets it.
   */
  private boolean threadResp = false;

  public MensagemTest(boolean respSinc, boolean respPrioritaria, boolean threadResp)
  {
      this.respSinc         = respSinc;
      this.respPrioritaria  = respPrioritaria;
      this.threadResp       = threadResp;
  }

  public boolean getThreadResp()
  {
      return threadResp;
  }
}

/*
 * Test message that adds an identifying key to MensagemTest; the key is this instance's hashCode
 * written as decimal text, fixed once when the object is built.
 */
package com.fensaro.services.communication.tests;

import com.fensaro.services.communication.messaging.MensagemIdentificada;

class MensagemTestIdent
      extends MensagemTest
      implements MensagemIdentificada
{
  /**
  * Serial UID
  */
  private static final long serialVersionUID = 1L;

  private String chave = hashCode()+"";

  public MensagemTestIdent()
  {
  }
  
  public MensagemTestIdent(boolean respSinc, boolean respPrioritaria, boolean threadResp)
  {
      super(respSinc,respPrioritaria,threadResp);
  }

  public String getChave()
  {
      return chave;
  }

}

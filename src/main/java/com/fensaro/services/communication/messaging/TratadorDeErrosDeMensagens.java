/*
 * Base for handlers that decide, after a failed send, whether delivery of a message should be
 * cancelled. They also record the class names of the message types they cover.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public abstract class TratadorDeErrosDeMensagens {

  public abstract boolean trataErroMensagem(Mensagem msg, Servico destino, String erro);
  
  /**
   * Drops the message date and delegates to the three-argument form; overriding this is how a
   * subclass can take the date into account.
   */
  public boolean trataErroMensagem(Mensagem msg, Date dataMsg, Servico destino, String erro){
    return this.trataErroMensagem(msg, destino, erro); // chama o tratamento de erro padrao
  }
  
  private Vector tiposDeMensagens = new Vector();
  
  /**
   *  Retorna uma enumeracao com os nomes das classes de mensagens
   *  suportadas por este tratador.
   */
  public Enumeration getTiposDeMensagens(){
    return tiposDeMensagens.elements();
  }

	public void incluiTipoDeMensagem(Class tipo)throws ExcecaoTipoMensagemInvalido {

		if(!Mensagem.class.isAssignableFrom(tipo))
			throw new ExcecaoTipoMensagemInvalido();

    String nome = tipo.getName();
    // Names are stored once each, so registering the same class again has no effect.
    if(!tiposDeMensagens.contains(nome))
	    tiposDeMensagens.addElement(nome);
	}
	
	public int getNumeroMaximoTentativas(){
		return Integer.MIN_VALUE;
	}
}

package com.fensaro.services.communication.messaging;

import java.util.Enumeration;
import java.util.Vector;

/**
    *  Manipulador de mensagens.
    * 
    * Mantem a lista dos tipos de mensagens suportados.
    * 
    */
public abstract class TratadorDeMensagens {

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
    if(!tiposDeMensagens.contains(nome))
	    tiposDeMensagens.addElement(nome);
	}
}

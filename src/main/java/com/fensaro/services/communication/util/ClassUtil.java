package com.fensaro.services.communication.util;

/**
 * Funcoes auxiliares sobre classes.
 */
public class ClassUtil {

	/**
	 * Devolve o nome da classe sem o pacote (ex.: "ConectorTCPIP").
	 * 
	 * @param objeto Uma classe, ou um objeto cuja classe sera' usada.
	 * @return O nome simples da classe, ou "null" para objeto nulo.
	 */
	public static String obterNomeSimplesClasse(Object objeto) {
		if (objeto == null) return "null";

		String nome = (objeto instanceof Class ? (Class) objeto : objeto.getClass()).getName();
		return nome.substring(nome.lastIndexOf('.') + 1);
	}
}

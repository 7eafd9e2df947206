package com.fensaro.services.communication.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Funcoes auxiliares sobre textos.
 */
public class StringUtil {

	/**
	 * Completa o texto com o caractere ate' o tamanho dado (ex.: "42", 5, '0', true da' "00042").
	 * Um texto ja' do tamanho, ou maior, volta como esta'.
	 * 
	 * @param esquerda Se completa pela esquerda (ou pela direita).
	 */
	public static String completaString(String texto, int tamanho, char c, boolean esquerda) {
		StringBuffer sb = new StringBuffer();
		for (int i = texto.length(); i < tamanho; i++) sb.append(c);
		return (esquerda ? sb + texto : texto + sb);
	}

	/**
	 * Separa uma linha de comando em argumentos, pelos espacos. Um trecho entre aspas duplas e'
	 * um argumento so', sem as aspas (ex.: <code>PUT "meu arq.txt" d</code>).
	 * 
	 * @return Os argumentos; vazio para uma linha em branco.
	 */
	public static String[] separarArgumentos(String linha) {
		List args = new ArrayList();
		StringBuffer arg = null;
		boolean aspas = false;
		for (int i = 0; i < linha.length(); i++) {
			char c = linha.charAt(i);
			if (c == '"') {
				aspas = !aspas;
				if (arg == null) arg = new StringBuffer();
			} else if (!aspas && Character.isWhitespace(c)) {
				if (arg != null) args.add(arg.toString());
				arg = null;
			} else {
				if (arg == null) arg = new StringBuffer();
				arg.append(c);
			}
		}
		if (arg != null) args.add(arg.toString());
		return (String[]) args.toArray(new String[args.size()]);
	}
}

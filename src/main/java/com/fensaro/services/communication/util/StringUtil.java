package com.fensaro.services.communication.util;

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
	 * Separa uma linha de comando em argumentos, pelos espacos.
	 * 
	 * @return Os argumentos; vazio para uma linha em branco.
	 */
	public static String[] separarArgumentos(String linha) {
		linha = linha.trim();
		return (linha.length() == 0 ? new String[0] : linha.split("\\s+"));
	}
}

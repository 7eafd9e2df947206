package com.fensaro.services.communication.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Leitura de respostas digitadas no console (entrada padrao).
 */
public class Console {

	private static final BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Le uma linha do console.
	 * 
	 * @return A linha lida, sem o fim de linha; vazia no fim da entrada.
	 */
	public static String leString() {
		try {
			String linha = entrada.readLine();
			return (linha == null ? "" : linha);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Mostra o texto e le uma linha do console.
	 */
	public static String leString(String texto) {
		System.out.print(texto);
		System.out.flush();
		return leString();
	}

	/**
	 * Mostra o texto e le um numero inteiro do console.
	 * 
	 * @return O numero lido; zero se a resposta nao for um numero (ou no fim da entrada).
	 */
	public static int leInteiro(String texto) {
		try {
			return Integer.parseInt(leString(texto).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

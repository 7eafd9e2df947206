package com.fensaro.services.communication.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Funcoes auxiliares sobre fluxos de dados.
 */
public class StreamUtil {

	/**
	 * Le uma linha de texto do fluxo, byte a byte, sem consumir nada alem do fim de linha.
	 * 
	 * @return A linha, sem "\n" ou "\r\n".
	 * @throws EOFException Se o fluxo termina antes de qualquer byte da linha.
	 */
	public static String readLine(InputStream entrada) throws IOException {
		ByteArrayOutputStream linha = new ByteArrayOutputStream();
		int b;
		while ((b = entrada.read()) != '\n') {
			if (b < 0) {
				if (linha.size() == 0) throw new EOFException();
				break;
			}
			linha.write(b);
		}
		String texto = linha.toString();
		return (texto.endsWith("\r") ? texto.substring(0, texto.length() - 1) : texto);
	}

	/**
	 * Escreve a linha de texto no fluxo, terminada por "\n".
	 */
	public static void writeLine(OutputStream saida, String linha) throws IOException {
		saida.write((linha + "\n").getBytes());
		saida.flush();
	}

	/**
	 * Garante que o que foi escrito no arquivo esta' gravado no disco.
	 */
	public static void persistData(FileOutputStream saida) throws IOException {
		saida.flush();
		saida.getFD().sync();
	}
}

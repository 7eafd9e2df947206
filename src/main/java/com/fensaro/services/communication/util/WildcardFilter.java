package com.fensaro.services.communication.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Filtra nomes de arquivos por uma mascara com coringas: '*' qualquer sequencia e '?' um
 * caractere (ex.: "*.txt", "rel??.dat").
 */
public class WildcardFilter implements FilenameFilter {

	private Pattern padrao;

	public WildcardFilter(String mascara) {
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < mascara.length(); i++) {
			char c = mascara.charAt(i);
			if (c == '*') regex.append(".*");
			else if (c == '?') regex.append('.');
			else regex.append(Pattern.quote(String.valueOf(c)));
		}
		padrao = Pattern.compile(regex.toString());
	}

	public boolean accept(File dir, String nome) {
		return padrao.matcher(nome).matches();
	}
}

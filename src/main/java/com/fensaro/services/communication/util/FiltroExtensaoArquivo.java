package com.fensaro.services.communication.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Utilizado para filtrar arquivos por extensão.
 *
 */
public class FiltroExtensaoArquivo implements FilenameFilter {

	String[] ext;
	
	/**
	 * setExt rewrites the passed array in place, so the caller's array is changed too.
	 */
	public FiltroExtensaoArquivo(String[] ext) {
		setExt(ext);
	}
	
	/**
	 * Se a lista de extensões estiver vazia (null ou tamanho zero), nenhum arquivo é aceito.
	 * Uma extensão vazia aceita nomes sem ponto.
	 */
	public boolean accept(File dir, String name) {
		if (ext == null || ext.length == 0) return false; // Null ou vazio, sempre retorna não.

		for (int i=0; i<ext.length; i++) {
			String extensao = ext[i];
			if (extensao.length() == 0 && name.indexOf('.') < 0)
				return true;
			else if (extensao.length() > 0 && name.endsWith(extensao))
				return true;
		}
		return false;
	}

	public void setExt(String[] ext) {
		if (ext != null) {
			for (int i=0; i<ext.length; i++) {
				String extensao  = ext[i];
				if (extensao == null) extensao = "";
				else {
					// Example normalizations: " txt. " becomes ".txt", "." becomes "", and null
					// becomes "".
					extensao = extensao.trim();
					if (extensao.equals(".")) extensao = "";
				}
				if (extensao.length() > 0) {
					// Trailing dots are stripped repeatedly. Example: "txt.." becomes "txt", then
					// ".txt".
					while (extensao.endsWith(".")) {
						extensao = extensao.substring(0, extensao.length()-1);
						extensao = extensao.trim();
					}
					if (!extensao.startsWith(".")) extensao = "."+extensao;
				}
				ext[i] = extensao;
			}					
		}
		
		this.ext = ext;
	}

}

package com.fensaro.services.communication.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * <P>
 * Common functions for manipulating a disk filename.
 *          
 */
public class FileUtil {

	/**
	 * <P>
	 * Normaliza todas as barras de um caminho para uma barra única.
	 * </P>
	 * 
	 * @param caminho A ser normalizado. 
	 * @param barra Barra a ser aplicada no caminho final.
	 * 
	 * @return O caminho normalizado.
	 */
	public static String normalizarBarrasCaminho(String caminho, char barra) {
		String ret;
		// Collapsing runs before backslashes are converted means only doubled forward slashes are
		// merged. Example: "a//b\c" with '\\' gives "a\b\c".
		ret = caminho.replaceAll("//", "/");
		ret = ret.replace('\\',barra);
		ret = ret.replace('/',barra);
		return ret;
	}

	/**
	 * <P>
	 * Obtém o último nome do caminho.
	 * </P>
	 * @param caminho Caminho a ser analisado. Aceita separador de arquivo ('/' ou '\\').
	 * @return <tt>null</tt> caso o caminho seja nulo; vazio caso o caminho termine em barra. Senão, retorna a substring após a última barra (se houver), ou o caminho inteiro.
	 */
	public static String obterUltimoNomeCaminho(String caminho) {
		int i;
		
		if (caminho == null) return null;
		
		// Both separator styles count, whichever comes last. Example: "dir\sub/file.txt" gives
		// "file.txt".
		i = Math.max(caminho.lastIndexOf('\\'), caminho.lastIndexOf('/'));
		
		if (i < 0) return caminho;
		if (i == caminho.length()-1) return "";

		return caminho.substring(i + 1);
	}

	/**
	 * <P>
	 * Remove as barras no início do caminho.
	 * </P>
	 * 
	 * @param caminho Caminho a ser analisado. 
	 * @return <tt>null</tt> caso o caminho seja nulo. Senão, remove as barras iniciais do caminho e retorna o caminho restante (vazio, se for composto apenas por barras)
	 */
	public static String removerBarrasInicioCaminho(String caminho) {
		int i;

		if (caminho == null) return null;
		
		// Stops at the first character that is not a slash. An all-slash input leaves i equal to
		// the length.
		for (i = 0; i <= caminho.length()-1; i++) {
			char ch = caminho.charAt(i);
			if (ch != '\\' && ch != '/') break;
		}

		if (i > 0) {
			if (i < caminho.length())
				caminho = caminho.substring(i);
			else
				caminho = "";
		}

		// Trimming happens after the strip, so " /a" keeps its slash and returns "/a".
		return caminho.trim();
	}

	/**
	 * <P>
	 * Remove a barra no fim do caminho.
	 * </P>
	 * 
	 * @param caminho Caminho a ser analisado. 
	 * @return <tt>null</tt> caso o caminho seja nulo. Senão, remove a barra final do caminho e retorna o caminho restante. Se o caminho original não terminar em barra, retorna o próprio caminho.
	 */
	public static String removerBarraFimCaminho(String caminho) {

		if (caminho == null) return null;
		
		// Only one trailing slash is removed. Example: "a//" gives "a/".
		if (caminho.endsWith("\\") || caminho.endsWith("/")) {
			caminho = caminho.substring(0, caminho.length() - 1);
		}

		return caminho.trim();
	}

	/**
	 * <P>
	 * Remove o drive do caminho.
	 * </P>
	 * 
	 * @param caminho Caminho a ser analisado. 
	 * @return <tt>null</tt> caso o caminho seja nulo. Senão, retorna o trecho após o último dois-pontos (vazio se o caminho terminar em dois-pontos). Se não houver drive, retorna o próprio caminho.
	 */
	public static String removerDriveCaminho(String caminho) {
		int i;

		if (caminho == null) return null;

		i = caminho.indexOf(':');
		
		// Cuts through every colon, not just the first, so only the text after the last colon
		// survives. Example: "C:a:b" gives "b".
		while (i >= 0) {
			// A colon in the last position leaves nothing after it, so the result is empty.
			if (i < caminho.length() - 1) {
				caminho = caminho.substring(i + 1);
			} else {
				caminho = "";
			}
			i = caminho.indexOf(':');
		}

		return caminho.trim();
	}

	/**
	 * Retorna a máscara de arquivo caso o caminho seja uma máscara deste tipo.
	 * 
	 * @param caminho Caminho a ser analisado.
	 * @return <tt>null</tt> caso o caminho seja nulo ou caso não existam no nome do arquivo os caracteres '*' ou '?'. Senão, retorna o nome do arquivo do caminho, ou o caminho inteiro caso não exista barra.
	 */
	public static String obterMascaraArquivo(String caminho) {
		int iCoringa, iUltBarra;

		if (caminho == null) return null;
		
		iCoringa = Math.max(caminho.lastIndexOf('*'), caminho.lastIndexOf('?'));
		iUltBarra = Math.max(caminho.lastIndexOf('\\'), caminho.lastIndexOf('/'));
		if (iCoringa < 0 || iUltBarra >= iCoringa) return null;
		if (iUltBarra < 0) return caminho;
		return caminho.substring(iUltBarra + 1);
	}

	

	/**
	 * <P>
	 * Normaliza o caminho atual do sistema, usando um <b>caminho raiz/início virtual</b>, 
	 * que será substituído pelo caminho atual durante a normalização.
	 * </P>
	 * 
	 * @param caminho Caminho a ser normalizado. Caminhos relativos são resolvidos a partir do caminho raiz e do diretório atual relativo.
	 * @param dirRaiz Caminho raiz virtual. Se nulo ou vazio, substitui por "./". O valor deve ser o caminho real (não-virtual).
	 * @param dirAtualRelat Caminho relativo atual do sistema, relativo ao diretório raiz. Funciona como uma simulação do diretório default. Não é considerado quando o caminho é absoluto.
	 * @param ignoreCase Se verdadeiro, as comparações com o caminho raiz ignoram maiúsculas/minúsculas.
	 * @param aceitarRefAbsDirRaiz Se verdadeiro, aceita caminhos com drive (desde que seja o mesmo drive da raiz) e remove do início do caminho a parte correspondente ao caminho raiz.
	 * 
	 * @return <tt>null</tt> se:
	 * <ul>
	 * <li> o caminho for nulo</li>
	 * <li> o caminho final (canônico) não começar com o caminho raiz</li>
	 * <li> o caminho tem um drive, e o diretório raiz não tem drive ou tem um drive diferente</li>
	 * <li> se o caminho tiver um drive e a flag não for ativada</li>
	 * </ul>
	  O caminho canônico resultante da concatenação de {@code dirRaiz} + {@code dirAtualRelat} + {@code caminho}. 
	 */
	public static String obterCaminhoCanonicoVirtual(String caminho, String dirRaiz, String dirAtualRelat, boolean ignoreCase, boolean aceitarRefAbsDirRaiz)		
	{
		boolean temDriveDirRaiz, temDriveCaminho, ab;
		
		if (caminho == null) return null;
		
		if (dirRaiz == null || dirRaiz.trim().equals("")) dirRaiz = "./";

		/**
		 * Ajusta o nome do diretório para o diretório canônico, para não gerar problemas com diretórios como "." 
		 */
		try {
			// The root must be canonical because the final containment check compares against this
			// exact text.
			dirRaiz = (new File(dirRaiz)).getCanonicalPath();
		} catch (Exception e) {
			return null;
		}

		/**
		 * Verifica os drives do diretório raiz e do caminho. 
		 */
		temDriveDirRaiz = (dirRaiz.indexOf(':') >= 0);
		// Drives are detected before separators are normalized. Colons are unaffected by that step
		// either way.
		temDriveCaminho = (caminho.indexOf(':') >= 0);

		/**
		 * Substitui as barras do caminho e da raiz pelo separador do sistema, para que as comparações funcionem.
		 */
		caminho = FileUtil.normalizarBarrasCaminho(caminho, File.separatorChar);
		dirRaiz = FileUtil.normalizarBarrasCaminho(dirRaiz, File.separatorChar);
		
		/**
		 * Se não for ativado a flag de caminho raiz, então exclui caminhos com drive. 
		 */
		if (!aceitarRefAbsDirRaiz) 
		{
			if (temDriveCaminho) 
				return null;
		}
		else
		{
			/**
			 * Se for ativado a flag de caminho raiz, porém caso exista drive, exige que exista também o drive na raiz, e com o mesmo caractere. 
			 */
			if (temDriveCaminho) 
			{
				if (!temDriveDirRaiz)
					return null;
				// The drive letter is taken to be the first character of both strings, compared
				// without case.
				char d1 = dirRaiz.toUpperCase().charAt(0);
				char d2 = caminho.toUpperCase().charAt(0);
				if (d1 != d2)
					return null;
			}
						
			/** Ajusta se existir o caminho raiz no caminho enviado **/
			if (dirRaiz.length() > 0) 
			{

				/** Remove os drives das strings para comparar os nomes sem os drives **/
				String tmpDirRaiz = FileUtil.removerDriveCaminho(dirRaiz);
				String tmpCaminho = FileUtil.removerDriveCaminho(caminho);
				
				/** Verifica se a parte inicial do caminho é igual à da raiz **/
				String cm = (ignoreCase ? tmpCaminho.toUpperCase() : tmpCaminho);
				String dr = (ignoreCase ? tmpDirRaiz.toUpperCase() : tmpDirRaiz);
				if (cm.startsWith(dr)) 
				{
					/** Obtém a continuação do caminho sem a parte inicial correspondente à raiz **/
					caminho = tmpCaminho.substring(dr.length());
					
					// The leading separator marks the remainder as absolute, so dirAtualRelat is
					// skipped below.
					if (!caminho.startsWith(File.separator))
						caminho = File.separator + caminho;					
					
				}
			}
		}
		
		
		boolean raizVazio = dirRaiz.trim().equals("");

		/** Verifica se o caminho enviado é ABSOLUTO **/
		ab = (caminho.length() > 0 && caminho.charAt(0) == File.separatorChar);
		
		/** Remove as barras do início do caminho (isto é, trata como relativo) **/
		String dir = removerBarrasInicioCaminho(caminho);

		String camCanonico;
		try		
		{
			/** Se o caminho for absoluto (neste caso será o próprio caminho final sem o caminho raiz), 
			 * então não considerar o diretório atual relativo, pois não faz sentido. **/ 
			String strTmp = (ab ? "" : dirAtualRelat);			
			
			// A null dirAtualRelat on a relative path throws here, and the catch below turns that
			// into null.
			if (strTmp.length() > 0) strTmp += File.separator;
			
			// Example: root "/srv/r", dirAtualRelat "in", caminho "x.txt" gives "/srv/r/in/x.txt".
			String dirTmp = (raizVazio ? "" : dirRaiz+File.separator) + strTmp + dir;
			File f = new File(dirTmp);
			f = f.getCanonicalFile(); // Transforma caminhos como ".." em caminhos reais (a verificação abaixo rejeita o que ficar fora do diretório raiz) 
			camCanonico = f.getCanonicalPath();
		} catch (Exception e){
			return null;
		}

		/**
		 * Verifica se o caminho canônico obtido é correspondente à raiz, para evitar caminhos relativos que saiam dela 
		 */
		boolean ok;
		// The canonical result must be the canonical root or lie under it (the root text followed
		// by a separator), otherwise null is returned.
		String raiz = dirRaiz.endsWith(File.separator) ? dirRaiz : dirRaiz + File.separator;
		if (ignoreCase)
			ok = camCanonico.equalsIgnoreCase(dirRaiz) || camCanonico.toUpperCase().startsWith(raiz.toUpperCase()); 
		else
			ok = camCanonico.equals(dirRaiz) || camCanonico.startsWith(raiz);			

		
		return (ok ? camCanonico : null);
	}
	
	/**
	 * Renomeia o arquivo, repetindo a tentativa a cada 50 ms enquanto não conseguir e não der timeout.
	 * Se uma tentativa falhar e o destino existir, o destino é apagado antes da próxima tentativa.
	 * @param source Arquivo origem.
	 * @param dest Arquivo de destino.
	 * @param timeout Tempo máximo, em milissegundos, para repetir as tentativas.
	 * 
	 * @return Verdadeiro caso, após uma tentativa, o destino exista e a origem não exista mais. 
	 */
	public static boolean renameFileTimeout(File source, File dest, int timeout) {
		boolean ok = false;
		long marcador = System.currentTimeMillis();
		// A timeout of zero or less makes no attempt and returns false.
		while (!ok && (System.currentTimeMillis() - marcador) < timeout) {
			source.renameTo(dest);
			ok = dest.exists() && (!source.exists());
			if (ok) break;
			// Clears whatever the failed attempt left at the destination before the next try.
			if (dest.exists()) dest.delete();
			try {
				// An interruption during the pause is swallowed and the loop continues.
				Thread.sleep(50);
			} catch (Exception e1) {}
		}

		return ok;
	}
	

	/**
	 * Renomeia o arquivo. Caso o método rename não consiga renomear, copia o arquivo para o destino e apaga a origem. 
	 * @param source Arquivo origem.
	 * @param dest Arquivo de destino.
	 * 
	 * @return Verdadeiro caso consiga renomear, ou caso a cópia deixe o destino existente e a origem apagada. Se a cópia não concluir a movimentação, o destino é apagado.
	 */
	public static boolean renameFileCopy(File source, File dest) {
		boolean ok;
		
		ok = source.renameTo(dest);
		
		if (!ok)
			try {
				copyFile(source, dest);
				// Any exception from the copy skips this line, leaving the result false.
				source.delete();
				ok = dest.exists() && (!source.exists());
				if (!ok && dest.exists()) dest.delete();
			} catch (Exception e) {
			}
		return ok;
	}

	public static void copyFile(File source, File dest) throws IOException {
		FileChannel inChannel = null;
		FileChannel outChannel = null;

    	try {
	        // The source is opened first, so a missing source throws before the destination is
	        // created or truncated.
	        inChannel = new FileInputStream(source).getChannel();
    	    outChannel = new FileOutputStream(dest).getChannel();
    	    // transferTo may move fewer bytes than asked, so it is repeated until the whole size
    	    // is copied (or nothing more is moved)
    	    long tam = inChannel.size(), pos = 0, n;
    	    while (pos < tam && (n = inChannel.transferTo(pos, tam - pos, outChannel)) > 0)
    	        pos += n;
		} catch (IOException e) {
		    throw e;
		} finally {
			// Close failures are ignored so both channels always get a close attempt.
			if (inChannel != null) try { inChannel.close(); } catch (Exception e) {};
			if (outChannel != null) try { outChannel.close(); } catch (Exception e) {};
		}
	}

}

package com.fensaro.services.communication.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Le objetos serializados carregando cada classe pelo class loader do tratador cadastrado para
 * ela, de modo que mensagens de classes carregadas pela aplicacao (ex.: por um plug-in) possam
 * ser recebidas.
 * <p>
 * So' sao aceitas as classes de mensagens (Mensagem), as desta biblioteca, as de valores do JDK
 * (java.lang, java.util, java.math) e as dos pacotes das mensagens ja' lidas no fluxo; qualquer
 * outra classe recusa o fluxo com InvalidClassException antes de ser instanciada.
 */
final class ObjectInputStreamClassLoader extends ObjectInputStream
{
	private static final List PACOTES_JDK = Arrays.asList(new String[] { "java.lang.", "java.util.", "java.math." });

	/** Pacotes das classes de mensagens lidas neste fluxo, cujas outras classes sao aceitas. */
	private final Set pacotesMensagens = new HashSet();

	ObjectInputStreamClassLoader(InputStream entrada) throws IOException
	{
		super(entrada);
	}

	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		ClassLoader loader = ControladorDeMensagens.obterClassLoaderTratadorMensagem(desc.getName());
		if (loader != null)
		{
			try
			{
				return aceitarClasse(Class.forName(desc.getName(), false, loader));
			}
			catch (ClassNotFoundException e)
			{
			}
		}
		return aceitarClasse(super.resolveClass(desc));
	}

	private Class aceitarClasse(Class classe) throws InvalidClassException
	{
		Class tipo = classe;
		while (tipo.isArray())
			tipo = tipo.getComponentType();
		String nome = tipo.getName();
		String pacote = nome.substring(0, nome.lastIndexOf('.') + 1);
		if (Mensagem.class.isAssignableFrom(tipo))
			pacotesMensagens.add(pacote);
		else if (!tipo.isPrimitive() && !nome.startsWith("com.fensaro.services.communication.")
				&& !PACOTES_JDK.contains(pacote) && !pacotesMensagens.contains(pacote))
			throw new InvalidClassException(nome, "classe nao aceita em mensagens");
		return classe;
	}
}

package com.fensaro.services.communication.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Le objetos serializados carregando cada classe pelo class loader do tratador cadastrado para
 * ela, de modo que mensagens de classes carregadas pela aplicacao (ex.: por um plug-in) possam
 * ser recebidas.
 */
final class ObjectInputStreamClassLoader extends ObjectInputStream
{
	ObjectInputStreamClassLoader(InputStream entrada) throws IOException
	{
		super(entrada);
	}

	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		ClassLoader loader = ControladorDeMensagens.obterClassLoaderTratadadorMensagem(desc.getName());
		if (loader != null)
		{
			try
			{
				return Class.forName(desc.getName(), false, loader);
			}
			catch (ClassNotFoundException e)
			{
			}
		}
		return super.resolveClass(desc);
	}
}

package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.util.ByteUtil;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.StreamUtil;
import com.fensaro.services.communication.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Esta classe abstrai um objeto repositor de mensagens.<br>
 * <br>
 * Este objeto eh implementado por meio de um diretorio fisico em disco,
 * que contem as mensagens de um determinado servico sob a forma de arquivos.
 * <br>
 * Um repositorio tem um diretorio base.<br>
 * Cada mensagem eh gravada em disco sob a forma de um arquivo binario
 * serializado. Cada mensagem eh gravada no repositorio como um arquivo
 * distinto.<br>
 * Cada mensagem recebe um ID numerico, e o ultimo ID atribuido eh mantido
 * em um arquivo de controle no diretorio do repositorio<br>
 * O nome de uma mensagem gravada em disco, em particular, eh a string do ID
 * em decimal com 20 digitos e zeros a esquerda, seguida da extensao
 * de arquivo "dat"<br>
 * Caso a mensagem nao tenha acabado de ser gravada em disco, porem, ela
 * assume a extensao "tmp" temporariamente ateh ser completamente gravada no
 * repositorio<br>
 */

class RepositorioDeMensagens
{
	private static final Logger
			LOGGER = LoggerFactory.getLogger( RepositorioDeMensagens.class );
	private static String
			logSrc = ClassUtil.obterNomeSimplesClasse(
					RepositorioDeMensagens.class );

	private static final String EXT_ARQ_MSG = ".dat";
	private static final String EXT_ARQ_MSG_TMP = ".tmp";
	private static final String NOME_ARQ_CTRL = "!control.dat";
	private static final int TAM_NOME_ARQ_MSG = 20;

    private long
            ultimoId = 0L;
    private File
            arqControle;
    private String
            dirRepositorio;
    private FilenameFilter
            filtroArqMsgDef = null,
            filtroArqMsgTmp = null,
            filtroArqMsgTodas = null;

	/**
	 * Inicia uma instancia de RepositorioDeMensagens<br>
	 * <br>
	 * @param dirBase
	 * String: nome do diretorio que serah utilizado pela instancia para
	 * armazenar seus arquivos de mensagens
	 *
	 * @throws ExcecaoErroAcessoFila, caso o repositorio nao possa ser
	 * estabelecido
	 */

	RepositorioDeMensagens( String dirBase )
		throws ExcecaoErroAcessoFila
	{
		if ( dirBase == null )
			dirBase = "";

		dirBase = dirBase.trim();

		if ( !dirBase.endsWith( File.separator ) && !dirBase.equals( "" ) )
			dirBase += File.separator;

		dirRepositorio = dirBase;

		filtroArqMsgDef =
				new FilenameFilter()
		{
			@Override
			public boolean accept( File dir, String name )
			{
				return name.endsWith( EXT_ARQ_MSG ) && name.length() ==
						TAM_NOME_ARQ_MSG +	EXT_ARQ_MSG.length();
			}
		};

		filtroArqMsgTmp =
				new FilenameFilter()
		{
			@Override
			public boolean accept( File dir, String name )
			{
				return name.endsWith( EXT_ARQ_MSG_TMP ) && name.length() ==
						TAM_NOME_ARQ_MSG +
							EXT_ARQ_MSG_TMP.length();
			}
		};

		filtroArqMsgTodas =
				new FilenameFilter()
		{
			@Override
			public boolean accept( File dir, String name )
			{
				return filtroArqMsgDef.accept( dir, name ) ||
						filtroArqMsgTmp.accept( dir, name );
			}
		};

		estabelecerRepositorio();
	}

	/**
	 * Recalcula o ultimo ID utilizado a partir dos nomes dos arquivos de
	 * mensagens existentes no diretorio<br>
	 * <br>
	 * @param dRep
	 * File: diretorio de mensagens utilizado por esta instancia da classe
	 */

	private synchronized void contingenciaArqControle( File dRep )
	{
		String
				msgDebug = logSrc + "::contingenciaArqControle() -> ";
		String[]
				msgs = dRep.list( filtroArqMsgTodas );

		for ( int i = 0; i < msgs.length; i++ )
		{
			long
                    idMsg = 0L;

			try
			{
				idMsg = Long.parseLong( msgs[i].substring( 0,
						TAM_NOME_ARQ_MSG ) );

				if ( idMsg > ultimoId )
					ultimoId = idMsg;
			}

			catch( Exception e )
			{
				LOGGER.error( msgDebug +
						"erro de parsing em '" + msgs[i] + "'", e );
			}
		}
	}

	/**
	 * Estabelece as caracteristicas do repositorio desta instancia, buscando
	 * as informacoes referentes pelo arquivo em disco<br>
	 * <br>
	 * @throws ExcecaoErroAcessoFila, caso algum erro de acesso ao disco ou
	 * integridade dos dados de controle ocorra
	 *
	 * @see ExcecaoErroAcessoFila
	 */

	private synchronized void estabelecerRepositorio()
		throws ExcecaoErroAcessoFila
	{
		File
				dRep = new File( dirRepositorio );

		dRep.mkdirs();

		if ( dRep.exists() && dRep.isDirectory() )
		{
			arqControle = new File( dirRepositorio + NOME_ARQ_CTRL );
			File[]
					msgs = dRep.listFiles( filtroArqMsgTmp );

			for ( int i=0; i < msgs.length; i++ )
                msgs[i].delete();

			if ( !lerArqControle() )
			{
				contingenciaArqControle( dRep );
				gravarArqControle();
			}
		}

		else
			throw new ExcecaoErroAcessoFila( "COM069" );
	}

	/**
	 * Grava as informacoes de controle do repositorio em arquivo proprio no
	 * disco<br>
	 * <br>
	 * @throws ExcecaoErroAcessoFila, caso algum erro de acesso de arquivo
	 * ocorra
	 *
	 * @see ExcecaoErroAcessoFila
	 */

	private synchronized void gravarArqControle()
		throws ExcecaoErroAcessoFila
	{
		String
				msgDebug = logSrc + "::gravarArqControle() -> ";

		arqControle.delete();

		FileOutputStream
				fos = null;
		long
				marcador = System.currentTimeMillis();

		Exception
				erro = null;

		while ( ( fos == null ) &&
				( System.currentTimeMillis() - marcador ) < 2000 )
		{
			try
			{
				fos = new FileOutputStream( arqControle );
			}

			catch ( FileNotFoundException e )
			{
				LOGGER.error( msgDebug +
						"tentando recuperar-se de erro na " +
						"criacao do arq controle para '" +
								dirRepositorio + "'...", e );
				erro = e;

				try
				{
					Thread.sleep( 50L );
				}

				catch( Exception ie ){}
			}
		}

		if ( fos == null )
		{
			LOGGER.error( msgDebug +
					"erro criando arquivo de controle " +
							"para '" + dirRepositorio + "'" );

			if ( erro != null )
				LOGGER.error( erro.getMessage(), erro );

			throw new ExcecaoErroAcessoFila( "COM070", erro );
		}

		try
		{
			writeLong( fos, ultimoId );
            StreamUtil.persistData( fos );
		}

		catch( IOException e )
		{
			LOGGER.error( msgDebug +
					"erro gravando arq controle para '" + dirRepositorio + "'", e );

			throw new ExcecaoErroAcessoFila( "COM070", e );
		}

		finally
		{
			try
			{
				fos.close();
			}

			catch( Exception e )
			{
				LOGGER.error(
						e.getMessage(), e );
			}
		}
	}

	/**
	 * Le as informacoes de controle do arquivo de controle gravado em disco<br>
	 * <br>
	 * @return
	 * boolean: true, se o arquivo pode ser lido com sucesso
	 */

	private synchronized boolean lerArqControle()
	{
		String
				msgDebug = logSrc + "::lerArqControle() -> ";
		FileInputStream
				fis = null;

		if ( !arqControle.exists() || arqControle.isDirectory() ||
						arqControle.length() != 8 )
			return false;

		else
		{
			try
			{
				fis = new FileInputStream( arqControle );
			}

			catch ( Exception e )
			{
				LOGGER.error( msgDebug +
						"erro abrindo arq controle de '" + dirRepositorio + "'", e );

				return false;
			}

			try
			{
				ultimoId = readLong( fis );
				return true;
			}

			catch( IOException e )
			{
				LOGGER.error( msgDebug +
						"erro lendo arq controle de '" + dirRepositorio + "'", e );

				return false;
			}

			finally
			{
				try
				{
					fis.close();
				}

				catch( Exception e ){}
			}
		}
	}

	/**
	 * Limpa o repositorio desta instancia, apagando todos os seus arquivos
	 * de mensagens<br>
	 * <br>
	 * @throws ExcecaoErroAcessoFila, caso algum erro de acesso de arquivo
	 * ocorra
	 *
	 * @see ExcecaoErroAcessoFila
	 */

	synchronized void limparRepositorio()
		throws ExcecaoErroAcessoFila
	{
		LOGGER.info( logSrc +
				"::limparFila() -> '" + dirRepositorio + "'" );

		File
                dRep = new File( dirRepositorio );
		File[]
                msgs = dRep.listFiles( filtroArqMsgTodas );

		for ( int i=0; i < msgs.length; i++ )
            msgs[i].delete();
	}

	/**
	 * Retorna o nome do arquivo fisico da mensagem passada em disco<br>
	 * <br>
	 * @param idMsg
	 * long ID da mensagem em questao
	 *
	 * @return
	 * String nome do arquivo em disco da msg em questao
	 */

	private synchronized String obterNomeArqMsg( long idMsg )
	{
		return dirRepositorio +
				StringUtil.completaString( "" + idMsg, TAM_NOME_ARQ_MSG, '0', true ) +
					EXT_ARQ_MSG;
	}

	/**
	 * Le um long (idMsg) do arquivo de controle gravado em disco<br>
	 * <br>
	 * @param arq
	 * FileInputStream: arquivo do qual o long serah obtido
	 *
	 * @return
	 * long: ultimoId salvo em disco
	 */

	private long readLong( FileInputStream arq )
		throws IOException
	{
		byte[]
				num = new byte[8];

		arq.read( num );

		return ByteUtil.byteArrayToLong( num );
	}

	/**
	 * Grava um long (idMsg) no arquivo de controle em disco<br>
	 * <br>
	 * @param arq
	 * FileOutputStream: arquivo no qual o long serah escrito
	 * @param val
	 * long: valor a ser escrito no arquivo
	 */

	private void writeLong( FileOutputStream arq, long val )
			throws IOException
	{
		byte[]
                num = ByteUtil.longToByteArray( val );

		arq.write( num );
	}

	/**
	 * Remove todas as mensagens de dado tipo neste repositorio<br>
	 * <br>
	 * @param tipoMsg
	 * Class: tipo da mensagem cujas instancias devem ser removidas
	 *
	 * @throws ExcecaoErroAcessoFila, caso algum erro de acesso de arquivo
	 * ocorra
	 *
	 * @see ExcecaoErroAcessoFila
	 */

	synchronized void removerMensagensTipo( Class tipoMsg )
		throws ExcecaoErroAcessoFila
	{
		String
				msgDebug = logSrc + "::removerMensagensTipo() -> ";

		LOGGER.info( msgDebug +
				"removendo mensagens tipo '" + ClassUtil.obterNomeSimplesClasse( tipoMsg ) +
						"' de '" + dirRepositorio +
								"'" );

		File
                dRep = new File( dirRepositorio );
		File[]
                msgs = dRep.listFiles( filtroArqMsgDef );

		for ( int i = 0; i < msgs.length; i++ )
		{
            MensagemRepositorio
                    msg;

			try
			{
				msg = buscarMensagem( msgs[i] );

				if ( msg.getMensagem().getClass().
                        getName().equals( tipoMsg.getName() ) )
				{
					msgs[i].delete();

					LOGGER.info(
							msgDebug + "removida a msg " + i + " de '" +
									dirRepositorio + "'" );
				}
			}

			catch( ExcecaoErroAcessoFila eeaf1 )
			{
				LOGGER.error( msgDebug +
						"erro removendo a msg " + i + " de '" + dirRepositorio + "'", eeaf1 );

				throw eeaf1;
			}

			catch( Exception e ){}
		}
	}

	/**
	 * Recupera uma determinada mensagem gravada no disco atraves de seu ID<br>
	 * <br>
	 * @param idMsg
	 * long ID da mensagem em questao
	 *
	 * @return
	 * MensagemRepositorio: mensagem em disco com o ID em questao
	 *
	 * @throws ExcecaoErroAcessoFila, caso algum erro de acesso de arquivo
	 * ocorra
	 * @throws ExcecaoObjetoInexistente, caso a mensagem em questao nao exista
	 * em disco
	 *
	 * @see ExcecaoErroAcessoFila
	 * @see com.fensaro.services.communication.exception.ExcecaoObjetoInexistente
	 */

	synchronized MensagemRepositorio buscarMensagem( long idMsg )
		throws ExcecaoErroAcessoFila,
				ExcecaoObjetoInexistente
	{
		return buscarMensagem( new File( obterNomeArqMsg( idMsg ) ) );
	}

	/**
	 * Recupera uma determinada mensagem gravada em disco a partir de seu
	 * arquivo fisico<br>
	 * <br>
	 * @param arqMsg
	 * File: arquivo em disco equivalente a mensagem em questao
	 *
	 * @return
	 * MensagemRepositorio: mensagem em disco com o ID em questao
	 *
	 * @throws ExcecaoErroAcessoFila, caso algum erro de acesso de arquivo
	 * ocorra
	 * @throws ExcecaoObjetoInexistente, caso a mensagem em questao nao exista
	 * em disco
	 *
	 * @see ExcecaoErroAcessoFila
	 * @see com.fensaro.services.communication.exception.ExcecaoObjetoInexistente
	 */

	private synchronized MensagemRepositorio buscarMensagem( File arqMsg )
		throws ExcecaoErroAcessoFila,
				ExcecaoObjetoInexistente
	{
		FileInputStream
				fis = null;

		try
		{
			fis = new FileInputStream( arqMsg );
		}

		catch ( FileNotFoundException e )
		{
			throw new ExcecaoObjetoInexistente( "COM071" );
		}

		catch ( SecurityException e )
		{
			throw new ExcecaoErroAcessoFila( "COM071", e );
		}

		MensagemRepositorio
				resposta = null;
		ObjectInputStream
				in = null;

		try
		{
			in = new ObjectInputStream( fis );
			resposta = ( MensagemRepositorio ) in.readObject();
		}

		catch ( Exception e )
		{
			throw new ExcecaoErroAcessoFila( "COM071", e );
		}

		finally
		{
			try
			{
				if ( in != null )
					in.close();
				else
					fis.close();
			}

			catch ( Exception e ){}
		}

		return resposta;
	}

	/**
	 * Recupera os IDs de todas as mensagens existentes neste repositorio<br>
	 * <br>
	 * @return
	 * long[]: um vetor com os ids de todas as mensagens
	 *
	 * @throws ExcecaoErroAcessoFila, caso algum erro de acesso de arquivo
	 * ocorra
	 *
	 * @see ExcecaoErroAcessoFila
	 */

	synchronized long[] buscarIdsTodasMensagens()
		throws ExcecaoErroAcessoFila
	{
		File
				dRep = new File( dirRepositorio );
		String[]
				msgs = dRep.list( filtroArqMsgDef );
		int
				qtdMsgs = msgs.length;
		long[]
                retorno = new long[qtdMsgs];

		for ( int i = 0; i < qtdMsgs; i++ )
		{
			retorno[i] = 0L;

			try
			{
				retorno[i] = Long.parseLong(
						msgs[i].substring( 0, TAM_NOME_ARQ_MSG ) );
			}

			catch( Throwable t )
			{
				LOGGER.error( logSrc +
						"::buscarIdsTodasMensagens() -> " +
								"erro de parsing msg '" + msgs[i] + "' em '" + dirRepositorio + "'", t );
			}
		}

		return retorno;
	}

	/**
	 * Avalia se este repositorio de mensagens estah vazio, isto eh, se ele nao
	 * possui mensagens em disco<br>
	 * <br>
	 * @return
	 * boolean: true, se o repositorio estiver vazio
	 */

	synchronized boolean estaVazio()
	{
		File
				dRep = new File( dirRepositorio );
		String[]
				msgs = dRep.list( filtroArqMsgDef );

		return ( msgs.length == 0 );
	}

	/**
	 * Insere uma nova mensagem neste repositorio de mensagens, recebendo-a como
	 * parametro, atribuindo-lhe um ID, e registrando a propria no arquivo de
	 * controle em disco<br>
	 * <br>
	 * @param mensagem
	 * Mensagem: instancia de uma classe que extenda a classe Mensagem que tem
	 * de ser gravada no repositorio
	 * @param servico
	 * Servico: servico remoto ao qual a mensagem deve ser enderecada
	 * @param tempo
	 * long: tempo associado a mensagem gravada no repositorio
	 *
	 * @return
	 * long: ID atribuido a mensagem inserida
	 * @throws ExcecaoErroAcessoFila, caso algum erro de acesso de arquivo
	 * ocorra
	 *
	 * @see ExcecaoErroAcessoFila
	 */

	synchronized long inserirMensagem( Mensagem mensagem, Servico servico, long tempo )
			throws ExcecaoErroAcessoFila
	{
		String
				msgDebug = logSrc + "::inserirMensagem() -> ";

		LOGGER.info( msgDebug +
				" inserindo msg '" + mensagem + "' em '" + dirRepositorio +
						"'" );

		long
                idMsg = ultimoId + 1L;
		MensagemRepositorio
                msg = new MensagemRepositorio( servico, mensagem, idMsg, tempo );
		File
				f = new File( obterNomeArqMsgTmp( idMsg ) );
		FileOutputStream
				fos = null;

		try
		{
			fos = new FileOutputStream( f );
		}

		catch ( IOException e )
		{
			LOGGER.error( msgDebug +
					"erro criando arquivo msg '" + mensagem + "' com ID " + idMsg + " em '" +
							dirRepositorio + "'", e );

			throw new ExcecaoErroAcessoFila( "COM021", e );
		}

		ByteArrayOutputStream
				baos = null;

		try
		{
			baos = new ByteArrayOutputStream();

			ObjectOutputStream
					out = new ObjectOutputStream( baos );

			msg.setTimeStamp();

			out.writeObject( msg );

			fos.write( baos.toByteArray() );

            StreamUtil.persistData( fos );
		}

		catch ( IOException e )
		{
			LOGGER.error( msgDebug +
					"erro gravando arquivo msg '" + mensagem + "' com ID " + idMsg + " em '" + dirRepositorio + "'", e );

			f.delete();

			throw new ExcecaoErroAcessoFila( "COM021", e );
		}

		finally
		{
			if ( baos != null )
			{

				try
				{
					baos.close();
				}

				catch ( Exception e )
				{
					LOGGER.error(
							msgDebug + "erro!", e );
				}
			}

			try
			{
				fos.close();
			}

			catch( Exception e )
			{
				LOGGER.error(
						e.getMessage(), e );
			}
		}

		ultimoId++;

		try
		{
			gravarArqControle();
		}

		catch( ExcecaoErroAcessoFila eeaf )
		{
			f.delete();

			ultimoId--;

			LOGGER.error( msgDebug +
					"erro gravando arq controle de '" + dirRepositorio + "' para a msg '" + mensagem + "' com ID " + idMsg );

			throw eeaf;
		}

		f.renameTo( new File( obterNomeArqMsg( idMsg ) ) );

		LOGGER.info( msgDebug +
				"msg '" + mensagem + "' inserida em '" +
						dirRepositorio + "' com ID " + idMsg );

		return ultimoId;
	}

	/**
	 * Remove uma determinada mensagem gravada neste repositorio de mensagens,
	 * apagando o seu arquivo correspondente no disco<br>
	 * <br>
	 * @param idMsg
	 * long: ID da mensagem que deve ser removida do repositorio e do contexto
	 * do sistema
	 *
	 * @throws ExcecaoErroAcessoFila, caso algum erro de acesso de arquivo
	 * ocorra
	 *
	 * @see ExcecaoErroAcessoFila
	 */

	synchronized void removerMensagem( long idMsg )
		throws ExcecaoErroAcessoFila
	{
		String
				msgDebug = logSrc + "::removerMensagem() -> ";
		LOGGER.info( msgDebug +
				"removendo a msg " + idMsg + " de '" + dirRepositorio + "'..." );
		File
				f = new File( obterNomeArqMsg( idMsg ) );

		if ( !f.exists() )
			f = new File( obterNomeArqMsgTmp( idMsg ) );

		f.delete();
	}

	/**
	 * Retorna o nome de um arquivo temporario em disco, durante o tempo que o
	 * mesmo estah sendo gravado em disco, dado como parametro um determinado
	 * ID de mensagem, para evitar que seja lido incompleto<br>
	 * <br>
	 * @param idMsg
	 * long: ID da mensagem que estah sendo gravada em disco
	 *
	 * @return
	 * String: nome do arquivo temporario da mensagem com dado ID em disco
	 */

	private synchronized String obterNomeArqMsgTmp( long idMsg )
	{
		return dirRepositorio +
				StringUtil.completaString( "" + idMsg, TAM_NOME_ARQ_MSG, '0', true ) + EXT_ARQ_MSG_TMP;
	}

	/**
	 * Retorna a quantidade de mensagens armazenadas neste repositorio de
	 * mensagens<br>
	 * <br>
	 * @return (long) quantidade de mensagens neste repositorio
	 */

    synchronized long getQuantidadeMensagens()
	{
		try
		{
			File dRep = new File( dirRepositorio );

			return ( dRep != null &&
					dRep.isDirectory() ) ?
							dRep.list( filtroArqMsgDef ).length : 0;
		}

		catch( Exception e )
		{
			LOGGER.error( logSrc +
					"::obterQuantidadeMensagens() -> erro " +
							"obtendo qtd de mensagens de '" + dirRepositorio + "'", e );

			return 0;
		}
    }
}

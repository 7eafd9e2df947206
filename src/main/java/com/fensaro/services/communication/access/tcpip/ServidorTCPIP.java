package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoErroInstanciacaoServidor;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.Servidor;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementacao desta solucao de rede de comunicacao para o servidor de acesso endereco na rede local. 
 * <p>
 * Implementa um pool de threads para atuar no serviço local informado.
 * <p>
 * A construção do objeto cria e inicia as threads de atendimento e a thread de log de conexões.
 *
 */
public class ServidorTCPIP extends Servidor
{
	//logger
	private static final Logger LOGGER = LoggerFactory.getLogger(ServidorTCPIP.class);
	
	
	private ServerSocket socketServidor;
	private SocketAddress socketAddress;
	private int maxConexoes;
	/**
	 * Holds the 10 accept threads started by the constructor.
	 */
	private Vector threadsControle;

	/**
	 * Guarded by lockNumConexoesPeriodo and reset by ThreadLogConexoes every period.
	 */
	private int numConexoesPeriodo = 0;        //numero de conexoes utilizadas no periodo (desde ultima impressao no log)
	private Object lockNumConexoesPeriodo = new Object();
	private Thread threadLogConexoes;
	
	/**
	 * Each instance loops: accept a client, wrap it in a ConectorTCPIP, and start the handler
	 * thread supplied by tratadorConexoes.
	 */
	private class ThreadControleServico extends Thread
	{
		int numThread;
		
		public ThreadControleServico(int numThread)
		{
			this.numThread = numThread;	
		}
		
		
		public void run()
		{
			String logMsg = "ServidorTCPIP::ThreadControleServico("+ numThread +")::run() -> ";
			
			Conector conexao = null;
			long ctErros = 0;

			while(!servidorFinalizado)
			{
				Socket cliente = null;
				
				//capturando conexao de um cliente
				synchronized(socketServidor)
				{
					try
					{
						cliente = socketServidor.accept();
						LOGGER.info(logMsg +"endereco remoto: "+ cliente.getInetAddress().getHostAddress() +":"+ cliente.getPort());
						// Reset on success, so only consecutive failures count.
						ctErros = 0; 
					}
					catch(Throwable t)
					{
						// Error counting: failures 1 to 5 are logged and retried at once. From
						// then on only every 6th (6, 12, 18...) attempts a restart; failures 7 to
						// 11 just sleep 250 ms without logging.
						if (cliente != null)
						{
							try{ cliente.close(); } catch(Throwable tMuda){}
						}

						//mantem contador de erros seguidos para tentar restabelecer o servidor
						ctErros++;
						
						// Tentativa automática de reestabelecer conexão com o serviço local no limite dado de erros em seguida.
						if (ctErros < 6)
						{
							LOGGER.error(logMsg +"erro em accept():", t);
							continue;
						}
						else if (ctErros % 6 != 0)
						{
							try{ Thread.sleep(250); } catch (Exception ex) {};
							continue;
						}
						else
						{
							LOGGER.warn(logMsg + "ocorreram " + ctErros + " erros seguidos, restabelecendo o " + "servidor...");
							
							//tentando encerrar canal de comunicacao atual
							try 
							{
								socketServidor.close();
							} 
							catch (Exception e) {}
							
							
							//reestabelecendo conexao (um ServerSocket fechado nao volta a ser ligado: cria-se outro na mesma porta)
							try
							{
								socketServidor = criarServerSocket(((InetSocketAddress) socketAddress).getPort(), maxConexoes);
								
								LOGGER.info(logMsg +"servidor restabelecido...");
							}
							catch (Exception ex)
							{
								LOGGER.error(logMsg +"erro restabelecendo servidor!", ex);
								
								//timeout para evitar loop rapido sem sentido em caso de erro persistente
								try{	Thread.sleep(10000);	} catch (Exception ex2) {}
							}
							
							continue;
						}
					}
				}
				
				//tentando passar conexao atual para o controle de uma thread de tratamento especifica
				try
				{
					//incrementando numero de conexoes no intervalo
					synchronized(lockNumConexoesPeriodo)
					{
						// Counted before the connector is built, so failed handoffs are included.
						numConexoesPeriodo++;
					}
					
					// Built by criarConector with the server's params map.
					conexao = criarConector(cliente);
					Thread thread = tratadorConexoes.getThreadConexaoEntrada(conexao);
					
					LOGGER.info(logMsg +"passando controle para '"+ thread.getName() +"'...");
					
					// The accept thread goes straight back to accepting; the connection is owned
					// by the started thread.
					thread.start();
				}
				catch(Throwable t)
				{
					LOGGER.error(logMsg +"erro ao receber conexao:", t);
				
					if (cliente != null)
					{
						try{ cliente.close(); } catch(Throwable tMuda){}
					}
				}
			}
		}
	}
	
	
	/**
	 * Thread que imprime no log quantidade de conexoes recebidas no intervalo.
	 */
	private class ThreadLogConexoes extends Thread
	{
		public void run()
		{
			while(!servidorFinalizado)
			{
				long tempo = System.currentTimeMillis();
				
				synchronized(this) {
					// Wakes every 1800000 ms (30 minutes), or earlier when finalizarServidor calls
					// notifyAll.
					try { wait(1800000); } catch (Exception ex){}
				}

				if (!servidorFinalizado)
				{
					synchronized(lockNumConexoesPeriodo)
					{
						// Elapsed time in seconds, e.g. 1800 after a full wait. Under 2 seconds,
						// the message reads "ultimo periodo".
						tempo = (System.currentTimeMillis() - tempo) / 1000;
						LOGGER.info("ServidorTCPIP -> qtd. de conexoes no" + (tempo < 2 ? " ultimo periodo" : "s ultimos " + tempo + "s") + ": " + numConexoesPeriodo);
						numConexoesPeriodo = 0;
					}
				}
			}
		}
	}


	public void finalizarServidor()
	{
		super.finalizarServidor();
		
		try 
		{ 
			// Closing makes a blocked accept throw, so the accept threads return to their loop
			// test.
			socketServidor.close(); 
		} 
		catch (IOException e) {}
		
		if (threadLogConexoes != null)
		{
			synchronized(threadLogConexoes)
			{
				threadLogConexoes.notifyAll();
			}
		}
	}


	/**
	 * Construtor.
	 * Cria um servidor para o serviço local identificado.
	 * <p>
	 * A construção do objeto cria e inicia as threads de atendimento.<br>
	 *  
	 * @param local Identificação do serviço local (host e porta) para onde o TratadorDeConexoesDeEntrada 
	 *        receberá as requisições de conexões de entrada.
	 * @param tratador Objeto responsável por tratar as conexões de entrada de acordo com o padrão 
	 *        TratadorDeConexoesDeEntrada.
	 * @param maxConexoes Número máximo de clientes que podem aguardar o atendimento.
	 *
	 * @throws ExcecaoParametroInvalido Se houver problema com os parâmetro de identificação do 
	 * serviço local informado.
	 * @throws ExcecaoErroInstanciacaoServidor Se ocorrer algum problema ao instanciar o servidor.
	 */
	public ServidorTCPIP(Servico local, TratadorDeConexoesDeEntrada tratador, int maxConexoes)
		throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoServidor
	{
		this(local, tratador, maxConexoes, null);
	}
	

	/**
	 * Construtor.
	 * Cria um servidor para o serviço local identificado.
	 * <p>
	 * A construção do objeto cria e inicia as threads de atendimento.<br>
	 *  
	 * @param local Identificação do serviço local (host e porta) para onde o TratadorDeConexoesDeEntrada 
	 *        receberá as requisições de conexões de entrada.
	 * @param tratador Objeto responsável por tratar as conexões de entrada de acordo com o padrão 
	 *        TratadorDeConexoesDeEntrada.
	 * @param maxConexoes Número máximo de clientes que podem aguardar o atendimento.
	 * @param params Mapa com parâmetros para o canal de comunicação <i>TCP/IP</i>.<br>
     *               Os parâmetros utilizados são identificados através da classe 
     *               <code>com.fensaro.services.communication.access.tcpip.ParametrosTCPIP</code>.
     * 
     * @see com.fensaro.services.communication.access.tcpip.ParametrosTCPIP
	 *
	 * @throws ExcecaoParametroInvalido Se houver problema com os parâmetro de identificação do 
	 * serviço local informado.
	 * @throws ExcecaoErroInstanciacaoServidor Se ocorrer algum problema ao instanciar o servidor.
	 */
	public ServidorTCPIP(Servico local, TratadorDeConexoesDeEntrada tratador, int maxConexoes, HashMap params)
		throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoServidor
	{		    	
		super(local, tratador, maxConexoes, params);
		
		if (local == null) throw new ExcecaoParametroInvalido("COM009");  // Objeto localServicoSub nao pode ser null
		// Used as the ServerSocket backlog. The number of accept threads is fixed at 10
		// regardless.
		if (maxConexoes < 1 || maxConexoes > 65535)
			throw new ExcecaoParametroInvalido("COM037");
		
		int numPorta;
		
		try
		{
			numPorta = Integer.parseInt(servicoLocal.getIdentificadorServico());
		}
		catch(Throwable t)
		{
			throw new ExcecaoParametroInvalido("COM038");  // Numero de porta do servico local incorreto (requer numero valido entre 0 e 65535)
		}
		
		// Port 0 is accepted and lets the OS choose one; socketAddress then holds the port
		// actually bound.
		if (numPorta < 0 || numPorta > 65535)
			throw new ExcecaoParametroInvalido("COM038");  // Numero de porta do servico local incorreto (requer numero valido entre 0 e 65535)
		
		this.maxConexoes = maxConexoes;

		try
		{
			LOGGER.info("ServidorTCPIP -> maxConexoes = " + maxConexoes);

			socketServidor = criarServerSocket(numPorta, maxConexoes);
			
			// Zero makes accept block without limit.
			socketServidor.setSoTimeout(0);
			
			socketAddress = socketServidor.getLocalSocketAddress();
			
			if (socketAddress == null)
			{
				if (socketServidor != null)
				{
					try{ socketServidor.close(); } catch(Exception e) {}
				}
				
				// This exception is caught just below and rethrown wrapped in
				// ExcecaoErroInstanciacaoServidor.
				throw new ExcecaoParametroInvalido("COM033");  // Objeto nao pode ser null.
			}
		}
		catch(Exception e)
		{
			if (socketServidor != null)
			{
				try{ socketServidor.close(); } catch(Exception e2) {}
			}

			throw new ExcecaoErroInstanciacaoServidor(e);  // Impossivel criar instância do servidor local no padrão de comunicação.
		}

		threadsControle = new Vector();

		// Threads start during construction, before the log thread and before the constructor
		// returns.
		for (int i=0; i<10; i++)
		{
			ThreadControleServico t = new ThreadControleServico(i);
			
			t.start();

			threadsControle.add(t);
		}
		
		threadLogConexoes = new ThreadLogConexoes();
		threadLogConexoes.start();
	}
	
	
	/**
	 * Cria o <code>ServerSocket</code> utilizado pelo <code>Servidor</code> em canais <i>TCP/IP</i>.
	 * <p>
	 * Este metodo pode ser sobrescrito por subclasses para determinar um objeto <code>ServerSocket</code>
	 * com um comportamento particular.
	 * A implementacao aqui apenas instancia e repassa um novo <code>ServerSocket</code>.
	 *   
	 * @param portaLocal Porta local onde o servidor vai funcionar.
	 * @param maxConexoes Numero maximo de conexoes aguardando atendimento.
	 * 
	 * @return Nova instancia de <code>ServerSocket</code> com os parametros informados.
	 * 
	 * @throws IOException Caso ocorra algum problema.
	 * @throws Exception Caso ocorra algum problema.
	 */
	protected ServerSocket criarServerSocket(int portaLocal, int maxConexoes)
		throws IOException, Exception
	{
		// This constructor binds on all local addresses; the host part of the local service is not
		// used.
		return new ServerSocket(portaLocal, maxConexoes);
	}
	
	
	/**
	 * Cria o <code>Conector</code> utilizado pelo <code>Servidor</code> em canais <i>TCP/IP</i>.
	 * <p>
	 * Este metodo pode ser sobrescrito por subclasses para determinar um objeto <code>Conector</code>
	 * com um comportamento particular.
	 * A implementacao aqui apenas instancia e repassa um novo <code>Conector</code> usando o socket e mapa
	 * de parametros repassados.
	 * 
	 * @param socket Socket utilizado pelo objeto <code>Conector</code>.
	 *  
	 * @throws ExcecaoParametroInvalido Se houver problema com os parâmetros informados.
	 * @throws ExcecaoImpossivelEncontrarHost Se ocorrer algum problema ao obter o host.
	 * @throws IOException Caso ocorra algum problema de <i>IO</i>.
	 */
	protected Conector criarConector(Socket socket)
    	throws ExcecaoParametroInvalido, ExcecaoImpossivelEncontrarHost, IOException
	{
		return new ConectorTCPIP(socket, params);
	}
}

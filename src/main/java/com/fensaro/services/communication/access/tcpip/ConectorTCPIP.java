package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoJaEstabelecida;
import com.fensaro.services.communication.access.ExcecaoConexaoRecusada;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.ExcecaoServicoLocalNaoDisponivel;
import com.fensaro.services.communication.access.ExcecaoServicoNaoDefinido;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ClassUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementação do conector para conexões via protocolo TCP/IP.
 *
 */
public class ConectorTCPIP extends Conector
{
	//logger
	private static final Logger LOGGER = LoggerFactory.getLogger(ConectorTCPIP.class);
	
    public static int SIT_CON_ESPERANDO      = 0;
    public static int SIT_CON_ESTABELECENDO  = 1;
    public static int SIT_CON_ESTABELECIDA   = 2;
    public static int SIT_CON_ERRO           = 3;

    private Socket socket = null;


	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ConectorTCPIP.class);


	/**
	 * Construtor.
	 * Cria um novo conector para o serviço remoto identificado e que sera' utilizado
	 * em acesso TCP/IP.
	 * <p>
	 * O host local e a porta local com que o conector deverá atuar serão definidos 
	 * durante a abertura da conexão com o serviço remoto.
	 *
	 * @param remoto Identificação do serviço remoto.
	 *
	 * @throws ExcecaoParametroInvalido Se houver problema com os parâmetro de identificação do
	 * serviço remoto informado.
	 */
	public ConectorTCPIP(Servico remoto)
		throws ExcecaoParametroInvalido
	{
		// The cast is required because (Servico, HashMap) and (Servico, Servico) both accept a
		// null second argument, and this(remoto, null) would be ambiguous.
		this(remoto, (HashMap)null);
	}

	
	/**
	 * Construtor.
	 * Cria um novo conector para o serviço remoto identificado e que sera' utilizado
	 * em acesso TCP/IP.
	 * <p>
	 * A porta local com que o conector deverá atuar serão definidos 
	 * durante a abertura da conexão com o serviço remoto.
	 *
	 * @param remoto Identificação do serviço remoto.
	 * @param params Mapa com parâmetros para o canal de comunicação <i>TCP/IP</i>.<br>
	 *               Os parâmetros utilizados são identificados através da classe 
	 *               <code>com.fensaro.services.communication.access.tcpip.ParametrosTCPIP</code>.
	 * 
	 * @see com.fensaro.services.communication.access.tcpip.ParametrosTCPIP
	 *
	 * @throws ExcecaoParametroInvalido Se houver problema com os parâmetro de identificação do 
	 * serviço remoto ou do mapa de parâmetros informados.
	 */
	public ConectorTCPIP(Servico remoto, HashMap params)
		throws ExcecaoParametroInvalido
	{
		// With servLocalAuto set, implAbreConexao lets the operating system choose the local
		// address and port, and records them only after connecting.
		super(remoto, params);
		
		//definindo que eh para solicitar um servico local automaticamente 
		//(definido pelo sistema operacional)
		servLocalAuto = true;
	}



	/**
	 * Construtor.
	 * Cria um novo conector para o serviço remoto identificado e que sera' utilizado
	 * em acesso TCP/IP.
	 *
	 * @param local Identificação do serviço local para onde os pacotes de dados provenientes do
	 * serviço remoto serão enviados.
	 * @param remoto Identificação do serviço remoto.
	 *
	 * @throws ExcecaoParametroInvalido Se houver problema com os parâmetros de identificação do serviço
	 * local ou do serviço remoto informados.
	 */
	public ConectorTCPIP(Servico local, Servico remoto)
		throws ExcecaoParametroInvalido
	{
		this(local, remoto, null);
	}
	

	/**
	 * Construtor.
	 * Cria um novo conector para o serviço remoto identificado e que sera' utilizado
	 * em acesso TCP/IP.
	 *
	 * @param local Identificação do serviço local para onde os pacotes de dados provenientes do
	 * serviço remoto serão enviados.
	 * @param remoto Identificação do serviço remoto.
	 * @param params Mapa com parâmetros para o canal de comunicação <i>TCP/IP</i>.<br>
     *               Os parâmetros utilizados são identificados através da classe 
     *               <code>com.fensaro.services.communication.access.tcpip.ParametrosTCPIP</code>.
     * 
     * @see com.fensaro.services.communication.access.tcpip.ParametrosTCPIP

     * @throws ExcecaoParametroInvalido Se houver problema com os parâmetros de identificação do serviço
	 * local ou do serviço remoto informados, ou com os parâmetros informados via objeto <code>params</code>.
	 */
	public ConectorTCPIP(Servico local, Servico remoto, HashMap params)
		throws ExcecaoParametroInvalido
	{
		super(local, remoto, params);
	}


	/**
	 * Construtor.
	 * Cria um conector para o acesso ao stream de I/O ja' estabelecido 
	 * do <code>Socket</code> (representando uma conexão onde ambos os lados ja' se conectaram) informado.
	 *
	 * @param socket Socket por onde ocorre o trafego de dados, e ja' esta' conectado. 
	 *
	 * @throws ExcecaoParametroInvalido Se o objeto Socket nao for valido (null).
	 * @throws ExcecaoImpossivelEncontrarHost Se ocorrer algum problema 
	 * ao acessar o objeto InetAddress do Host local ou remoto.
	 * @throws IOException Se ocorrer algum erro ao abrir o stream de I/O do Socket.
	 */
	public ConectorTCPIP(Socket socket)
		throws ExcecaoParametroInvalido, ExcecaoImpossivelEncontrarHost, IOException
	{
		this(socket, null);
	}


	/**
	 * Construtor.
	 * Cria um conector para o acesso ao stream de I/O ja' estabelecido 
	 * do <code>Socket</code> (representando uma conexão onde ambos os lados ja' se conectaram) informado.
	 *
	 * @param socket Socket por onde ocorre o trafego de dados, e ja' esta' conectado.
	 * @param params Mapa com parâmetros para o canal de comunicação <i>TCP/IP</i>.<br>
     *               Os parâmetros utilizados são identificados através da classe 
     *               <code>com.fensaro.services.communication.access.tcpip.ParametrosTCPIP</code>.
     * 
     * @see com.fensaro.services.communication.access.tcpip.ParametrosTCPIP
	 *
	 * @throws ExcecaoParametroInvalido Se o objeto Socket nao for valido (null).
	 * @throws ExcecaoImpossivelEncontrarHost Se ocorrer algum problema 
	 * ao acessar o objeto InetAddress do Host local ou remoto.
	 * @throws IOException Se ocorrer algum erro ao abrir o stream de I/O do Socket.
	 */
	public ConectorTCPIP(Socket socket, HashMap params)
		throws ExcecaoParametroInvalido, ExcecaoImpossivelEncontrarHost, IOException
	{
		if (socket == null)
			throw new ExcecaoParametroInvalido("COM033");  // Objeto nao pode ser null

    	//assegurando que os params nao sao nulos
    	if (params == null) params = new HashMap();

    	//setando mapa de parametros para a conexao
    	this.params = params;

		Host hostLocal  = null;
		Host hostRemoto = null;
		try
		{
			// The local Host is the machine's address from InetAddress.getLocalHost, not
			// socket.getLocalAddress, so on a host with several interfaces it can differ from the
			// one the socket uses.
			hostLocal = new Host(InetAddress.getLocalHost().getHostAddress());
		}
		catch (UnknownHostException e)
		{
			throw new ExcecaoImpossivelEncontrarHost("COM034", e.getMessage(), e);  // Impossivel identificar o  endereco do Host
		}

		hostRemoto = new Host(socket.getInetAddress().getHostAddress());

		servicoLocal  = new Servico(hostLocal,  ""+socket.getLocalPort());
		servicoRemoto = new Servico(hostRemoto, ""+socket.getPort());

		fluxoEntrada = socket.getInputStream();
		fluxoSaida   = socket.getOutputStream();

		this.socket = socket;

		// A value of 0 means reads never time out. TCP_NODELAY sends small writes immediately
		// instead of batching them.
		socket.setSoTimeout(timeoutTransmissao);
        socket.setTcpNoDelay(true);
	}



	/**
	 * Opens exactly one socket per connector. On any failure after the socket field is set, the
	 * finally block closes it and clears the streams, so a later call is not rejected as already
	 * established.
	 */
	protected void implAbreConexao(int timeoutConexao)
		throws ExcecaoServicoNaoDefinido,
			   ExcecaoImpossivelEncontrarHost,
			   ExcecaoServicoLocalNaoDisponivel,
			   ExcecaoConexaoJaEstabelecida,
			   ExcecaoConexaoRecusada
	{
		String logMsg = "::implAbreConexao() -> ";
		
		// implFechaConexao resets socket to null, so reopening is allowed after a close.
		if (socket != null) 
			throw new ExcecaoConexaoJaEstabelecida();  // Conexao ja' estabelecida.

		boolean erro = false;

		try
		{
			if (servLocalAuto)  //deixar a camada de transporte definir o endereco e servico local
			{
				// A non-numeric remote service id makes parseInt throw NumberFormatException,
				// which ends in the generic catch as ExcecaoConexaoRecusada.
				socket = criarSocket(servicoRemoto.getHost().getEndereco(),
							         Integer.parseInt(servicoRemoto.getIdentificadorServico()),
							         timeoutConexao);

				//definindo esses dados internamente (deixados como nulos anteriormente)
				if (socket != null)
				{
					// The local port is only known once the operating system has assigned it at
					// connect time, hence this step after criarSocket.
					Host hostLocal = new Host(InetAddress.getLocalHost().getHostAddress());
					Servico servLocal = new Servico(hostLocal, ""+socket.getLocalPort());
					
					setServicoLocal(servLocal);
				}				
			}
			else  //utilizar servico e endereco local definidos
			{
				InetAddress localAddress = InetAddress.getByName(servicoLocal.getHost().getEndereco());
				
				socket = criarSocket(servicoRemoto.getHost().getEndereco(),
				        	         Integer.parseInt(servicoRemoto.getIdentificadorServico()),
				        	         localAddress,
				        	         Integer.parseInt(servicoLocal.getIdentificadorServico()),
				        	         timeoutConexao);
			}

			if (socket != null)
			{
				socket.setSoTimeout(timeoutTransmissao);
				socket.setTcpNoDelay(true);
				
				fluxoEntrada = socket.getInputStream();
				fluxoSaida   = socket.getOutputStream();
			}
		}
		catch(NoRouteToHostException e)  // Erro estabelecendo conexão com o host remoto
		{
			LOGGER.error(logSrc + logMsg + "host nao encontrado: " + servicoRemoto.getHost().getEndereco(), e);
			erro = true;
			throw new ExcecaoImpossivelEncontrarHost("COM035", servicoRemoto.toString(), e);
		}
		catch(UnknownHostException e)  // Erro estabelecendo conexão com o host remoto
		{
			LOGGER.error(logSrc + logMsg + "host desconhecido: " + servicoRemoto.getHost().getEndereco(), e);
			erro = true;
			throw new ExcecaoImpossivelEncontrarHost("COM035", servicoRemoto.toString(), e);
		}
		catch(IOException ioExcept)
		{
			LOGGER.error(ioExcept.getMessage(), ioExcept);
			erro = true;
			throw new ExcecaoConexaoRecusada("COM028", servicoRemoto.toString(), ioExcept);  // Conexao recusada pelo Pool Servidor.
		}
		catch(ExcecaoParametroInvalido epiExcept)  // Erro ao inicializar o servico local
		{
			LOGGER.error(epiExcept.getMessage(), epiExcept);
			erro = true;
			throw new ExcecaoServicoLocalNaoDisponivel("COM028", servicoLocal.toString(), epiExcept);
		}
		catch(Exception e)
		{
			LOGGER.error(e.getMessage(), e);
			erro = true;
			throw new ExcecaoConexaoRecusada("COM028", e.getMessage(), e);  // Conexao recusada pelo Pool Servidor.
		}
		finally
		{
			if (erro && socket != null)
			{
				try{ socket.close(); } catch(Exception e) {}

				socket       = null;
				fluxoEntrada = null;
				fluxoSaida   = null;
			}
		}
	}
	

	/**
	 * Every socket access in fecharSocket is inside a catch of Throwable, so a null socket here
	 * throws nothing.
	 */
	protected void implFechaConexao(int timeout)
	{
		fecharSocket(socket, timeout);
		socket = null;
	}


	protected void implSetTimeout(int timeout)
		throws ExcecaoParametroInvalido
	{
		// Zero is accepted and means reads wait without limit.
		if (timeout < 0) throw new ExcecaoParametroInvalido("COM014");
		
		// The value is stored first so a connection opened later also gets it. A SocketException
		// leaves the stored value in place.
		timeoutTransmissao = timeout;
		
		if (socket != null)
		{
			try
			{
				socket.setSoTimeout(timeout);
			}
			catch (SocketException e) {}
		}
	}

	
	protected boolean implEstabelecida()
	{
		if (socket == null) return false;
		
		// isConnected and isBound stay true after close, so the isClosed and shutdown checks are
		// what detect a finished connection.
		return socket.isConnected() && socket.isBound() && !socket.isClosed() && !socket.isInputShutdown() && !socket.isOutputShutdown();
	}
	

	/**
	 * Cria socket para acesso ao host remoto no endereco e porta definidos, 
	 * usando endereco e porta locais alocadas aleatoriamente pelo SO.
	 * <p>
	 * A conexao ao host remoto sera' finalizada em <code>timeout</code> caso contrario.
	 * 
	 * @param hostRemoto Host remoto.
	 * @param portaSvcRemoto Porta de servico do host remoto.
	 * @param timeout Limite de tempo para a finalizacao da conexao com o host remoto.
	 * 
	 *  @return Socket para acesso ao host remoto definido pelos parametros.
	 *  
     *  @throws UnknownHostException Se o host nao pode ser identificado.
     *  @throws IOException Se houver algum erro ao estabelecer conexao com o destino remoto.
	 */
	protected Socket criarSocket(String hostRemoto, int portaSvcRemoto, int timeout)
		throws UnknownHostException, IOException, Exception
	{
	    // Zero or negative becomes 10000 ms before the TO_CONEXAO_LIVRE test, so that test only
	    // matches a positive constant. A match yields 0, which Socket.connect treats as no time
	    // limit.
	    if (timeout <= 0) timeout = 10000;
        if (timeout == TO_CONEXAO_LIVRE) timeout = 0;

        SocketAddress remoto = new InetSocketAddress(hostRemoto, portaSvcRemoto);
        Socket s = new Socket();
        // A connect timeout raises SocketTimeoutException, an IOException, which implAbreConexao
        // reports as ExcecaoConexaoRecusada.
        s.connect(remoto, timeout);
	    
        return s;
	}


	/**
	 * Cria socket para acesso ao host remoto no endereco e porta definidos, 
	 * usando endereco e porta locais definidos.
	 * <p>
	 * A conexao ao host remoto sera' finalizada em <code>timeout</code> caso contrario.
	 * 
	 * @param hostRemoto Host remoto.
	 * @param portaSvcRemoto Porta de servico do host remoto.
	 * @param endLocal Endereco local para conexao com o host remoto.
	 * @param portaLocal Porta local para conexao com o host remoto.
	 * @param timeout Limite de tempo para a finalizacao da conexao com o host remoto.
	 * 
	 *  @return Socket para acesso ao host remoto definido pelos parametros.
	 *  
     *  @throws UnknownHostException Se o host nao pode ser identificado.
     *  @throws IOException Se houver algum erro ao estabelecer conexao com o destino remoto.
	 */
	protected Socket criarSocket(String hostRemoto, int portaSvcRemoto, InetAddress endLocal, int portaLocal, int timeout)
		throws UnknownHostException, IOException, Exception
	{
	    if (timeout <= 0) timeout = 10000;
	    if (timeout == TO_CONEXAO_LIVRE) timeout = 0;

	    SocketAddress remoto = new InetSocketAddress(hostRemoto, portaSvcRemoto);
		SocketAddress local  = new InetSocketAddress(endLocal, portaLocal);
		Socket s = new Socket();
		// bind must come before connect to fix the local endpoint. Port 0 lets the OS choose one;
		// a port already in use fails here with an IOException, and the socket is closed.
		try
		{
			s.bind(local);
			s.connect(remoto, timeout);
		}
		catch (IOException e)
		{
			try { s.close(); } catch (IOException e2) {}
			throw e;
		}
		
		return s;
	}


	/**
	 * Tenta fechar o socket normalmente. Se nao conseguir terminara' o socket a força (no caso de um timeout irrecuperavel).
	 * Esta implementacao privilegia a finalizacao normal do socket pois se nao, segundo a documentacao da Java,
	 * o SO do host pode manter portas do pool de enderecos locais indisponiveis (em estado TIME_WAIT) 
	 * por um tempo controlado internamente. 
	 * Se muitas portas entrarem neste estado, nao havera portas locais suficientes para novas conexoes 
	 * (mesmo que ainda estejam no estado TIME_WAIT).
	 */
	protected void fecharSocket(Socket socket, int timeout)
	{
		// COLOCANDO SOLINGER
        try
        {  
        	// Close will block for up to 5 seconds while unsent data is delivered. Each step has
        	// its own try so that one failure does not skip the steps after it.
        	socket.setSoLinger(true, 5);
        }
        catch(Throwable t)
        {
        }
        
        //determinar se o socket deve ser finalizado com um ' close graceful shutdown '

		// COLOCANDO EOF
		try
        {  
			// Sends end-of-stream to the peer so it can finish and close its side.
			socket.shutdownOutput();
        }
        catch(Throwable t)
        {
        }

		// LENDO TODO FLUXO DE ENTRADA
        int tempo = ( timeout > 0 ? timeout : 0 );

        // A timeout of 0 skips draining. A negative timeout still drains, but with tempo 0,
        // meaning no read limit: it waits until the peer closes.
        if (timeout != 0)
        {    
	        // Coloca timeout em para ser menor possivel para evitar de ficar esperando
	        // debaixo de trapezios caso nao retorne EOF como esperado.
			try
			{  
				socket.setSoTimeout(tempo);
			}
			catch(Throwable t)
			{
			}
			
	
	        // Reads through the fluxoEntrada field. The loop stops at end of stream (-1), or when
	        // the read times out or fails.
	        try
	        {
	        	while (fluxoEntrada.read() >= 0);
	        }
	        catch(Throwable t) 
	        {
	        }
        }

		
        // FECHANDO FLUXO DE ENTRADA
        try
        {  
        	socket.shutdownInput();
        }
        catch(Throwable t)
        {
        }
        

    	//FECHANDO SOCKET
        try
        {  
            socket.close();
        }
        catch(Throwable t)
        {
        }
	}
}

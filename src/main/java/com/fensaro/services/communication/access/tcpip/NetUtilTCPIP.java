package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.NetUtil;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsavel por identificar configuracoes especificas de uso de 
 * redes de comunicacao para os servicos em acesso via TCP/IP.
 */
public class NetUtilTCPIP extends NetUtil
{
	//logger
	private static final Logger LOGGER = LoggerFactory.getLogger(NetUtilTCPIP.class);
	
	
	/**
	 * Devolve o endereco local a ser utilizado como endereco local dos
	 * servicos relacionados ao host atual.<br>
	 * Em acesso TCP/IP o retorno sera' o IP do host informado.
	 * 
     * @param host Host onde ocorrera' acesso local via servicos nos padroes TCP/IP.
     * 
     * @return Endereco local para uso nos servicos do host.
     * 
     * @throws ExcecaoImpossivelEncontrarHost Se ocorrer algum problema ao obter o host.
     */
	public Host getHostUnico(Host host)
		throws ExcecaoImpossivelEncontrarHost
	{
    	String endereco = host.getEndereco();
    	
    	//tentar inicialmente usar endereco local real da maquina se estiver designado localhost ou 127.0.0.1
        if ( endereco.equals("127.0.0.1") || endereco.equalsIgnoreCase("localhost") )
        {
        	try
        	{
        		endereco = InetAddress.getLocalHost().getHostAddress();	
        	} 
        	catch (UnknownHostException e) 
        	{
        		// Falls back to loopback when the machine's own name cannot be resolved.
        		endereco = "127.0.0.1";
        	}
        }
    	else if (!endereco.trim().equals(""))
    	{
    		try 
    		{
	    		// A name is replaced by its resolved IP text. If resolution fails, the original
	    		// text is kept and a warning is logged.
	    		InetAddress inetAddr = InetAddress.getByName(endereco);
				endereco = inetAddr.getHostAddress();
			}
    		catch (UnknownHostException ex) 
    		{
    			endereco = host.getEndereco();
    			LOGGER.warn("Host não pode ser encontrando: {}", endereco);
    		}
    	}
    	
    	// null is returned whenever Host rejects the resulting address.
    	Host retorno = null;
    	
    	try
    	{
    		retorno = new Host(endereco);
    	}
    	catch(ExcecaoParametroInvalido e)
    	{
    		//nao vai ocorrer uma vez que o host ja' foi definido
    	}    	
    	
    	return retorno;
    }

	
	/**
	 * Devolve o endereco local a ser utilizado como endereco local do
	 * servico determinado.<br>
	 * O retorno eh definido usando-se o retornado por <code>getHostUnico(host)</code> para
	 * o host do servico definido. 
	 * 
	 * @param servico Servico a corrigir seu endereco caso seja necessario.
	 * 
	 * @return Servico corrigido seu endereco caso seja necessario (cria um novo).
	 * 
	 * @throws ExcecaoImpossivelEncontrarHost Se ocorrer algum problema ao obter o host.
	 * 
	 * @see #getHostUnico(Host)
	 */
	public Servico getServicoUnico(Servico servico)
		throws ExcecaoImpossivelEncontrarHost
	{
    	Servico retorno = null;
    	Host host = getHostUnico(servico.getHost());
    	String idSvc = servico.getIdentificadorServico(); 
    	
    	try
    	{
    		// Only ServicoNomeado keeps its subclass and name; any other subclass comes back as a
    		// plain Servico.
    		if (servico instanceof ServicoNomeado)
    		{
    			String nomeSvc = ((ServicoNomeado)servico).getNomeServico(); 
    			retorno = new ServicoNomeado(host, idSvc, nomeSvc);	
    		}
    		else 
    		{
    			retorno = new Servico(host, idSvc);
    		}
    		
			return retorno;
    	}
    	catch(ExcecaoParametroInvalido e)
    	{
    		throw new ExcecaoImpossivelEncontrarHost("COM032", host.toString(), e);  // Impossivel identificar o host desejado.
    	}
	}


	/**
	 * Identifica se um determinado servico de rede de comunicacao esta' funcionando ou nao.<br>
	 * Utiliza uma conexao ao host e porta definidas com timeout padrao de 10 segundos.<br>
	 * Este metodo nao realiza qualquer tipo de tramito de dados com o servico remoto.
	 * 
	 * @param servico Servico a identificar se esta' disponivel.
	 * 
	 * @return Se e' possivel conectar com o servico definido.
	 * 
	 * @throws ExcecaoParametroInvalido Problema com o servico definido.
	 */
	public boolean servicoAtivo(Servico servico)
		throws ExcecaoParametroInvalido
	{
		return servicoAtivo(servico, 10000);
	}
	
	
	/**
	 * Identifica se um determinado servico de rede de comunicacao esta' funcionando ou nao.<br>
	 * Utiliza uma conexao ao host e porta definidas.<br>
	 * Este metodo nao realiza qualquer tipo de tramito de dados com o servico remoto.
	 * 
	 * @param servico Servico a identificar se esta' disponivel.
	 * @param timeoutConexao Tempo (em milisegundos) para limitar a conexao com o host remoto.
	 * 
	 * @return Se e' possivel conectar com o servico definido.
	 * 
	 * @throws ExcecaoParametroInvalido Problema com o servico definido.
	 */
	public boolean servicoAtivo(Servico servico, int timeoutConexao)
		throws ExcecaoParametroInvalido
	{
		// Built with only the remote service, so the OS picks the local port.
		ConectorTCPIP conector = new ConectorTCPIP(servico);
		boolean ativo = true;
		
		try
		{
			// Any failure to connect means inactive. No data is exchanged.
			conector.abreConexao(timeoutConexao);
		}
		catch(Exception e)
		{
			ativo = false;
		}
		
		if (ativo)
		{
			try
			{
				// The same timeout also bounds the close, which may drain input from the peer.
				// Only ExcecaoConexaoNaoEstabelecida turns the result to false.
				conector.fechaConexao(timeoutConexao);
			}
			catch(ExcecaoConexaoNaoEstabelecida e)
			{
				ativo = false;
			}
		}
		
		return ativo;
	}
}

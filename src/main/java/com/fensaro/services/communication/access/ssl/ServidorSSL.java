package com.fensaro.services.communication.access.ssl;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.ExcecaoErroInstanciacaoServidor;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.access.tcpip.ServidorTCPIP;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.net.ServerSocket;
import java.util.HashMap;

/**
 * Implementação do servidor para conexões SSL/TLS sobre TCP/IP.
 * <p>
 * O contexto SSL e' montado a partir do mapa de parametros, com as chaves de
 * <code>ConstantesParametrosContextoSSL</code>; o KeyStore deve ter a chave do servidor.
 */
public class ServidorSSL extends ServidorTCPIP
{
	public ServidorSSL(Servico local, TratadorDeConexoesDeEntrada tratador, int maxConexoes, HashMap params)
		throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoServidor
	{
		super(local, tratador, maxConexoes, params);
	}


	protected ServerSocket criarServerSocket(int portaLocal, int maxConexoes)
		throws Exception
	{
		return ConectorSSL.criarContextoSSL(params).getServerSocketFactory().createServerSocket(portaLocal, maxConexoes);
	}
}

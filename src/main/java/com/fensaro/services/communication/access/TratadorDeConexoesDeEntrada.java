package com.fensaro.services.communication.access;

/**
 * Trata as conexoes de entrada recebidas por um <code>Servidor</code>.
 */
public interface TratadorDeConexoesDeEntrada
{
	/**
	 * Devolve a thread, ainda nao iniciada, que atendera' a conexao; o servidor a inicia.
	 *
	 * @param conexao Conector da conexao de entrada, ja' estabelecida.
	 *
	 * @throws ExcecaoNenhumaThreadDisponivel Se nao houver como atender a conexao.
	 */
	Thread getThreadConexaoEntrada(Conector conexao)
		throws ExcecaoNenhumaThreadDisponivel;
}

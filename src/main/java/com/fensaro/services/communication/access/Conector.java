package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Conector de acesso a um servico remoto: abre, usa e fecha uma conexao.
 * <p>
 * As operacoes publicas fazem as verificacoes comuns e delegam aos metodos <code>impl*</code>
 * de cada tipo de acesso.
 */
public abstract class Conector
{
	/**
	 * Timeout de abertura de conexao que indica espera sem limite.
	 */
	public static final int TO_CONEXAO_LIVRE = Integer.MAX_VALUE;

	protected Servico servicoLocal = null;
	protected Servico servicoRemoto = null;
	/** Indica que o servico local e' definido pela camada de transporte ao abrir a conexao. */
	protected boolean servLocalAuto = false;
	protected HashMap params = null;
	protected InputStream fluxoEntrada = null;
	protected OutputStream fluxoSaida = null;
	/** Timeout (ms) das leituras na conexao; zero espera sem limite. */
	protected int timeoutTransmissao = 0;


	/**
	 * Construtor para conectores de conexoes ja' estabelecidas, que definem seus dados.
	 */
	protected Conector()
	{
	}


	/**
	 * @param remoto Servico remoto.
	 * @param params Parametros do tipo de acesso (pode ser null).
	 *
	 * @throws ExcecaoParametroInvalido Se o servico remoto for null.
	 */
	protected Conector(Servico remoto, HashMap params)
		throws ExcecaoParametroInvalido
	{
		if (remoto == null) throw new ExcecaoParametroInvalido("COM009");

		this.servicoRemoto = remoto;
		this.params = (params == null ? new HashMap() : params);
	}


	/**
	 * @param local Servico local da conexao.
	 * @param remoto Servico remoto.
	 * @param params Parametros do tipo de acesso (pode ser null).
	 *
	 * @throws ExcecaoParametroInvalido Se o servico local ou o remoto for null.
	 */
	protected Conector(Servico local, Servico remoto, HashMap params)
		throws ExcecaoParametroInvalido
	{
		this(remoto, params);

		if (local == null) throw new ExcecaoParametroInvalido("COM009");

		this.servicoLocal = local;
	}


	protected abstract void implAbreConexao(int timeoutConexao)
		throws ExcecaoServicoNaoDefinido, ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel,
			   ExcecaoConexaoJaEstabelecida, ExcecaoConexaoRecusada;

	protected abstract void implFechaConexao(int timeout);

	protected abstract void implSetTimeout(int timeout)
		throws ExcecaoParametroInvalido;

	protected abstract boolean implEstabelecida();


	/**
	 * Abre a conexao com o servico remoto, com o timeout de conexao padrao do tipo de acesso.
	 */
	public void abreConexao()
		throws ExcecaoServicoNaoDefinido, ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel,
			   ExcecaoConexaoJaEstabelecida, ExcecaoConexaoRecusada
	{
		abreConexao(0);
	}


	/**
	 * Abre a conexao com o servico remoto.
	 *
	 * @param timeoutConexao Limite (ms) para estabelecer a conexao; zero ou negativo usa o padrao
	 *        do tipo de acesso, e <code>TO_CONEXAO_LIVRE</code> espera sem limite.
	 */
	public synchronized void abreConexao(int timeoutConexao)
		throws ExcecaoServicoNaoDefinido, ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel,
			   ExcecaoConexaoJaEstabelecida, ExcecaoConexaoRecusada
	{
		if (servicoRemoto == null) throw new ExcecaoServicoNaoDefinido("COM009");

		implAbreConexao(timeoutConexao);
	}


	/**
	 * Fecha a conexao, aguardando o fim do fluxo de entrada pelo timeout de transmissao.
	 */
	public void fechaConexao()
		throws ExcecaoConexaoNaoEstabelecida
	{
		fechaConexao(timeoutTransmissao);
	}


	/**
	 * Fecha a conexao.
	 *
	 * @param timeout Limite (ms) para aguardar o fim do fluxo de entrada; zero nao aguarda.
	 *
	 * @throws ExcecaoConexaoNaoEstabelecida Se a conexao nao estiver estabelecida.
	 */
	public synchronized void fechaConexao(int timeout)
		throws ExcecaoConexaoNaoEstabelecida
	{
		if (!implEstabelecida()) throw new ExcecaoConexaoNaoEstabelecida();

		implFechaConexao(timeout);

		fluxoEntrada = null;
		fluxoSaida = null;
	}


	/**
	 * Define o timeout (ms) das leituras na conexao; zero espera sem limite.
	 */
	public void setTimeout(int timeout)
		throws ExcecaoParametroInvalido
	{
		implSetTimeout(timeout);
	}


	public boolean estabelecida()
	{
		return implEstabelecida();
	}


	public InputStream getFluxoEntrada()
		throws ExcecaoConexaoNaoEstabelecida
	{
		if (!implEstabelecida()) throw new ExcecaoConexaoNaoEstabelecida();

		return fluxoEntrada;
	}


	public OutputStream getFluxoSaida()
		throws ExcecaoConexaoNaoEstabelecida
	{
		if (!implEstabelecida()) throw new ExcecaoConexaoNaoEstabelecida();

		return fluxoSaida;
	}


	public Servico getServicoLocal()
	{
		return servicoLocal;
	}


	protected void setServicoLocal(Servico servicoLocal)
	{
		this.servicoLocal = servicoLocal;
	}


	/**
	 * @throws ExcecaoServicoNaoDefinido Se o conector nao tem servico remoto.
	 */
	public Servico getServicoRemoto()
		throws ExcecaoServicoNaoDefinido
	{
		if (servicoRemoto == null) throw new ExcecaoServicoNaoDefinido("COM009");

		return servicoRemoto;
	}
}

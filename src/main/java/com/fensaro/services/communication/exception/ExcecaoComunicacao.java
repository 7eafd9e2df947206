package com.fensaro.services.communication.exception;

/**
 * Base das excecoes verificadas da camada de comunicacao.
 * <p>
 * A mensagem da excecao e' o codigo do erro (ex.: "COM009"); o detalhe, quando houver,
 * complementa o codigo (ex.: o servico envolvido).
 */
public class ExcecaoComunicacao extends Exception
{
	private static final long serialVersionUID = 2381044650138264179L;

	private String detalhe;

	public ExcecaoComunicacao()
	{
		super();
	}

	public ExcecaoComunicacao(String codigo)
	{
		super(codigo);
	}

	public ExcecaoComunicacao(Throwable causa)
	{
		// Sem codigo a mensagem fica nula, e quem usa a mensagem como codigo aplica o seu padrao.
		super(null, causa);
	}

	public ExcecaoComunicacao(String codigo, Throwable causa)
	{
		super(codigo, causa);
	}

	public ExcecaoComunicacao(String codigo, String detalhe)
	{
		super(codigo);
		this.detalhe = detalhe;
	}

	public ExcecaoComunicacao(String codigo, String detalhe, Throwable causa)
	{
		super(codigo, causa);
		this.detalhe = detalhe;
	}

	public String getDetalhe()
	{
		return detalhe;
	}

	/**
	 * Devolve a causa da excecao ou, se nao houver, a propria excecao, para que quem imprime a
	 * causa (ex.: <code>getCause().printStackTrace()</code>) sempre tenha o que imprimir.
	 */
	public Throwable getCause()
	{
		Throwable causa = super.getCause();
		return (causa == null ? this : causa);
	}

	public String toString()
	{
		return (detalhe == null ? super.toString() : super.toString() + " [" + detalhe + "]");
	}
}

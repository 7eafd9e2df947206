package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;

/**
 * Conexao de uma sessao de transferencia de arquivos: o conector, o servico remoto, o tipo
 * (1 = comandos, 2 = dados) e o ID da sessao correspondente no lado remoto.
 */
public final class ConexaoTransfArquivos
{
	private Conector conector;
	private Servico servicoRemoto;
	private int tipo;
	private long idSessaoRemota;

	public ConexaoTransfArquivos(Conector conector, Servico servicoRemoto, int tipo, long idSessaoRemota)
	{
		this.conector = conector;
		this.servicoRemoto = servicoRemoto;
		this.tipo = tipo;
		this.idSessaoRemota = idSessaoRemota;
	}

	public Conector getConector()
	{
		return conector;
	}

	public Servico getServicoRemoto()
	{
		return servicoRemoto;
	}

	public int getTipo()
	{
		return tipo;
	}

	public long getIdSessaoRemota()
	{
		return idSessaoRemota;
	}
}

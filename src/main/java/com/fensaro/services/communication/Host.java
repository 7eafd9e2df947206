/*
 * Wraps a host address string that is trimmed on assignment and never null, so equality and
 * printing both work on the trimmed text, e.g. " host1 " is stored and printed as "host1".
 */
package com.fensaro.services.communication;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.Serializable;

public class Host implements Serializable {

	private static final long serialVersionUID = 9165406589064672831L;
	private String endereco;

	/**
	 * Goes through the setter so the null check and trimming also apply at construction; a null
	 * address raises COM001.
	 */
	public Host(String endereco) throws ExcecaoParametroInvalido {
		this.setEndereco(endereco);
	}

	public boolean equals(Host host) {
		if (host == null) {
			return false;
		}
		return this.endereco.equals(host.getEndereco());
	}

	public String getEndereco() {
		return this.endereco;
	}

	public void setEndereco(String endereco) throws ExcecaoParametroInvalido {
		if (endereco == null) {
			throw new ExcecaoParametroInvalido("COM001");
		}
		this.endereco = endereco.trim();
	}

	public String toString() {
		return this.endereco;
	}
}

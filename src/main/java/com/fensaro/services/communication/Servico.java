/*
 * Identifies a service as a host plus a service identifier, built either from the two parts or
 * from a single "host:identifier" string. toString prints it back in that same form, so its output
 * can be parsed again by the string constructor. Both fields pass through validating setters, so
 * neither is null once an instance exists. The log and key forms are the same text here, and a
 * subclass can give them different forms.
 */
package com.fensaro.services.communication;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.Serializable;
import java.util.StringTokenizer;

public class Servico implements Serializable {

	private static final long serialVersionUID = -528054504051192855L;
	private Host host;
	private String identifServico;

	public Servico(Host host, String identificador) throws ExcecaoParametroInvalido {
		this.setHost(host);
		this.setIdentificadorServico(identificador);
	}

	public Servico(String servico) throws ExcecaoParametroInvalido {
		// StringTokenizer drops empty tokens, so "h:s" and "h::s" both yield two tokens and are
		// accepted. "h:s:x" yields three tokens and ":s" only one, and both are rejected with
		// COM013.
		StringTokenizer token = new StringTokenizer(servico, ":");
		if (token.countTokens() == 2) {
			this.setHost(new Host(token.nextToken()));
			this.setIdentificadorServico(token.nextToken());
		} else {
			throw new ExcecaoParametroInvalido("COM013");
		}
	}

	public Host getHost() {
		return this.host;
	}

	public String getIdentificadorServico() {
		return this.identifServico;
	}

	public void setHost(Host host) throws ExcecaoParametroInvalido {
		if (host == null) {
			throw new ExcecaoParametroInvalido("COM007");
		}
		this.host = host;
	}

	public void setIdentificadorServico(String identificador)
			throws ExcecaoParametroInvalido {
		if (identificador == null) {
			throw new ExcecaoParametroInvalido("COM008");
		}
		// The identifier is trimmed like the host address, so " s " and "s" compare equal later.
		this.identifServico = identificador.trim();
	}

	public String toString() {
		return this.host.toString() + ":" + this.identifServico;
	}

	public String toStrLog() {
		return this.toString();
	}

	public String toStrChave() {
		return this.toString();
	}

	/**
	 * Equal only when both the host addresses and the trimmed identifiers match; a null argument
	 * gives false.
	 */
	public boolean equals(Servico servico) {
		if (servico == null) {
			return false;
		}
		boolean retorno = this.host.equals(servico.getHost());
		retorno &= this.identifServico.equals(servico
				.getIdentificadorServico());
		return retorno;
	}
}

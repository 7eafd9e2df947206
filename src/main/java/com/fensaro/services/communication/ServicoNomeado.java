/*
 * Adds a normalized display name to a service. toString returns only that name, while
 * toStrServico, toStrChave and toServico use the parent's "host:identifier" text, so keys and
 * rebuilt services ignore the name. The log form shows both the name and the parent text.
 */
package com.fensaro.services.communication;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.Serializable;

public class ServicoNomeado extends Servico implements Serializable {

	private static final long serialVersionUID = -528054504051192855L;
	private String nomeServico;

	public ServicoNomeado(Host host, String identificador, String nomeServico)
			throws ExcecaoParametroInvalido {
		super(host, identificador);
		this.setNomeServico(nomeServico);
	}

	public ServicoNomeado(String servico, String nomeServico)
			throws ExcecaoParametroInvalido {
		super(servico);
		this.setNomeServico(nomeServico);
	}

	public String getNomeServico() {
		return this.nomeServico;
	}

	public void setNomeServico(String nomeServico)
			throws ExcecaoParametroInvalido {
		// The assignment inside the condition trims the name before the empty check, so "  " is
		// rejected. A name containing '_' or '#' is also rejected, and every rejection raises
		// COM116. For example, " Caixa " passes and is stored as "caixa".
		if ((nomeServico == null) || ((nomeServico = nomeServico.trim()).equals(""))
				|| (nomeServico.indexOf('_') >= 0)
				|| (nomeServico.indexOf('#') >= 0)) {
			throw new ExcecaoParametroInvalido("COM116");
		}
		this.nomeServico = nomeServico.trim().toLowerCase();
	}

	public String toString() {
		return this.nomeServico;
	}

	public String toStrServico() {
		return super.toString();
	}

	public String toStrChave() {
		return super.toString();
	}

	public String toStrLog() {
		// For example, name "caixa" on host "h" with identifier "s" gives 'caixa' (h:s).
		return "'" + toString() + "' (" + super.toString() + ")";
	}

	public Servico toServico() {
		// Reparses the parent "host:identifier" text into a plain Servico, dropping the name; any
		// exception during the rebuild makes the method return null.
		try {
			return new Servico(super.toString());
		} catch (Exception e) {
		}
		return null;
	}

	public boolean equals(ServicoNomeado servico) {
		if (servico == null) {
			return false;
		}
		boolean ret = super.equals(servico);
		// Equality needs the same host, identifier and lowercased name.
		ret &= this.nomeServico.equals(servico.getNomeServico());
		return ret;
	}
}

/*
 * Maps an access-type name ("TCP/IP" or "SSL/TLS") to a registered set of implementation classes.
 * It builds connectors, servers, network utilities and proxy authenticators from those classes by
 * reflection. Each factory checks its arguments first, looks the type up in the fixed table, then
 * calls a constructor with a fixed parameter signature; an unknown type name raises COM006. Both
 * access types share the same net-util and proxy-authentication classes and differ only in server
 * and connector. The connector and server factories are static synchronized, so they lock the
 * class object.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.ssl.ConectorSSL;
import com.fensaro.services.communication.access.ssl.ServidorSSL;
import com.fensaro.services.communication.access.tcpip.AutenticacaoProxyTCPIP;
import com.fensaro.services.communication.access.tcpip.ConectorTCPIP;
import com.fensaro.services.communication.access.tcpip.NetUtilTCPIP;
import com.fensaro.services.communication.access.tcpip.ServidorTCPIP;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.ResourceBundle;

public final class GerenciadorDeAcesso {

	public static final String ACESSO_TCPIP = "TCP/IP";
	public static final String ACESSO_SSLTLS = "SSL/TLS";
	private static final TipoDeAcesso TIPO_ACESSO_TCPIP = new TipoDeAcesso(
			ACESSO_TCPIP, ServidorTCPIP.class, ConectorTCPIP.class, NetUtilTCPIP.class, AutenticacaoProxyTCPIP.class);
	private static final TipoDeAcesso TIPO_ACESSO_SSLTLS = new TipoDeAcesso(
			ACESSO_SSLTLS, ServidorSSL.class, ConectorSSL.class, NetUtilTCPIP.class, AutenticacaoProxyTCPIP.class);
	/**
	 * Only this table is searched by name, so a new access type must be added here to be found.
	 */
	private static final TipoDeAcesso[] TIPOS_DE_ACESSO = {
			TIPO_ACESSO_TCPIP, TIPO_ACESSO_SSLTLS
	};

	public static final synchronized Conector getInstanciaConector(
			String tipoAcesso, Servico remoto, HashMap params) throws
	ExcecaoParametroInvalido, ExcecaoErroInstanciacaoConector {
		if (tipoAcesso == null) {
			throw new ExcecaoParametroInvalido("COM010");
		} else if (remoto == null) {
			throw new ExcecaoParametroInvalido("COM009");
		}

		Conector conector = null;
		TipoDeAcesso acesso = getTipoDeAcesso(tipoAcesso);
		if (acesso != null) {
			try {
				// The connector class must have a public constructor taking exactly (Servico,
				// HashMap). A missing constructor, or any exception thrown inside it, reaches the
				// caller wrapped in ExcecaoErroInstanciacaoConector. Constructor exceptions arrive
				// there wrapped in an InvocationTargetException.
				Constructor construtor = acesso.getClasseConector()
						.getConstructor(new Class[] {
								Servico.class, HashMap.class
						});
				conector = (Conector) construtor
				.newInstance(new Object[] {
						remoto, params
				});
			} catch (Exception e) {
				throw new ExcecaoErroInstanciacaoConector(e);
			}
		} else {
			throw new ExcecaoParametroInvalido("COM006");
		}
		return conector;
	}

	public static final synchronized Conector getInstanciaConector(
			String tipoAcesso, Servico remoto) throws
	ExcecaoParametroInvalido, ExcecaoErroInstanciacaoConector {
		// The null params map is passed straight to the connector constructor.
		return getInstanciaConector(tipoAcesso, remoto, null);
	}

	private static final TipoDeAcesso getTipoDeAcesso(String tipoAcesso) {
		if (tipoAcesso == null) {
			return null;
		}
		TipoDeAcesso tipo = null;
		// Names are compared exactly and case-sensitively. The loop does not stop at a match, so
		// if two entries ever shared a name the last one would win.
		for (int i = 0; i < TIPOS_DE_ACESSO.length; i++) {
			if (TIPOS_DE_ACESSO[i].getNome().equals(tipoAcesso)) {
				tipo = TIPOS_DE_ACESSO[i];
			}
		}
		return tipo;
	}

	/**
	 * Returns a new array on each call, in table order: "TCP/IP", then "SSL/TLS".
	 */
	public static final String[] getTiposDeAcesso() {
		String[] lista = new String[TIPOS_DE_ACESSO.length];
		for (int i = 0; i < TIPOS_DE_ACESSO.length; i++) {
			lista[i] = TIPOS_DE_ACESSO[i].getNome();
		}
		return lista;
	}

	public static final synchronized Servidor getInstanciaServidor(
			String tipoAcesso, Servico local,
			TratadorDeConexoesDeEntrada tratadorConexoes, int maxConexoes) throws
			ExcecaoParametroInvalido, ExcecaoErroInstanciacaoServidor {
		return getInstanciaServidor(tipoAcesso, local, tratadorConexoes, maxConexoes, null);
	}
	
	public static final synchronized Servidor getInstanciaServidor(
			String tipoAcesso, Servico local,
			TratadorDeConexoesDeEntrada tratadorConexoes, int maxConexoes, HashMap params) throws
			ExcecaoParametroInvalido, ExcecaoErroInstanciacaoServidor {
		if (tipoAcesso == null) {
			throw new ExcecaoParametroInvalido("COM010");
		}
		if (local == null) {
			throw new ExcecaoParametroInvalido("COM009");
		}
		if (tratadorConexoes == null) {
			throw new ExcecaoParametroInvalido("COM031");
		}
		// maxConexoes must be at least 1; zero or a negative value raises COM037 before any
		// lookup.
		if (maxConexoes < 1) {
			throw new ExcecaoParametroInvalido("COM037");
		}
		Servidor servidor = null;
		TipoDeAcesso acesso = getTipoDeAcesso(tipoAcesso);
		if (acesso != null) {
			try {
				// Integer.TYPE means the server constructor's third parameter must be a primitive
				// int; reflection unboxes the Integer passed below.
				Constructor construtor = acesso.getClasseServidor()
						.getConstructor(new Class[] {
								Servico.class, TratadorDeConexoesDeEntrada.class,
								Integer.TYPE, HashMap.class
						});
				try {
					servidor = (Servidor) construtor
							.newInstance(new Object[] {
									local, tratadorConexoes, new Integer(maxConexoes), params
							});
				} catch (InvocationTargetException e) {
					Throwable t = e.getTargetException();
					if (t instanceof ExcecaoParametroInvalido) {
						throw (ExcecaoParametroInvalido) t;
					} else if (t instanceof ExcecaoErroInstanciacaoServidor) {
						throw (ExcecaoErroInstanciacaoServidor) t;
					} else {
						throw new ExcecaoErroInstanciacaoServidor(t);
					}
				}
			} catch (ExcecaoParametroInvalido e) {
				throw e;
			} catch (ExcecaoErroInstanciacaoServidor e) {
				throw e;
			} catch (Exception e) {
				throw new ExcecaoErroInstanciacaoServidor(e);
			}
		} else {
			throw new ExcecaoParametroInvalido("COM006");
		}
		return servidor;
	}
	
	public static final NetUtil getInstanciaNetUtil(
			String tipoAcesso) throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoNetUtil {
		if (tipoAcesso == null) {
			throw new ExcecaoParametroInvalido("COM010");
		}
		NetUtil retorno = null;
		TipoDeAcesso acesso = getTipoDeAcesso(tipoAcesso);
		if (acesso != null) {
			try {
				// Needs a public no-argument constructor. Any reflection failure, including an
				// exception thrown by that constructor, is wrapped in
				// ExcecaoErroInstanciacaoNetUtil.
				Constructor construtor = acesso.getClasseNetUtil()
						.getConstructor(new Class[] { });
				try {
					retorno = (NetUtil) construtor.newInstance(new Object[] { });
				} catch (InvocationTargetException e) {
					throw e;
				}
			} catch (Exception e) {
				throw new ExcecaoErroInstanciacaoNetUtil(e);
			}
		} else {
			throw new ExcecaoParametroInvalido("COM006");
		}
		return retorno;
	}

    public static final AutenticacaoProxy getInstanciaAutenticacaoProxy(
			String tipoAcesso, Servico servico, String usuario, String senha) throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoAutenticacaoProxy {
		if (tipoAcesso == null) {
			throw new ExcecaoParametroInvalido("COM010");
		}
		if (servico == null) {
			throw new ExcecaoParametroInvalido("COM009");
		}
		// Null credentials become empty strings, so the authentication constructor always receives
		// a non-null user and password.
		if (usuario == null) {
			usuario = "";
		}
		if (senha == null) {
			senha = "";
		}
		AutenticacaoProxy retorno = null;
		TipoDeAcesso acesso = getTipoDeAcesso(tipoAcesso);
		if (acesso != null) {
			try {
				// The authenticator class must have a public constructor taking (Servico, String,
				// String); failures are wrapped the same way as for NetUtil.
				Constructor construtor = acesso.getClasseAutenticacaoProxy()
						.getConstructor(new Class[] { 
										Servico.class , String.class, String.class
										});
				try {
					retorno = (AutenticacaoProxy) construtor.newInstance(new Object[] { servico, usuario, senha });
				} catch (InvocationTargetException e) {
					throw e;
				}
			} catch (Exception e) {
				throw new ExcecaoErroInstanciacaoAutenticacaoProxy(e);
			}
		} else {
			throw new ExcecaoParametroInvalido("COM006");
		}
		return retorno;
	}

    public static final AutenticacaoProxy getInstanciaAutenticacaoProxy(
			String arquivoConfig, String usuario, String senha) throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoAutenticacaoProxy {
		if (arquivoConfig == null) {
			throw new ExcecaoParametroInvalido("COM114");
		}
		// Loads the named bundle from the classpath. If the bundle is absent, getBundle throws the
		// unchecked MissingResourceException, which is not converted here.
		ResourceBundle rb = ResourceBundle.getBundle(arquivoConfig);
		String acesso = null; Servico servico = null; 
		try {
			// PROXY-TYPE must hold an access-type name. A missing key is reported as COM010, the
			// same code used for a null type.
			acesso = rb.getString("PROXY-TYPE");
		} catch (Exception e) {
			throw new ExcecaoErroInstanciacaoAutenticacaoProxy("COM010", e);
		}
		try {
			// PROXY-SERVICE must use the "host:identifier" form, e.g. "h:s". A missing key and a
			// malformed value both end up as COM115.
			String idServico = rb.getString("PROXY-SERVICE");
			servico = new Servico(idServico);
		} catch (Exception e) {
			throw new ExcecaoErroInstanciacaoAutenticacaoProxy("COM115", e);
		}
		// Delegates to the overload above, so the type lookup and credential defaults work as in
		// direct calls; an unknown PROXY-TYPE still raises COM006.
		return getInstanciaAutenticacaoProxy(acesso, servico, usuario, senha);
	}
	
}

package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.AutenticacaoProxy;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

/**
 * Autenticacao para Proxy HTTP acessivel atraves de TCP/IP.<br>
 * Apenas o esquema de autenticacao "Basic authentication" de HTTP pode ser usado.
 */
public class AutenticacaoProxyTCPIP extends AutenticacaoProxy
{
    /**
     * Values of the JVM-wide properties as they were before ativaProxy, kept so desativaProxy can
     * put them back; null when the property was not set.
     */
    protected String oldProxySet;
    protected String oldProxyHost;
    protected String oldProxyPort;

    /** Permite saber se o proxy foi setado atraves do uso desta classe.  */
    protected boolean usoAtivado = false;

    /**
     * Cria novo objeto de autenticacao em <i>proxy</i> HTTP.<br>
     * Apenas o esquema "Basic authentication" do HTTP 1.1 pode ser usado atraves desta classe.
     * O nome e senha de usuario definidos sao utilizados ao negociar o tráfego com o <i>proxy</i>. 
     *
     * @param servico Endereco de rede do <i>proxy</i>.
     * @param usuario Nome do usuario a ser identificado no <i>proxy</i>.
     * @param senha Senha do usuario a ser identificado no <i>proxy</i>.
     *
     * @throws ExcecaoParametroInvalido Caso algum parametro seja invalido (null,vazio, etc.).
     */
    public AutenticacaoProxyTCPIP(Servico servico, String usuario, String senha)
    	throws ExcecaoParametroInvalido
    {
    	super(servico, usuario, senha);
    }

    /**
     * Realiza as acoes necessarias para ativar o uso do <i>proxy</i> na rede.
     * (guarda os valores atuais e seta as propriedades de sistema <i>"proxySet", "proxyHost"</i> e <i>"proxyPort"</i>
     * caso o uso ainda nao tenha sido ativado por este objeto).
     */
    public synchronized void ativaProxy()
    {
    	// Without this guard a second ativaProxy would save this object's own values as the
    	// originals, and desativaProxy could no longer restore the real ones.
    	if (!usoAtivado)
    	{
    		oldProxySet = System.getProperty("proxySet");
    		oldProxyHost = System.getProperty("proxyHost");
    		oldProxyPort = System.getProperty("proxyPort");

			// These are JVM system properties, so while active they apply to every connection in
			// the process, not only to those using this object.
			System.setProperty("proxySet", "true");
			System.setProperty("proxyHost", servico.getHost().getEndereco());
			System.setProperty("proxyPort", servico.getIdentificadorServico());

			usoAtivado = true;
    	}
    }


    /**
     * Realiza as acoes necessarias para desativar o uso do <i>proxy</i> na rede.
     * (restora os valores originais das propriedades de sistema <i>"proxySet", "proxyHost"</i> e <i>"proxyPort"</i>).
     */
    public synchronized void desativaProxy()
    {
    	if (usoAtivado)
    	{
    		// System.setProperty rejects a null value, so a property that was unset before
    		// activation is left as an empty string rather than removed.
    		System.setProperty("proxySet", (oldProxySet==null ? "" : oldProxySet));
    		System.setProperty("proxyHost", (oldProxyHost==null ? "" : oldProxyHost));
    		System.setProperty("proxyPort", (oldProxyPort==null ? "" : oldProxyPort));
			usoAtivado = false;
    	}
    }


	/**
	 * Devolve o conteudo do valor que deve ser atribuido para o <i>header</i> 
	 * identificador da autenticacao no <i>proxy</i>.<br>
	 * Para o caso de autenticacao com cabecalho "<i>Proxy-Authorization</i>" &nbsp; o valor eh: 
	 * &nbsp; "Basic" &nbsp; [BASE64_encode(<i>usuario</i> + ":" + <i>senha</i>)]<br>
	 * Esta codificacao BASE64 do usuario e senha eh usada quando a conexao com 
	 * o <i>proxy</i> for feita via HTTP.
	 *
	 * @return O conteudo do valor que deve ser atribuido para o <i>header</i> identificador 
	 *         da autenticacao no <i>proxy</i>.
	 */
	public synchronized String getAutorizacao()
	{
		// getBytes uses the platform default charset. For example, usuario "u" and senha "p" give
		// "u:p", which encodes to "Basic dTpw".
		return "Basic " + java.util.Base64.getEncoder().encodeToString((usuario + ":" + senha).getBytes());
	}
}

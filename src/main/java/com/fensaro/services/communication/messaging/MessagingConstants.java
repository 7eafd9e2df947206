package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.access.ssl.ConstantesParametrosContextoSSL;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.File;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Descricao</b><br>
 * Fornece as constantes de configuracao do Messaging, carregadas sob demanda.
 * <p>
 * <b>Caracteristicas</b><br>
 * Nome do Objeto : <b>MessagingConstants</b><br>
 * Tipo : PUBLICA
 * </p> 
 */ 
public class MessagingConstants implements ConstantesLocais, ConstantesParametrosContextoSSL
{
    private static final Logger LOGGER = LoggerFactory.getLogger( MessagingConstants.class );
	private final static String NOME_ARQUIVO_CONFIG = "MessagingConstants";

	private static ResourceBundle constantes = null ;

	/**
	 * Each -1 or null marks a value not loaded yet. Each getter's reload test matches its own
	 * minimum, so once a valid value is cached it is not read again.
	 */
	private static int maxTentativasReenvio   = -1 ; // semaforo de carga
	private static int esperaReenvio          = -1 ; // semaforo de carga
	private static int maxNumMsgEntrada       = -1 ; // semaforo de carga
	private static String dirBaseFilasMsg       = null ; // semaforo de carga
	private static String dirBaseTransfArquivos = null ; // semaforo de carga
	private static int    maxNumMsgSaida      = -1 ; // semaforo de carga
	private static String tipoAcesso         = null ; // semaforo de carga
	private static String endHostLocal       = null ; // semaforo de carga
	private static String identServicoLocal  = null ; // semaforo de carga
	private static Boolean aceitarRefAbsDirBaseTransfArquivos = null ; // semaforo de carga
	private static String formatoPadraoEnvio = null ; // semaforo de carga
	private static Hashtable formatosEnvioMsgNaoPadrao  = null ; // semaforo de carga
	private static int timeoutMsgAssincrona           = -1 ; // semaforo de carga
	private static int timeoutMsgSincrona             = -1 ; // semaforo de carga
	private static String tipoSaidaLog                 = null ; // semaforo de carga
    private static String dirBaseLog                   = null ; // semaforo de carga
    private static long      tamMaxLog                   = -1 ; // semaforo de carga
    private static int       qtdArqLog                   = -1 ; // semaforo de carga
    private static int maxThreadsFilaSaida         = -1 ; // semaforo de carga
    private static int maxThreadsFilaEntrada       = -1 ; // semaforo de carga

	private static String sslNomeArqKeyStore   = null ; // semaforo de carga
	private static String sslSenhaKeyStore     = null ; // semaforo de carga
	private static String sslTipoKeyStore      = null ; // semaforo de carga
	private static String sslNomeArqTrustStore = null ; // semaforo de carga
	private static String sslSenhaTrustStore   = null ; // semaforo de carga
	private static String sslTipoTrustStore    = null ; // semaforo de carga
	private static String sslProtocolo         = null ; // semaforo de carga

    private static MessagingConstantsConfiguration defaultConfiguration;

	/**
	 * Estabelece uma configuração default (i.e., configurada pela aplicação, não pela configuração da própria biblioteca)
	 * @param configuration
	 */
	public static void inicializa(MessagingConstantsConfiguration configuration){

		// identServicoLocal doubles as the marker that configuration was already read. Only this
		// field is checked, so values that other getters cached earlier keep their loaded values
		// and ignore the new configuration.
		if (identServicoLocal == null) { // ainda nao houve setagem de conteudo a partir do config

			defaultConfiguration = configuration;
		} else {

			LOGGER.warn("Configuração default já foi definida anteriormente pela aplicação.");
		}
	}
	/**
	 * RESOLUTOR
	 * Carrega uma String correspondente a um parâmetro no arquivo de configuração.
	 * 
	 * @param nome String : nome da chave do parâmetro
	 * @exception ExcecaoObjetoInexistente : gerada se houve problema de acesso a
	 *            algum recurso necessário à carga
	 * @return String : texto da chave do parâmetro
	 */
	private static String carregaParametro(String nome) throws ExcecaoObjetoInexistente
	{
		String ret = null;

        // Values set by the application take precedence over the bundle. Only a null from the
        // configuration falls back to the bundle.
        if(defaultConfiguration != null){
            ret = defaultConfiguration.recuperaValorParametro(nome);
        }
        
		if(ret == null){
	        if (constantes == null)
	        {
	            try
	            {
	                // The bundle is resolved once, by base name, from the classpath. If loading
	                // fails, constantes stays null and the next call tries again.
	                constantes = ResourceBundle.getBundle(NOME_ARQUIVO_CONFIG);
	            }
	            catch (Exception e)
	            {
	                throw new ExcecaoObjetoInexistente("COM042", NOME_ARQUIVO_CONFIG);
	            }
	        }
			
	        try
	        {
	            ret = constantes.getString(nome);
	        }
	        catch (Exception e)
	        {
	            // A key absent from both sources is reported as ExcecaoObjetoInexistente, and the
	            // typed loaders below treat that as "not defined".
	            throw new ExcecaoObjetoInexistente("COM042", NOME_ARQUIVO_CONFIG + "->" + nome);
	        }
		}
        return ret;
	} // carregaParametro

	/**
	 * RESOLUTOR
	 * Rotina auxiliar para carregar um parâmetro no arquivo de configuração.
	 * Verifica se parâmetro é inteiro e se está entre os mínimos e máximos
	 * estabelecidos. Se o parâmetro não estiver definido, assume o valor default.
	 * 
	 * @param nome String : nome do parâmetro a ser carregado
	 * @param minimo Integer : valor mínimo aceitável; <b>null</b> para aceitar
	 *            qualquer valor
	 * @param maximo Integer : valor máximo aceitável; <b>null</b> para aceitar
	 *            qualquer valor
	 * @param valDefault Integer : um valor inteiro a ser assumido caso o
	 *            parâmetro não esteja definido no arquivo de configuração;
	 *            se for <b>null</b>, causará uma exceção nesse caso
	 * @param codMsgErro String : um código de mensagem de erro (padronizado) a ser
	 *            incorporado na exceção caso o valor retornado não esteja de
	 *            acordo com o valor mínimo exigido
	 * @exception ExcecaoParametroInvalido : exceção caso o valor
	 *            especificado/retornado não esteja de acordo com os critérios
	 *            valor mínimo/máximo exigidos
	 */
	private static int carregaParametroInt(String nome, Integer minimo, Integer maximo, Integer valDefault, String codMsgErro) throws ExcecaoParametroInvalido
	{
		String  param = "";
		Integer ret   = null;
		try
		{
			// Any lookup failure leaves param as "", the same as a blank value, so both take the
			// default path below.
			param = carregaParametro(nome);
		}
		catch (Exception e)
		{}
		if (param.trim().equals(""))
		{
			// Only a missing or blank value uses the default. A value that is present but not an
			// integer, or out of range, throws instead of falling back.
			if (valDefault != null)
			{
				return valDefault.intValue() ;
			}
			else
			{
                LOGGER.error("MessagingConstants -> Parametro '" + nome + "' nao esta' definido!");
                throw new ExcecaoParametroInvalido(codMsgErro);
			}
		}
		try
		{
			// Surrounding spaces are accepted, so " 30 " parses as 30. Text Integer cannot parse,
			// such as "30s" or "1.5", leaves ret null and is rejected below.
			ret = new Integer(param.trim());
		}
		catch (Exception e)
		{}

		// Both bounds are inclusive: with minimo 1000, a value of 1000 is accepted and 999 throws.
		if ((ret == null) || ((minimo != null) && (ret.intValue() < minimo.intValue())) || ((maximo != null) && (ret.intValue() > maximo.intValue())))
		{
            LOGGER.error("MessagingConstants -> Erro: valor improprio para " + nome + "!");
            throw new ExcecaoParametroInvalido(codMsgErro);
		}
        LOGGER.info("MessagingConstants -> " + nome + " = " + ret.intValue());
		return ret.intValue();
	} // carregaParametroInt

	/**
	 * RESOLUTOR
	 * Rotina auxiliar para carregar a String de um parâmetro no arquivo de
	 * configuração.
	 * 
	 * @param nome String : nome do parâmetro a ser carregado
	 * @param valDefault String : uma String a ser assumida caso o parâmetro
	 *            não seja encontrado; se for <b>null</b>, causará uma exceção
	 *            nesse caso
	 * @param aceitaVazio boolean : se true, permite que a String retorne vazia
	 * @param codMsgErro String : um código de mensagem de erro (padronizado) a ser
	 *            incorporado na exceção, se houver problemas na carga do
	 *            parâmetro e não forem informados nem um valor correto nem um
	 *            default
	 * @exception ExcecaoParametroInvalido : exceção caso não seja encontrado o
	 *            parâmetro especificado
	 */
	private static String carregaParametroString(String nome, String valDefault, boolean aceitaVazio, String codMsgErro) throws ExcecaoParametroInvalido
	{
		String param = null ;
		try
		{
			param = carregaParametro(nome);
		}
		catch (Exception e)
		{
			// A lookup failure uses the default, or throws when no default is given.
			if (valDefault == null)
			{
                    LOGGER.error("MessagingConstants -> Parametro '" + nome + "' nao esta' definido!");
                    throw new ExcecaoParametroInvalido(codMsgErro);
			}
			else
				param = valDefault;
		}
		// With aceitaVazio false, both a blank configured value and a blank default throw.
		if (!aceitaVazio && param.trim().equals(""))
		{
            LOGGER.error("MessagingConstants -> Erro: valor improprio para o parametro '" + nome + "'!");
            throw new ExcecaoParametroInvalido(codMsgErro);
		}
		if (!param.trim().equals(""))
		{
			// senhas de KeyStore/TrustStore nao sao registradas no log
			if (nome.startsWith("SSL.chave"))
				LOGGER.info("MessagingConstants -> " + nome + " = '***'");
			else
				LOGGER.info("MessagingConstants -> " + nome + " = '" + param + "'");
		}
		// The value is returned untrimmed, even though blanks are tested after trimming.
		return param;
	} // carregaParametroString

	/**
	 * PESQUISADOR
	 * Identifica se um determinado formato para envio de mensagem é um dos
	 * formatos válidos.
	 * 
	 * @param formato String : o nome do formato a ser pesquisado
	 */
	private static boolean isFormatoEnvioValido(String formato)
	{
		if (formato == null)
			return false;
		boolean   ret = false ;
		// The match is exact and case-sensitive against FORMATOS_DE_ENVIO.
		String[] formatosEnvioValidos = ConstantesLocais.FORMATOS_DE_ENVIO ;
		for (int i = 0; (i < formatosEnvioValidos.length) && !ret; i++)
		{
			ret = formato.equals(formatosEnvioValidos[i]);
		}
		return ret ;
	} // isFormatoEnvioValido

	/**
	 * PESQUISADOR
	 * Identifica qual o tipo de acesso (rede local, inter-rede) foi configurado
	 * para o host local.
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso não seja encontrado o
	 *            parâmetro especificado
	 * @return String : valor do tipo de acesso
	 */
	public static String getTipoAcesso() throws ExcecaoParametroInvalido
	{
		if (tipoAcesso == null)
		{
			tipoAcesso = carregaParametroString("tipoAcesso", null, false, "COM010");
			boolean ok = false;
			String[] tiposValidos = GerenciadorDeAcesso.getTiposDeAcesso();
			for (int i = 0; (i < tiposValidos.length) && !ok; i++)
			{
				ok = tipoAcesso.equals(tiposValidos[i]);
			}
			if (!ok)
			{
				// The invalid value is discarded before throwing so it is never returned from the
				// cache. Every later call reloads and fails the same way until the configuration
				// is corrected.
				tipoAcesso = null;
				throw new ExcecaoParametroInvalido("COM010");
			}
		}
		return tipoAcesso;
	} // getTipoAcesso

	/**
	 * PESQUISADOR
	 * Procura nome do Arquivo do KeyStore a ser usado em caso de conexões seguras.
	 * 
	 * @return String : path+nome do Arquivo do KeyStore a ser usado em caso de conexões seguras
	 */
	public static String getSSLNomeArqKeyStore() {
		if (sslNomeArqKeyStore == null) {
			try {
				// The empty default means an absent key is not an error. An empty result is stored
				// as null, so callers see null for "not configured". Since null is also the
				// not-loaded marker, an unconfigured entry is looked up again on every call.
				sslNomeArqKeyStore = carregaParametroString(PARAM_SSL_ARQUIVO_KEYSTORE, "", true, "");
				if (sslNomeArqKeyStore.equals("")) {
					sslNomeArqKeyStore = null;
				}
			} catch (Exception e) {}
		}
		return sslNomeArqKeyStore ;
	} // getSSLNomeArqKeyStore

	/**
	 * PESQUISADOR
	 * Procura Chave do KeyStore a ser usado em caso de conexões seguras.
	 * 
	 * @return String : Chave do KeyStore a ser usado em caso de conexões seguras
	 */
	public static String getSSLSenhaKeyStore() {
		if (sslSenhaKeyStore == null) {
			try {
				// Keys starting with "SSL.chave" are masked in the log by carregaParametroString.
				sslSenhaKeyStore = carregaParametroString(PARAM_SSL_CHAVE_KEYSTORE, "", true, "");
				if (sslSenhaKeyStore.equals("")) {
					sslSenhaKeyStore = null;
				}
			} catch (Exception e) {}
		}
		return sslSenhaKeyStore ;
	} // getSSLSenhaKeyStore

	/**
	 * PESQUISADOR
	 * Procura Tipo do KeyStore a ser usado em caso de conexões seguras.
	 * 
	 * @return String : Tipo do KeyStore a ser usado em caso de conexões seguras
	 */
	public static String getSSLTipoKeyStore() {
		if (sslTipoKeyStore == null) {
			try {
				sslTipoKeyStore = carregaParametroString(PARAM_SSL_TIPO_KEYSTORE, "", true, "");
				if (sslTipoKeyStore.equals("")) {
					sslTipoKeyStore = null;
				}
			} catch (Exception e) {}
		}
		return sslTipoKeyStore ;
	} // getSSLTipoKeyStore

	/**
	 * PESQUISADOR
	 * Procura nome do Arquivo do TrustStore a ser usado em caso de conexões seguras.
	 * 
	 * @return String : path+nome do Arquivo do TrustStore a ser usado em caso de conexões seguras
	 */
	public static String getSSLNomeArqTrustStore() {
		if (sslNomeArqTrustStore == null) {
			try {
				sslNomeArqTrustStore = carregaParametroString(PARAM_SSL_ARQUIVO_TRUSTSTORE, "", true, "");
				if (sslNomeArqTrustStore.equals("")) {
					sslNomeArqTrustStore = null;
				}
			} catch (Exception e) {}
		}
		return sslNomeArqTrustStore ;
	} // getSSLNomeArqTrustStore

	/**
	 * PESQUISADOR
	 * Procura Chave do TrustStore a ser usado em caso de conexões seguras.
	 * 
	 * @return String : Chave do TrustStore a ser usado em caso de conexões seguras
	 */
	public static String getSSLSenhaTrustStore() {
		if (sslSenhaTrustStore == null) {
			try {
				sslSenhaTrustStore = carregaParametroString(PARAM_SSL_CHAVE_TRUSTSTORE, "", true, "");
				if (sslSenhaTrustStore.equals("")) {
					sslSenhaTrustStore = null;
				}
			} catch (Exception e) {}
		}
		return sslSenhaTrustStore ;
	} // getSSLSenhaTrustStore

	/**
	 * PESQUISADOR
	 * Procura Tipo do TrustStore a ser usado em caso de conexões seguras.
	 * 
	 * @return String : Tipo do TrustStore a ser usado em caso de conexões seguras
	 */
	public static String getSSLTipoTrustStore() {
		if (sslTipoTrustStore == null) {
			try {
				sslTipoTrustStore = carregaParametroString(PARAM_SSL_TIPO_TRUSTSTORE, "", true, "");
				if (sslTipoTrustStore.equals("")) {
					sslTipoTrustStore = null;
				}
			} catch (Exception e) {}
		}
		return sslTipoTrustStore ;
	} // getSSLTipoTrustStore

	/**
	 * PESQUISADOR
	 * Procura qual deve ser o protocolo para conexões SSL.
	 * 
	 * @return String : protocolo para conexões SSL
	 */
	public static String getSSLProtocolo() {
		if (sslProtocolo == null) {
			try {
				sslProtocolo = carregaParametroString(PARAM_SSL_PROTOCOLO, "", true, "");
				if (sslProtocolo.equals("")) {
					sslProtocolo = null;
				}
			} catch (Exception e) {}
		}
		return sslProtocolo;
	} // getSSLProtocolo

	/**
	 * PESQUISADOR
	 * Retorna o número de tentativas de reenvio.
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso não seja encontrado o
	 *            parâmetro especificado ou seja inválido
	 * @return int : número máximo de tentativas
	 */
	public static int getMaxTentativas() throws ExcecaoParametroInvalido
	{
		// The reload test matches the minimum of 1, so the -1 marker forces a load. The parameter
		// has no default and is mandatory.
		if (maxTentativasReenvio <= 0)
		{
			maxTentativasReenvio = carregaParametroInt("maxTentativasReenvio", new Integer(1), null, null, "COM045");
		}
		return maxTentativasReenvio;
	} // getMaxTentativas

	/**
	 * PESQUISADOR
	 * Retorna o número máximo de mensagens que podem estar no estado de entrada.
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso não seja encontrado o
	 *            parâmetro especificado
	 * @return int : número máximo de mensagens
	 */
	public static int getMaxNumMsgEntrada() throws ExcecaoParametroInvalido
	{
		// 0 is a valid limit here, so only the -1 marker triggers loading.
		if (maxNumMsgEntrada < 0)
		{
			maxNumMsgEntrada = carregaParametroInt("maxNumMsgEntrada", new Integer(0), null, null, "COM047");
		}
		return maxNumMsgEntrada;
	} // getMaxNumMsgEntrada

	/**
	 * PESQUISADOR
	 * Retorna o número máximo de mensagens que podem estar no estado de saída.
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso não seja encontrado o
	 *            parâmetro especificado
	 * @return int : número máximo de mensagens
	 */
	public static int getMaxNumMsgSaida() throws ExcecaoParametroInvalido
	{
		if (maxNumMsgSaida <= 0)
		{
			maxNumMsgSaida = carregaParametroInt("maxNumMsgSaida", new Integer(1), null, null, "COM048");
		}
		return maxNumMsgSaida;
	} // getMaxNumMsgSaida

	/**
	 * PESQUISADOR
	 * Retorna o intervalo (em milisegundos) para reenvio de mensagens.
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso não seja encontrado o
	 *            parâmetro especificado
	 * @return int : intervalo de espera para reenvio dado em milisegundos
	 */
	public static int getEsperaReenvio() throws ExcecaoParametroInvalido
	{
		// The reload test uses the same 1000 ms floor that carregaParametroInt enforces. The
		// parameter is mandatory.
		if (esperaReenvio < 1000)
		{
			esperaReenvio = carregaParametroInt("esperaReenvio", new Integer(1000), null, null, "COM046");
		}
		return esperaReenvio;
	} // getEsperaReenvio

	/**
	 * PESQUISADOR
	 * Retorna o tamanho máximo dos arquivos de log.
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso não seja encontrado ou
	 *            seja inválido o parâmetro especificado
	 * @return long : tamanho do parâmetro especificado
	 */
	public static long getTamMaxLog() throws ExcecaoParametroInvalido
	{
		if (tamMaxLog < 0)
		{
			// The minimum is 64, and the default is 50 * 1024 = 51200 when the key is not defined.
			// A value below 64 throws with an empty message code.
			tamMaxLog = carregaParametroInt("tamMaxLog", new Integer(64), null, new Integer(50 * 1024), "");
		}
		return tamMaxLog;
	} // getTamMaxLog

	/**
	 * PESQUISADOR
	 * Retorna a quantidade máxima de arquivos de log que devem ser mantidos.
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso não seja encontrado ou
	 *            seja inválido o parâmetro pedido
	 * @return int : quantidade de arquivos de log
	 */
	public static int getQtdArqLog() throws ExcecaoParametroInvalido
	{
		if (qtdArqLog < 0)
		{
			// The minimum is 1, and the default is 30 when the key is not defined.
			qtdArqLog = carregaParametroInt("qtdArqLog", new Integer(1), null, new Integer(30), "");
		}
		return qtdArqLog;
	} // getQtdArqLog

	/**
	 * PESQUISADOR
	 * Retorna o timeout para retorno/processamento de uma mensagem assíncrona.
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso não seja encontrado o
	 *            parâmetro especificado
	 * @return int : timeout em milisegundos
	 */
	public static int getTimeoutMsgAssincrona() throws ExcecaoParametroInvalido
	{
		if (timeoutMsgAssincrona < 1000)
		{
			timeoutMsgAssincrona = carregaParametroInt("timeoutMsgAssincrona", new Integer(1000), null, null, "COM050");
		}
		return timeoutMsgAssincrona;
	} // getTimeoutMsgAssincrona

	/**
	 * PESQUISADOR
	 * Retorna o timeout para respostas sobre o processamento de uma mensagem
	 * síncrona.
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso seja inválido o
	 *            parâmetro especificado
	 * @return int : timeout em milisegundos
	 */
	public static int getTimeoutMsgSincrona() throws ExcecaoParametroInvalido
	{
		if (timeoutMsgSincrona < 0)
		{
			// 0 is both the minimum and the default used when the key is not defined.
			timeoutMsgSincrona = carregaParametroInt("timeoutMsgSincrona", new Integer(0), null, new Integer(0), "COM050");
		}
		return timeoutMsgSincrona;
	} // getTimeoutMsgSincrona

	/**
	 * PESQUISADOR
	 * Retorna o identificador do serviço local.
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso não seja encontrado o
	 *            parâmetro especificado
	 * @return String : identificador do serviço
	 */
	public static String getIdentServicoLocal() throws ExcecaoParametroInvalido
	{
		if (identServicoLocal == null)
		{
			// Mandatory and non-blank. Once this is loaded, inicializa no longer accepts a
			// configuration.
			identServicoLocal = carregaParametroString("identServicoLocal", null, false, "COM008");
		}
		return identServicoLocal;
	} // getIdentServicoLocal

	/**
	 * PESQUISADOR
	 * Retorna se serão aceitos referências absolutas a diretórios para o envio de
	 * msgs com arquivos anexos.
	 * 
	 * @return boolean : true se aceitará referências absolutas
	 */
	public static boolean getAceitarRefAbsDirBaseTransfArquivos()
	{
		if (aceitarRefAbsDirBaseTransfArquivos == null)
		{
			boolean ret  = false ;
			String  temp = null ;
			try
			{
				// Only "true" in any case after trimming, such as " TRUE ", enables this. Any
				// other text, a missing key or a load failure gives false. The result is cached as
				// a Boolean, so this runs once.
				temp = carregaParametroString("aceitarRefAbsDirBaseTransfArquivos", "false", true, "COM000");
			}
			catch (Throwable t)
			{}
			if (temp != null)
			{
				ret = temp.trim().toLowerCase().equals("true");
			}
			aceitarRefAbsDirBaseTransfArquivos = new Boolean(ret);
		}
		return aceitarRefAbsDirBaseTransfArquivos.booleanValue();
	} // getAceitarRefAbsDirBaseTransfArquivos

	/**
	 * PESQUISADOR
	 * Retorna o caminho do diretório-base dos arquivos de log
	 * 
	 */ 
	public static String getDirBaseLog()
	{
		if (dirBaseLog != null)
		{
			return dirBaseLog;
		}
		// The default is the current directory, "./" with the Unix separator. A configured blank
		// value is accepted and returned as "".
		String valorDefault = "." + File.separator;

		try
		{
			dirBaseLog = carregaParametroString("dirBaseLog", valorDefault, true, "");
		}
		catch (Exception e)
		{
			dirBaseLog = valorDefault;
		}
		return dirBaseLog;
	} // getDirBaseLog

	/**
	 * PESQUISADOR
	 * Retorna qual será o tipo de saída para o Log
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso o parâmetro
	 *            especificado esteja vazio
	 * @return String : tipo de saída
	 */
	public static String getTipoSaidaLog() throws ExcecaoParametroInvalido
	{
	if (tipoSaidaLog == null)
	{
		// The default "none" applies only when the key is missing. A key that is present but blank
		// throws.
		tipoSaidaLog = carregaParametroString("tipoSaidaLog", "none", false, "");
	}
	return tipoSaidaLog;
	} // getTipoSaidaLog

	/**
	 * PESQUISADOR
	 * Retorna o endereço de host local que deve ser considerado para envio (e
	 * recebimento) de mensagens.
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso não seja encontrado o
	 *            parâmetro especificado
	 * @return String : valor do endereço local (String vazia não é permitida)
	 */
	public static String getEndHostLocal() throws ExcecaoParametroInvalido
	{
		if (endHostLocal == null)
		{
			endHostLocal = carregaParametroString("endHostLocal", null, false, "COM007");
		}
		return endHostLocal;
	} // getEndHostLocal

	/**
	 * PESQUISADOR
	 * Retorna o caminho do diretório base para localização das filas de mensagens.
	 * 
	 * @return String : caminho para o diretório-base
	 */
	public static String getDirBaseFilasMsg()
	{
		if (dirBaseFilasMsg != null)
		{
			return dirBaseFilasMsg;
		}
		String valorDefault = "messaging";

		try
		{
			dirBaseFilasMsg = carregaParametroString("dirBaseFilasMsg", valorDefault, true, "");
		}
		catch (Exception e)
		{
			dirBaseFilasMsg = valorDefault;
		}
		return dirBaseFilasMsg;
	} // getDirBaseFilasMsg

	/**
	 * PESQUISADOR
	 * Retorna a base de localização dos arquivos associados às mensagens.
	 * 
	 * @return String : nome do caminho para objetos transferidos com as mensagens
	 */
	public static String getDirBaseTransfArquivos()
	{
		if (dirBaseTransfArquivos != null)
		{
			return dirBaseTransfArquivos;
		}

		String valorDefault = "filetransfer";

		try
		{
			dirBaseTransfArquivos = carregaParametroString("dirBaseTransfArquivos", valorDefault, true, "");
		}
		catch (Exception e)
		{
			dirBaseTransfArquivos = valorDefault;
		}
		return dirBaseTransfArquivos;
	} // getDirBaseTransfArquivos

	/**
	 * PESQUISADOR
	 * Retorna o formato padrão de envio de mensagens para outros terminais.
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso não seja encontrado ou
	 *            seja inválido o formato para mensagens
	 * @return String : nome do formato padrão definido para envio de mensagens
	 */
	public static String getFormatoPadraoEnvio() throws ExcecaoParametroInvalido
	{
		if (formatoPadraoEnvio == null)
		{
			formatoPadraoEnvio = carregaParametroString("formatoPadraoEnvio", null, false, "COM051");
			if (!isFormatoEnvioValido(formatoPadraoEnvio))
			{
				formatoPadraoEnvio = null;
				throw new ExcecaoParametroInvalido("COM051");
			}
		}
		return formatoPadraoEnvio;
	} // getFormatoPadraoEnvio

	/**
	 * PESQUISADOR
	 * Retorna a tabela contendo os formatos NÃO definidos como padrão para envio de
	 * mensagens para outros terminais. Os params devem ser do tipo
	 * "formatoEnvioMsg_NNN" (i.e., começa de 001 e é sequencial).
	 * 
	 * @exception ExcecaoParametroInvalido : exceção caso seja inválido algum
	 *            formato para mensagens definido
	 * @return Hashtable : tabela com os nomes dos objetos (classes-mensagem) e
	 *         seus correspondentes formatos de envio
	 */
	public static Hashtable getFormatosEnvioMsgNaoPadrao() throws ExcecaoParametroInvalido
	{
        if(formatosEnvioMsgNaoPadrao != null)
			return formatosEnvioMsgNaoPadrao;
	
        Hashtable tmpTab = new Hashtable();

		// Keys are read as formatoEnvioMsg_001, _002 and so on up to _999. The scan stops at the
		// first missing number, so a gap such as 001, 002, 004 loads only the first two entries.
		for (int i = 1; i < 1000; i++)
		{
			// Pads to three digits by prefixing "00" and keeping the last three characters. For
			// example, i = 7 gives "007", i = 42 gives "0042" and keeps "042", and i = 123 gives
			// "00123" and keeps "123".
			String param = "00" + i;
			param = "formatoEnvioMsg_" + param.substring(param.length() - 3);
			String valorParam;

			try
			{
				valorParam = carregaParametro(param).trim();
                LOGGER.info("Formato mensagem = " + valorParam);
			}
			catch (ExcecaoObjetoInexistente e)
			{
				// A missing key ends the list normally. When no bundle can be loaded, this happens
				// on the very first key, and an empty table is cached.
				break;
			}
			String classe, formato ;

			try
			{
				// Each value is "classe:formato". StringTokenizer skips empty tokens and ignores
				// anything after the second, so "A::XML" reads as class "A" with format "XML", and
				// in "A:XML:extra" the "extra" part is dropped. Tokens are not trimmed, so "A :
				// XML" fails validation on the format " XML".
				StringTokenizer st = new StringTokenizer(valorParam, ":");
				classe  = st.nextToken();
				formato = st.nextToken();
			}
			catch (NoSuchElementException e)
			{
				throw new ExcecaoParametroInvalido("COM051");
			}
			if (!isFormatoEnvioValido(formato) || classe.equals(""))
			{
				throw new ExcecaoParametroInvalido("COM051");
			}
			// A class listed twice keeps the format of the later entry.
			tmpTab.put(classe, formato) ;
		}
		// The table is cached only after every entry passed validation. A failure leaves the cache
		// null, so the next call scans again and throws again.
		formatosEnvioMsgNaoPadrao = tmpTab ;
		return formatosEnvioMsgNaoPadrao ;
	} // getFormatosEnvioMsgNaoPadrao

	static int getMaxThreadsFilaSaida() throws ExcecaoParametroInvalido
	{
		if (maxThreadsFilaSaida < 5)
		{
			// The minimum is 5, and the default is 50 when the key is not defined. The reload test
			// uses the same minimum.
			maxThreadsFilaSaida = carregaParametroInt("maxThreadsFilaSaida", new Integer(5), null, new Integer(50), "");
		}
		return maxThreadsFilaSaida;
	} // getMaxThreadsFilaSaida

	static int getMaxThreadsFilaEntrada() throws ExcecaoParametroInvalido
	{
		if (maxThreadsFilaEntrada < 5)
		{
			maxThreadsFilaEntrada = carregaParametroInt("maxThreadsFilaEntrada", new Integer(5), null, new Integer(50), "");
		}
		return maxThreadsFilaEntrada;
	} // getMaxThreadsFilaEntrada

	/*
	 * Substitui o bundle de onde as constantes sao carregadas.
	 */
	protected static void defineConstantes(ResourceBundle bundle)
	{
		// Replacing the bundle affects only values not yet cached, and values from the application
		// configuration still take precedence.
		constantes = bundle;
	} // defineConstantes
}

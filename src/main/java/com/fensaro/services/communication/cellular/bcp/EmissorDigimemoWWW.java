/*
 * Sends an SMS by driving the BCP web form the way a browser would, in three steps tied together
 * by one session. enviaMsg validates the numbers and text, then requests the home page with
 * redirects off to read an ASPSESSIONID cookie. It posts the recipient to verifica_cliente.asp and
 * the message to calcula.asp through postBCP, then reads envia.asp and looks for a success word.
 * Every request carries the same Regiao and session cookie, so the steps only work in this order
 * within one call.
 */
package com.fensaro.services.communication.cellular.bcp;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.AutenticacaoProxy;
import com.fensaro.services.communication.access.tcpip.ConectorTCPIP;
import com.fensaro.services.communication.cellular.EmissorMensagemCelular;
import com.fensaro.services.communication.cellular.ExcecaoErroEnvioMensagemCelular;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emissor de Mensagem Celular que utiliza o Serviço WWW do BCP.
 */
public class EmissorDigimemoWWW extends EmissorMensagemCelular
{
    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(EmissorDigimemoWWW.class);

    /**
     * {@inheritDoc}
     */
    protected void enviaMsg(int codAreaDestino, int foneDestino, String remetente,
                            int codAreaRemetente, int foneRemetente, String assunto, String mensagem)
    throws ExcecaoErroEnvioMensagemCelular, ExcecaoParametroInvalido
    {
        // Valida codigo de area telefone destino.
        if (codAreaDestino < 10 || codAreaDestino > 99)
            throw new ExcecaoParametroInvalido("COM101");

        // There is only a lower bound: 91234567 passes, while 81234567 is rejected with COM102.
        if (foneDestino < 90000000)
            throw new ExcecaoParametroInvalido("COM102");

        // valida código de área e telefone remetente
        if (codAreaRemetente != 0 && (codAreaRemetente < 10 || codAreaRemetente > 99))
            throw new ExcecaoParametroInvalido("COM101");

        // The sender's area code and phone are optional: 0 skips each check. Otherwise the phone
        // must be between 9000000 and 999999999, so 8999999 fails with COM102.
        if (foneRemetente != 0 && (foneRemetente < 9000000 || foneRemetente > 999999999))
            throw new ExcecaoParametroInvalido("COM102");

        // The text is not trimmed, so a message of only spaces passes this check.
        if (mensagem == null || mensagem.equals(""))
            throw new ExcecaoParametroInvalido("COM104");

        URL url = null;
        HttpURLConnection httpCon = null;
        BufferedReader entrada = null;
        String linha = null;
        String dados = null;
        // This fixed region value goes into the Regiao cookie of every request in this method and
        // in postBCP.
        String regiao = "1";

        // passo 0 - obtém id de sessão
        LOGGER.info("------> Obtendo ID da sessao");
        try
        {
            url = new URL("http://www.bcp.com.br");
            HttpURLConnection.setFollowRedirects(false);

            httpCon = (HttpURLConnection) url.openConnection();
        }
        catch (Exception e)
        {
            throw new ExcecaoErroEnvioMensagemCelular("COM108", e);
        }

        if (proxy != null)
            httpCon.setRequestProperty("Proxy-Authorization", proxy.getAutorizacao());
        httpCon.setRequestProperty("User-Agent", "Mozilla/4.0");
        httpCon.setRequestProperty("Cookie", "Regiao=" + regiao);
        // Asking for a header makes the connection send the request. HttpURLConnection returns
        // only the last Set-Cookie value when there are several.
        String cookie = httpCon.getHeaderField("Set-Cookie");
        httpCon.disconnect();

        HttpURLConnection.setFollowRedirects(true);

        // Without a cookie no session id can be found, so the send stops here with COM108.
        if (cookie == null)
            throw new ExcecaoErroEnvioMensagemCelular("COM108");

        StringTokenizer tokenizer = new StringTokenizer(cookie, ";");

        String idSessao = null;

        while (tokenizer.hasMoreElements())
        {
            linha = tokenizer.nextToken();
            // The cookie is split on semicolons, and a token that starts with ASPSESSIONID is kept
            // whole, for example "ASPSESSIONIDQQ=ABC". Tokens are not trimmed, so one with a
            // leading space does not match, and a later match replaces an earlier one.
            if (linha.length() >= 12 && linha.substring(0, 12).equals("ASPSESSIONID"))
                idSessao = linha;
        }

        if (idSessao == null)
            throw new ExcecaoErroEnvioMensagemCelular("COM108");

        // The platform default charset is used for every URLEncoder call below.
        String encoding = System.getProperty("file.encoding");

        // Passo 1 - Verificanco o cliente e checando se ele pode enviar (verifica cliente.asp)
        LOGGER.info("------> Verificando cliente (logon)");
        try
        {
            // For destination 11 91234567 this builds "r=&numeroa=91234567&ddd=11".
            dados = "r=";
            dados += "&numeroa=" + URLEncoder.encode(String.valueOf(foneDestino), encoding);
            dados += "&ddd=" + URLEncoder.encode(String.valueOf(codAreaDestino), encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            // If the charset is rejected, the error is only logged and the partly built dados is
            // still posted.
            LOGGER.info(e.getMessage(), e);
        }

        postBCP("http://www.bcp.com.br/bcpdigimemo/verifica_cliente.asp",
                 "http://www.bcp.com.br/bcpdigimemo/digimemo.asp", idSessao, regiao, dados);


        // Passo 2 - Calculo da mensagem (calcula.asp)
        LOGGER.info("------> Enviando mensagem para (" + codAreaDestino + ") " + foneDestino);

        // Mensagem enviada pelo BCP tem no máximo 130 caracteres.
        int tamMsg = (mensagem.length() > 130 ? 130 : mensagem.length()) ;
        // The text is cut to 130 characters, and lentxt reports the space left. A 100-character
        // message gives lentxt=30, and a 200-character one is cut to 130 with lentxt=0.
        String msg = mensagem.substring(0, tamMsg);

        try
        {
            dados = "r=1";
            dados += "&ddd=" + URLEncoder.encode(String.valueOf(codAreaDestino), encoding);
            dados += "&lentxt=" + URLEncoder.encode("" + (130 - tamMsg), encoding);
            dados += "&texto=" + URLEncoder.encode(msg, encoding);
            dados += "&contato=";
            // The contact is the area code and phone joined with nothing between them, so 11 and
            // 91234567 give "1191234567". The area code is added only when it is positive.
            if (foneRemetente > 0)
            {
                if (codAreaRemetente > 0)
                    dados += URLEncoder.encode(String.valueOf(codAreaRemetente), encoding);
                dados += URLEncoder.encode(String.valueOf(foneRemetente), encoding);
            }
            dados += "&senderb=";
            // A null sender name is sent as "P2K".
            if (remetente != null)
                dados += URLEncoder.encode(remetente, encoding);
            else
                dados += URLEncoder.encode("P2K", encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            LOGGER.error(e.getMessage());
        }

        postBCP("http://www.bcp.com.br/bcpdigimemo/calcula.asp",
                 "http://www.bcp.com.br/bcpdigimemo/digiform.asp", idSessao, regiao, dados);


        // Passo 3 - envia (envia.asp) e verifica o status do envio
        boolean sucesso = false;

        try
        {
            LOGGER.info("------> recebendo status do envio");
            // No body is written, so HttpURLConnection issues a GET. It carries the same cookie so
            // that the server can find the message prepared in step 2.
            url = new URL("http://www.bcp.com.br/bcpdigimemo/envia.asp");
            httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setUseCaches(false);

            if (proxy != null)
                httpCon.setRequestProperty("Proxy-Authorization", proxy.getAutorizacao());
            httpCon.setRequestProperty("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, "
                                                 + "application/vnd.ms-excel, application/msword, */*");
            httpCon.setRequestProperty("Referer", "http://www.bcp.com.br/bcpdigimemo/digiform.asp");
            httpCon.setRequestProperty("User-Agent", "Mozilla/4.0");
            httpCon.setRequestProperty("Proxy-Connection", "Keep-Alive");
            httpCon.setRequestProperty("Pragma", "no-cache");
            httpCon.setRequestProperty("Cookie", "Regiao=" + regiao + "; " + idSessao);

            entrada = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));

            // Matching ignores case, and SUCESSO is checked first, so a line with both words
            // counts as success. If the stream ends with neither word, sucesso stays false.
            while ((linha = entrada.readLine()) != null)
            {
                if (linha.toUpperCase().indexOf("SUCESSO") != -1)
                {
                    sucesso = true;
                    break;
                }
                else if (linha.toUpperCase().indexOf("ERRO") != -1)
                    break;
            }

            httpCon.disconnect();
        }
        catch (Exception e)
        {
            // Any failure to open or read envia.asp is wrapped with its cause. A reply without the
            // success word raises COM110 below without a cause.
            throw new ExcecaoErroEnvioMensagemCelular("COM110", e);
        }

        if (!sucesso)
            throw new ExcecaoErroEnvioMensagemCelular("COM110");
    }

    /**
     * Construtor.
     * @param proxy proxy
     */
    public EmissorDigimemoWWW(AutenticacaoProxy proxy)
    {
        super(proxy);
    }

    /**
     * Executa chamadas por POST ao Bcp.
     * @param urlStr url
     * @param urlReferer referer
     * @param idSessao id da sessão
     * @param regiao id da região
     * @param dados dados
     * @throws ExcecaoErroEnvioMensagemCelular erro
     */
    private void postBCP(String urlStr, String urlReferer, String idSessao, String regiao, String dados) throws ExcecaoErroEnvioMensagemCelular
    {
        ConectorTCPIP con = null;
        try
        {
            URL url = null;
            BufferedReader entrada = null;
            OutputStream saida = null;
            String texto = null;

            url = new URL(urlStr);

            Servico serv = null;
            if (proxy != null)
                serv = proxy.getServico();
            else
            {
                // With no proxy, the host is resolved to an IP address. url.getPort() returns -1
                // when the URL names no port, so these addresses fall back to 80 and become
                // "address:80".
                String endereco = InetAddress.getByName(url.getHost()).getHostAddress();
                int porta = url.getPort();
                if (porta < 1 || porta > 65535)
                    porta = 80;
                serv = new Servico(endereco + ":" + porta);
            }
    
            con = new ConectorTCPIP(serv);
    
            con.abreConexao();
    
            saida = con.getFluxoSaida();
            // The request line uses the absolute URL, which a proxy needs in order to forward the
            // request. Host is fixed no matter what urlStr is.
            texto = "POST " + urlStr + " HTTP/1.1\r\n";
            if (proxy != null)
                texto += "Proxy-Authorization: " + proxy.getAutorizacao() + "\r\n";
            texto += "Accept: image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, "
                           + "application/vnd.ms-excel, application/msword, */*\r\n";
            texto += "Referer: " + urlReferer + "\r\n";
            texto += "User-Agent: Mozilla/4.0\r\n";
            texto += "Proxy-Connection: Keep-Alive\r\n";
            texto += "Host: www.bcp.com.br\r\n";
            texto += "Content-type: application/x-www-form-urlencoded\r\n";
            // dados holds only URL-encoded ASCII, so its character count equals its byte count.
            texto += "Content-length: " + dados.length() + "\r\n";
            texto += "Pragma: no-cache\r\n";
            texto += "Cookie: Regiao=" + regiao + "; " + idSessao + "\r\n";
            texto += "\r\n";
            texto += dados + "\r\n";
    
            saida.write(texto.getBytes());
            saida.flush();
    
            entrada = new BufferedReader(new InputStreamReader(con.getFluxoEntrada()));
    
            // consome dados do servidor até encontrar fim do HTML (isto é </BODY>) ou acabar fluxo
            while (((texto = entrada.readLine()) != null) && texto.toUpperCase().indexOf("</BODY>") < 0);
    
            con.fechaConexao();
        }
        catch (Exception e)
        {
            // Any failure in this method, whether in DNS lookup, connecting, writing or reading,
            // is reported as COM110, and an open connection is closed.
            if (con != null)
                try { con.fechaConexao(); } catch (Exception e2) {}
            throw new ExcecaoErroEnvioMensagemCelular("COM110", e);
        }
    }
}

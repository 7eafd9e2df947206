/*
 * STAND-IN (not the real service): a small replacement for the BCP Digimemo web site, for trying
 * the "BCP_Digimemo_WWW" emitter on this machine. It listens on loopback as the HTTP proxy the
 * emitter is given and answers the site's steps itself:
 *   - any other page (the home page) hands out a session cookie ASPSESSIONID...;
 *   - POST verifica_cliente.asp keeps the session's destination (ddd, numeroa);
 *   - POST calcula.asp keeps the session's text (texto);
 *   - envia.asp answers SUCESSO, and appends "ddd<TAB>numero<TAB>texto" to the output file, only
 *     when that session posted a valid destination and a text; otherwise it answers ERRO.
 *
 * Start (Java 11 or later runs the source directly):
 *     java stubs/SiteDigimemo.java [port, default 3128] [output file, default sms-www.txt]
 */

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SiteDigimemo
{
    private static final Map<String, String[]> sessoes = new HashMap<>(); // id -> {ddd, numero, texto}
    private static final AtomicInteger ultimaSessao = new AtomicInteger();
    private static String arquivo;

    public static void main(String[] args) throws IOException
    {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 3128;
        arquivo = args.length > 1 ? args[1] : "sms-www.txt";
        ServerSocket servidor = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
        System.out.println("SiteDigimemo (stand-in) em 127.0.0.1:" + porta + ", mensagens em " + arquivo);
        while (true)
        {
            Socket s = servidor.accept();
            new Thread(() -> atende(s)).start();
        }
    }

    private static void atende(Socket s)
    {
        try (Socket socket = s)
        {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            String linha = lerLinha(in);
            if (linha == null) return;
            String[] pedido = linha.split(" ");
            String url = pedido.length > 1 ? pedido[1] : "";
            Map<String, String> cabecalhos = new HashMap<>();
            for (String c; (c = lerLinha(in)) != null && !c.isEmpty(); )
            {
                int i = c.indexOf(':');
                if (i > 0) cabecalhos.put(c.substring(0, i).trim().toLowerCase(), c.substring(i + 1).trim());
            }
            int tamanho = Integer.parseInt(cabecalhos.getOrDefault("content-length", "0"));
            byte[] corpo = in.readNBytes(tamanho);
            Map<String, String> form = form(new String(corpo, "ISO-8859-1"));
            String sessao = sessao(cabecalhos.get("cookie"));

            String extra = "";
            String texto = "ok";
            synchronized (sessoes)
            {
                String[] dados = sessao == null ? null : sessoes.get(sessao);
                if (url.endsWith("/verifica_cliente.asp") && dados != null)
                {
                    dados[0] = form.get("ddd");
                    dados[1] = form.get("numeroa");
                }
                else if (url.endsWith("/calcula.asp") && dados != null)
                {
                    dados[2] = form.get("texto");
                }
                else if (url.endsWith("/envia.asp"))
                {
                    boolean valida = dados != null && dados[0] != null && dados[0].matches("[1-9][0-9]")
                            && dados[1] != null && dados[1].matches("[0-9]{8,9}") && dados[2] != null && !dados[2].isEmpty();
                    if (valida)
                    {
                        try (Writer w = new FileWriter(arquivo, true))
                        {
                            w.write(dados[0] + "\t" + dados[1] + "\t" + dados[2] + "\n");
                        }
                        sessoes.remove(sessao);
                    }
                    texto = valida ? "Mensagem enviada com SUCESSO" : "ERRO no envio da mensagem";
                }
                else
                {
                    String id = "ASPSESSIONIDQ" + ultimaSessao.incrementAndGet();
                    sessoes.put(id + "=" + id.hashCode(), new String[3]);
                    extra = "Set-Cookie: " + id + "=" + id.hashCode() + "; path=/\r\n";
                }
            }
            byte[] html = ("<HTML><BODY>" + texto + "</BODY></HTML>\r\n").getBytes("ISO-8859-1");
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\n" + extra + "Content-Type: text/html\r\nContent-Length: " + html.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(html);
            out.flush();
            socket.shutdownOutput();
            while (in.read() >= 0) ; // espera o outro lado fechar
        }
        catch (IOException e)
        {
        }
    }

    /** O cookie de sessao ("ASPSESSIONID...=valor") do cabecalho Cookie, ou null. */
    private static String sessao(String cookie)
    {
        if (cookie == null) return null;
        for (String c : cookie.split(";"))
        {
            if (c.trim().startsWith("ASPSESSIONID")) return c.trim();
        }
        return null;
    }

    private static Map<String, String> form(String corpo) throws IOException
    {
        Map<String, String> campos = new HashMap<>();
        for (String par : corpo.trim().split("&"))
        {
            int i = par.indexOf('=');
            if (i > 0) campos.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), System.getProperty("file.encoding")));
        }
        return campos;
    }

    private static String lerLinha(InputStream in) throws IOException
    {
        ByteArrayOutputStream linha = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; )
        {
            if (b < 0) return linha.size() == 0 ? null : linha.toString("ISO-8859-1");
            if (b != '\r') linha.write(b);
        }
        return linha.toString("ISO-8859-1");
    }
}

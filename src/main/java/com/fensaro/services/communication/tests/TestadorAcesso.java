/*
 * Interactive console test of the access layer: the user picks server or client mode. In server
 * mode the tester registers itself as the incoming-connection handler, and each call to
 * getThreadConexaoEntrada hands out an unstarted ThreadConexaoServidor stamped with the next value
 * of a shared counter. That thread answers the line "NUMERO_SEQ" with its number. In client mode,
 * batches of ThreadConexaoClienteAcesso threads each open a connection, retrying when it is
 * refused, send "NUMERO_SEQ", print the one-line reply and close.
 */
package com.fensaro.services.communication.tests;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoConexaoRecusada;
import com.fensaro.services.communication.access.ExcecaoNenhumaThreadDisponivel;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.access.Servidor;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.Console;
import com.fensaro.services.communication.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TestadorAcesso
             implements TratadorDeConexoesDeEntrada
{
    /**
     * Access type used both for the server built in executaServidor and for every client
     * connector.
     */
    private static String        tipoAcesso  = GerenciadorDeAcesso.ACESSO_TCPIP;

    /**
     * Host address for the local server; executaCliente declares a local variable of the same name
     * and reads the address from the console instead.
     */
    private static final String  endServidor = "localhost";
    private Servidor servidor;
    private int maxConServ;
    /**
     * Next sequence number to stamp on a server thread; starts at 1 and grows by one per thread
     * handed out.
     */
    private int numSeq = 1;

    /**
     * An empty address or service id returns at once. Each batch starts its threads without
     * waiting for them, so requests of one batch can overlap with the next prompt and the next
     * batch.
     */
    private void executaCliente()
    {
    String endServidor, idServico;
    Servico remoto;
    int i, nReqSim;

    endServidor = Console.leString("Endereco servidor: ");
    if (endServidor.length()==0) return;
    idServico = Console.leString("Identificador do servico no servidor: ");
    if (idServico.length()==0) return;

    try
    {
    remoto = new Servico(new Host(endServidor),idServico);
    }
    catch(ExcecaoParametroInvalido epi)
    {
    System.out.println("Erro criando servico remoto...");
    epi.printStackTrace();
    return;
    }

    ThreadConexaoClienteAcesso req;
    System.out.println("Teste de requisicoes simultaneas.");
    do
    {
    nReqSim = Console.leInteiro("\nNumero de requisicoes: ");
    // Any count below 1 ends the batch loop, which is the only way out of it.
    if (nReqSim<1) break;

    for(i=0;i<nReqSim;i++)
    {
       // Requests are numbered from 1, so entering 3 starts REQ1, REQ2 and REQ3, each sending the
       // text the server thread answers.
       req = new ThreadConexaoClienteAcesso(i+1,tipoAcesso,remoto, "NUMERO_SEQ");
       req.start();
     }   
    }
    while(true);
    System.out.println("Fim do teste!");
    return;
    }

    private void executaServidor()
    {
    String    idServico;
    Servico   servicoLocal = null;
    Host      hostLocal;

    idServico = Console.leString("Identificador do servico: ");
    if (idServico.length()==0) return;
    // This limit is handed to getInstanciaServidor together with this tester as the connection
    // handler.
    this.maxConServ = Console.leInteiro("Numero maximo de conexoes: ");

    try
    {
    hostLocal = new Host(TestadorAcesso.endServidor);
    servicoLocal = new Servico(hostLocal,idServico);
    }
    catch(ExcecaoParametroInvalido epi)
    {
    System.out.println("Erro instanciando hostLocal ou servicoLocal!");
    epi.getCause().printStackTrace();
    return;
    }

    try
    {
    servidor = GerenciadorDeAcesso.getInstanciaServidor(
                  TestadorAcesso.tipoAcesso,servicoLocal,this,this.maxConServ
                                                       );
    }
    catch(ExcecaoComunicacao ec)
    {
    System.out.println("Erro instanciando servidor de conexoes!");
    ec.getCause().printStackTrace();
    return;
    }

    // The main thread blocks here until ENTER; the server keeps accepting connections meanwhile,
    // then finalizarServidor stops it.
    Console.leString("\nPara finalizar o servidor, tecle ENTER.\n");
    servidor.finalizarServidor();
    System.out.println("Servidor finalizado...\n");
    }

    public int getNumSeq() {return numSeq;}
    /**
     * Stamps the thread with the current counter and then advances it; for example, the first call
     * gives number 1 and leaves the counter at 2. The thread is returned unstarted.
     */
    public Thread getThreadConexaoEntrada(Conector conexao)
                  throws ExcecaoNenhumaThreadDisponivel
    {
           ThreadConexaoServidor t = new ThreadConexaoServidor(conexao);
           t.setNumSeq(numSeq);
           this.setNumSeq(++numSeq);
           return t;
    }


    //////////////////////////////////////////////////////////////////////

    public static void main(String[] args)
    {
        boolean server = false;
        
        String tipo;
        TestadorAcesso testador = new TestadorAcesso();
        do
        {
            // Upper-casing lets "s" or "c" be typed; an empty answer ends the program and any
            // other first letter asks again.
            tipo = Console.leString("Servidor ou cliente (s/c)? ").toUpperCase();
            if (tipo.length()==0)  return;
        }
        while(tipo.charAt(0)!='S' && tipo.charAt(0)!='C');
        server = tipo.charAt(0)=='S';

        if (server)
           testador.executaServidor();
        else
           testador.executaCliente();
    }

    public synchronized void setNumSeq(int num)
    {
        this.numSeq = num;
    }

    //////////////////////////////////////////////////////////////////////
    ///  Thread Conexao Cliente  /////
    ///////////////////////////////////////////////////////////////////////

    public class ThreadConexaoCliente extends Thread
    {
        private String               tipoAcesso;
        private Conector             conexao;
        private InputStream          entrada;
        private OutputStream         saida;
        private String               mensagem;
        private Servico              remoto;
        private int                  idReq;
        private String               id;

        /**
         * Same exchange as ThreadConexaoClienteAcesso, but no timeout is set and refused attempts
         * are retried after yield() only.
         */
        public ThreadConexaoCliente(int id, String acesso, Servico serv, String msg)
        {
            mensagem     = msg;
            remoto       = serv;
            this.idReq   = id;
            tipoAcesso   = acesso;
        }

        @Override
        public void run()
        {
            try
            {
               id = "REQ"+idReq+": ";
               conexao = GerenciadorDeAcesso.getInstanciaConector(tipoAcesso,remoto);
               
               int tentativas = 0;
               
               do
               {
                   try
                   {
                       conexao.abreConexao();
                       break;
                   }
                   catch (ExcecaoConexaoRecusada e)
                   {
                   // The counter rises only on refused attempts; on the 100th refusal the thread
                   // prints a message and ends without sending anything.
                   if (++tentativas==100)
                      {
                       System.out.println(id+"maximo de tentativas foi alcancado, abortando...");
                       return;
                      }
                    // Yielding instead of sleeping means retries follow each other almost
                    // immediately.
                    try {yield();}catch(Exception ie){};
                   }
               }while(true);

               entrada   = conexao.getFluxoEntrada();
               saida     = conexao.getFluxoSaida();

                  // A single line is written and a single reply line read before the connection is
                  // closed.
                  StreamUtil.writeLine(saida,mensagem);
                  String resp = StreamUtil.readLine(entrada);
                  System.out.println(id+"Recebido '"+resp+"'");

                  conexao.fechaConexao();
            }
            catch(IOException eE)
            {
                 System.out.println(id+"Erro de E/S!");
                 eE.printStackTrace();
            }
            catch(ExcecaoComunicacao e)
            {
                 System.out.println(id+"Erro!");
                 e.getCause().printStackTrace();
            }
        }
    }

    public final class ThreadConexaoClienteAcesso extends Thread
    {
        private String               tipoAcesso;
        private Conector             conexao;
        private InputStream          entrada;
        private OutputStream         saida;
        private String               mensagem;
        private Servico              remoto;
        private int                  idReq;
        private String               id;

        public ThreadConexaoClienteAcesso(int id, String acesso, Servico serv, String msg)
        {
            mensagem     = msg;
            remoto       = serv;
            this.idReq   = id;
            tipoAcesso   = acesso;
        }

        @Override
        public void run()
        {
            try
            {
               id = "REQ"+idReq+": ";
               conexao = GerenciadorDeAcesso.getInstanciaConector(tipoAcesso,remoto);
               
               // The timeout is set on the connector before the first attempt to open it.
               conexao.setTimeout(30000);
               
               int tentativas = 0;
               
               do
               {
                   try
                   {
                       conexao.abreConexao();
                       break;
                   }
                   catch (ExcecaoConexaoRecusada e)
                   {
                   if (++tentativas==100)
                      {
                       System.out.println(id+"maximo de tentativas foi alcancado, abortando...");
                       return;
                      }
                    // The pause is 100 plus a whole number from 0 to 99, so 100 to 199 ms, which
                    // spreads the retries of threads started together.
                    try {sleep(100+(int)(Math.random()*100));}catch(Exception ie){};
                   }
               }while(true);

               entrada   = conexao.getFluxoEntrada();
               saida     = conexao.getFluxoSaida();

                  StreamUtil.writeLine(saida,mensagem);
                  String resp = StreamUtil.readLine(entrada);
                  System.out.println(id+"Recebido '"+resp+"'");

                  conexao.fechaConexao();
            }
            catch(IOException eE)
            {
                 System.out.println(id+"Erro de E/S!");
                 eE.printStackTrace();
            }
            catch(ExcecaoComunicacao e)
            {
                 System.out.println(id+"Erro!");
                 e.getCause().printStackTrace();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    ///  Thread Conexao Servidor /////
    ///////////////////////////////////////////////////////////////////////

    public final class ThreadConexaoServidor extends Thread
    {
        private Conector        conexao;
        private int             numSeq;


    public ThreadConexaoServidor(Conector conexao)
    {
        this.conexao = conexao;
    }

    /**
     * Serves exactly one exchange per connection and then closes it.
     */
    @Override
    public void run()
    {
        try
       {
        InputStream          entrada   = null;
        OutputStream         saida     = null;

        entrada = conexao.getFluxoEntrada();
        saida = conexao.getFluxoSaida();

        String msg = "";
        // Upper-casing and trimming make " numero_seq " match too; any other text closes the
        // connection without a reply.
        msg = StreamUtil.readLine(entrada).toUpperCase().trim();
        if (msg.equals("NUMERO_SEQ"))
           StreamUtil.writeLine(saida,(""+this.numSeq));

          conexao.fechaConexao();
        } catch(ExcecaoConexaoNaoEstabelecida ee) { }
          catch(IOException ioe)
       {
         // After an I/O failure the connection is still closed; a failure to close is dropped.
         try{conexao.fechaConexao();}catch(ExcecaoConexaoNaoEstabelecida  e){}
       }

       return;
       }

       /**
        * Called by getThreadConexaoEntrada before the thread is returned, so the number is set
        * before the thread starts.
        */
       public void setNumSeq(int num)
       {
         this.numSeq = num;
       }
    }
}

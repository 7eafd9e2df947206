/*
 * Interactive console harness for ControladorDeMensagens that runs either as a server, printing
 * queue counters every second, or as a client that sends rounds of test messages and checks the
 * replies. main reads the mode, an optional delayed local service name, named services and fixed
 * connections, and calls inicializarControlador before starting either loop. The inner handler
 * classes answer each request whose text lacks the "Resp" prefix with a message whose text is
 * "Resp" plus the request text, and pass texts with that prefix to respostaRecebida. Sender
 * threads, handler callbacks and the console loop all share the three Vectors of texts and lock
 * each Vector before touching it.
 */
package com.fensaro.services.communication.tests;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.ExcecaoErroEnvioMensagem;
import com.fensaro.services.communication.messaging.ExcecaoErroInstanciacaoControlador;
import com.fensaro.services.communication.messaging.ExcecaoMensagemJaPossuiTratador;
import com.fensaro.services.communication.messaging.ExcecaoTipoMensagemInvalido;
import com.fensaro.services.communication.messaging.ExcecaoTratadorOcupado;
import com.fensaro.services.communication.messaging.Mensagem;
import com.fensaro.services.communication.messaging.TratadorDeErrosDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagensImediatas;
import com.fensaro.services.communication.messaging.TratadorDeMensagensNaoImediatas;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.Console;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//--------------------------------------------------------------------------

final class TestadorMessaging
{
    /**
     * Shared by the outer class and all inner classes for request, reply and error logging.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TestadorMessaging.class);

    /**
     * Simple class name used as the prefix of every log line written here.
     */
    private static         String logSrc      = ClassUtil.obterNomeSimplesClasse(TestadorMessaging.class);
    /**
     * Set only by inicializarControlador; it stays null until then, so main must initialise it
     * before enviarMensagem or the fixed-connection setup run.
     */
    private static ControladorDeMensagens controlador = null;
    /**
     * Set from the first answer in main; respostaRecebida uses it to choose console plus log
     * output (client) or log only (server).
     */
    private static boolean              servidor     = false;
    /**
     * Named services entered in main, keyed by the lowercased name so that executarCliente can
     * look a destination up case-insensitively.
     */
    private static HashMap              cacheSvcNom  = new HashMap();

    /**
     * Separator printed before and after each result report.
     */
    private static final String LINHA = "-------------------------------------------------------------------------------";

    /**
     * Texts of the replies this round expects, each "Resp" plus the request text. The client adds
     * to it from its own thread, so access is synchronized on the Vector itself.
     */
    private Vector respEsperadas = new Vector();
    /**
     * Reply texts in arrival order, appended by respostaRecebida from handler and sender threads;
     * the order is what the sequence check in avaliarResultado compares.
     */
    private Vector respRecebidas = new Vector();
    /**
     * Texts of messages whose send threw or was reported by the error handler; avaliarResultado
     * only reports its size.
     */
    private Vector errosFatais   = new Vector();
    // numero da rodada de teste, parte do texto das mensagens
    private int    rodada        = 0;

    //------------------------------------------------------------------------------------------

    private TestadorMessaging()
    {}

    //------------------------------------------------------------------------------------------

    private void executarCliente() //------------------------------------------------------
    {
        // Pause before the first prompt, so the client's prompt is not printed in the middle of
        // output from other threads.
        try
        {
            Thread.sleep(1000);
        }
        catch (Exception ex)
        {}

        // Obtem o servico destino
        Servico servicoDestino = null;

        // One pass per test round; the destination chosen in the first pass is kept for all later
        // rounds.
        while (true)
        {
            if (servicoDestino == null)
            {
                // An empty answer ends the client, and main then shuts the controller down.
                String destino = Console.leString("Servico destino (servidor que recebera as msgs): ");

                if (destino.trim().equals(""))
                {
                    return;
                }

                try
                {
                    // A colon after the first character means an address that Servico parses
                    // itself; anything else is taken as a service name.
                    if (destino.indexOf(':') > 0)
                    {
                        servicoDestino = new Servico(destino);
                    }
                    else
                    {
                        // Cached entries come from main's named-service prompt; the key is
                        // lowercased just as it was when stored.
                        servicoDestino = (ServicoNomeado) cacheSvcNom.get(destino.toLowerCase());

                        if (servicoDestino == null)
                        {
                            // Names not in the cache still become a ServicoNomeado, built with an
                            // empty Host and empty second argument and the typed name.
                            servicoDestino = new ServicoNomeado(new Host(""), "", destino);
                        }

                        System.out.println("--> Utilizando servico nomeado " + ((ServicoNomeado) servicoDestino).toStrLog());
                    }
                }
                catch (ExcecaoParametroInvalido e)
                {
                    // An invalid destination ends the client; the prompt is not repeated.
                    System.out.println("O destino '" + destino + "' e' invalido!");
                    return;
                }
            }

            try
            {
                // Pause before the prompts of each round so they are not mixed with reply output.
                Thread.sleep(1000);
            }
            catch (Exception ex)
            {}

            // Obtem o numero de mensagens a enviar
            int numtotMsg = Console.leInteiro("Num. mensagens a enviar: ");

            // Zero or a negative count ends the client.
            if (numtotMsg < 1)
            {
                return;
            }

            // Obtem o tipo de mensagem
            char tipoMsg = 'R';
            String tipo  = Console.leString("Sincronas, Assincronas comuns, assincronas Identificadas, assincronas Prioritarias ou aleatoRias (S/A/I/P/R)? ").toUpperCase();

            if (tipo.length() == 0)
            {
                return;
            }

            tipoMsg = tipo.charAt(0);

            // Any other first letter ends the client.
            if ((tipoMsg != 'S') && (tipoMsg != 'A') && (tipoMsg != 'I') && (tipoMsg != 'P') && (tipoMsg != 'R'))
            {
                return;
            }

            // Determina se o envio sera paralelo
            boolean simult = false;

            // Priority sends and single messages are always sent sequentially, so the question is
            // skipped for them.
            if ((numtotMsg > 1) && (tipoMsg != 'P'))
            {
                String sim = Console.leString("Transmissao paralela ou sequencial (P/S) ? ").toUpperCase();

                if (sim.length() == 0)
                {
                    return;
                }

                simult = (sim.charAt(0) == 'P');
            }

            // Obtem o tempo maximo de espera antes de envio (utilizado p/envio
            // paralelo em vez de sequencial)
            int espAleat = 0;

            // Each parallel thread sleeps a random time below espAleat; for 2000 the delay is from
            // 0 to 1999 ms.
            if (simult)
            {
                String esp = Console.leString("Tempo de espera aleatoria antes de enviar mensagens (ms) : ");

                if (esp.length() == 0)
                {
                    return;
                }

                try
                {
                    espAleat = Integer.parseInt(esp);
                }
                catch (Exception e)
                {
                    return;
                }
            }

            // Determina se respostas assincronas sao enviadas por thread
            boolean threadResp = false;

            // Only types that can produce asynchronous replies ask this; the flag travels inside
            // the message, and the server's non-immediate handler reads it to decide whether to
            // reply from a new thread.
            if ((tipoMsg != 'S') && (tipoMsg != 'P'))
            {
                String tr = Console.leString("Utilizar threads para envio das respostas assincronas (S/N) ? ").toUpperCase();

                if (tr.length() == 0)
                {
                    return;
                }

                threadResp = (tr.charAt(0) == 'S');
            }

            // Obtem o tempo de vida da mensagem
            long tempoDeVida = 0;

            // A lifetime is only used by priority sends, so only P and R ask for it.
            if ((tipoMsg == 'P') || (tipoMsg == 'R'))
            {
                // Starting at 0 forces at least one prompt; numbers outside 1 to 1440 are asked
                // again, while text that is not a number ends the client.
                while ((tempoDeVida < 1) || (tempoDeVida > 1440))
                {
                    String tv = Console.leString("Tempo de vida em minutos (1 a 1440): ").toUpperCase();

                    try
                    {
                        tempoDeVida = Long.parseLong(tv);
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }

                // 30 minutes, for example, becomes 1,800,000 ms.
                tempoDeVida = (tempoDeVida * 60000);    // Converte p/milisegundos
            }

            // E inicia o envio...
            Console.leString("Tecle [ENTER] para executar o teste...");
            System.out.println("Enviando mensagens...");
            // Each round starts with empty lists, so a report covers only the replies and errors
            // of the current round.
            respEsperadas.clear();
            respRecebidas.clear();
            errosFatais.clear();
            // The round number goes into each message text, as the comment below explains.
            rodada++;

            // i starts at 1 because it is the visible index in the message text.
            for (int i = 1; i <= numtotMsg; i++)
            {
                MensagemTest msg;
                boolean      sinc;
                boolean      respSinc;
                boolean      comPrioridade;
                boolean      identificada = false;

                // The default branch is the S case; every other letter is handled before it.
                switch (tipoMsg)
                {
                    // Plain asynchronous request; the reply is also asked to come back
                    // asynchronously.
                    case 'A':
                        sinc          = false;
                        respSinc      = false;
                        comPrioridade = false;

                        break;

                    // Same flags as A, but the message is built as MensagemTestIdent.
                    case 'I':
                        sinc          = false;
                        respSinc      = false;
                        comPrioridade = false;
                        identificada  = true;

                        break;

                    // Priority asynchronous request; comPrioridade also selects
                    // enviaMensagemPrioritaria in enviarMensagem.
                    case 'P':
                        sinc          = false;
                        respSinc      = false;
                        comPrioridade = true;

                        break;

                    // Each flag is drawn independently with 50% chance, except that priority is
                    // only drawn for asynchronous sends, because enviarMensagem ignores priority
                    // when sending synchronously.
                    case 'R':
                        sinc          = (Math.random() >= 0.5);
                        respSinc      = (Math.random() >= 0.5);

                        if (sinc)
                        {
                            comPrioridade = false;
                        }
                        else
                        {
                            comPrioridade = (Math.random() >= 0.5);
                        }

                        // For R the message class is also chosen at random.
                        identificada = (Math.random() >= 0.5);

                        break;

                    default:
                        sinc          = true;
                        respSinc      = true;
                        comPrioridade = false;

                        break;
                }

                // Both classes receive the reply mode, priority and threading flags that the
                // server's non-immediate handler reads back.
                if (identificada)
                {
                    msg = new MensagemTestIdent(respSinc, comPrioridade, threadResp);
                }
                else
                {
                    msg = new MensagemTest(respSinc, comPrioridade, threadResp);
                }

                // Text is SOLIC_S or SOLIC_A, then the local service, the round and the 1-based
                // index i. The index keeps texts distinct within one round, so replies can be
                // matched one to one, and the round keeps late replies of an earlier one apart.
                msg.setTextoMsg("SOLIC_" + (sinc
                                            ? "S"
                                            : "A") + "#" + controlador.getServicoLocal().toString() + "#" + rodada + "." + i);

                // In parallel mode the reply is expected as soon as the thread starts; if that
                // thread's send later fails, the text is in both respEsperadas and errosFatais.
                if (simult)
                {
                    // A draw of 0.25 with espAleat 2000 gives a wait of 500 ms.
                    int                  espera = (int) (Math.random() * espAleat);
                    ThreadEnviaMensagemTest tc  = new ThreadEnviaMensagemTest(servicoDestino, msg, this,
                                                                              sinc, comPrioridade, espera, tempoDeVida);

                    tc.start();

                    synchronized (respEsperadas)
                    {
                        // The reply text is the request text with the "Resp" prefix that the
                        // handlers add.
                        respEsperadas.add("Resp" + msg.getTextoMsg());
                    }
                }
                else
                {
                    // In sequential mode a reply is expected only if enviarMensagem returned
                    // without throwing; a failure is recorded as a fatal error instead.
                    try
                    {
                        // Synchronous sends block here until the reply arrives, and that reply is
                        // recorded before its expected text is added.
                        enviarMensagem(servicoDestino, msg, sinc, comPrioridade, tempoDeVida);

                        synchronized (respEsperadas)
                        {
                            respEsperadas.add("Resp" + msg.getTextoMsg());
                        }
                    }
                    catch (Exception e)
                    {
                        // The exception is logged and the loop moves on to the next message.
                        LOGGER.error(logSrc + "::executaCliente() -> " + "erro enviando '" + msg.getTextoMsg()
                                       + "'", e);

                        // Sender threads can add to the same list at the same time, so it is
                        // locked.
                        synchronized (errosFatais)
                        {
                            errosFatais.add(msg.getTextoMsg());
                        }
                    }
                }
            }

            // Asynchronous replies may still be arriving, which is why the report can be requested
            // repeatedly below.
            System.out.println("Mensagens enviadas!");

            String cont = null;

            // Each empty Enter prints a fresh report, so replies can be watched as they arrive;
            // any typed text ends this loop and starts the next round.
            while (true)
            {
                System.out.println("\nTecle apenas [ENTER] p/verificar o resultado atual do teste ou");
                cont = Console.leString("digite algo e tecle [ENTER] p/realizar outro teste\n").toUpperCase();
                System.out.println("");

                if (!cont.trim().equals(""))
                {
                    break;
                }
                else
                {
                    avaliarResultado();
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------

    private void executarServidor() //-----------------------------------------------------
    {
        // Blank line so the status line below starts on its own line.
        System.out.println("");

        // Loops forever: the method never returns, so when running as a server main never reaches
        // finalizar or System.exit.
        while (true)
        {
            // The four counters are read through static methods of ControladorDeMensagens, not
            // through the instance.
            long ent   = ControladorDeMensagens.getTotalMensagensFilaEntrada();
            long sai   = ControladorDeMensagens.getTotalMensagensFilaSaida();
            long pEnt  = ControladorDeMensagens.getTotalMensagensPrioritariasFilaEntrada();
            long pSai  = ControladorDeMensagens.getTotalMensagensPrioritariasFilaSaida();
            String str = "Fila (E): " + ent + "   Fila (S): " + sai + "   Priorit. (E): " + pEnt + "   Priorit. (S): "
                         + pSai;

            // The carriage return and trailing spaces make each print overwrite the previous
            // status line.
            System.out.print(str + "                 \r");

            try
            {
                Thread.sleep(1000);
            }
            catch (Exception ex)
            {}
        }
    }

    //------------------------------------------------------------------------------------------

    private boolean inicializarControlador()
    {
        // Set by either exception from the controller factory; the method returns its negation.
        boolean erro = false;

        // Registra os tratadores de mensagens
        //------------------------------------
        TratadorDeMensagensImediatasTest tratMsg = new TratadorDeMensagensImediatasTest(this);

        try
        {
            // Each handler is told which message classes it accepts; any failure here returns
            // false before the controller is created.
            tratMsg.incluiTipoDeMensagem(MensagemTest.class);
            tratMsg.incluiTipoDeMensagem(MensagemTestIdent.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return false;
        }

        // Handler for messages sent with enviaMensagem or enviaMensagemPrioritaria; it may send
        // its reply back itself.
        TratadorDeMensagensNaoImediatasTest tratMsgA = new TratadorDeMensagensNaoImediatasTest(this);

        try
        {
            tratMsgA.incluiTipoDeMensagem(MensagemTest.class);
            tratMsgA.incluiTipoDeMensagem(MensagemTestIdent.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return false;
        }

        // Its constructor already adds MensagemTest; both classes are added here as well.
        TratadorDeErrosDeMensagensTest tratErro = new TratadorDeErrosDeMensagensTest(this);

        try
        {
            tratErro.incluiTipoDeMensagem(MensagemTest.class);
            tratErro.incluiTipoDeMensagem(MensagemTestIdent.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return false;
        }

        // cria instancia do controlador e registra tratadores
        //----------------------------------------------------
        TratadorDeMensagens[]           arrayTratMsg  = { tratMsg, tratMsgA };
        // The factory receives both message handlers and the error handler together.
        TratadorDeErrosDeMensagensTest[] arrayTratErro = { tratErro };

        try
        {
            // Stores the instance in the static field that enviarMensagem, main and the
            // fixed-connection setup use.
            controlador = ControladorDeMensagens.getInstanciaControladorDeMensagens(arrayTratMsg, arrayTratErro);
        }
        catch (ExcecaoMensagemJaPossuiTratador e)
        {
            System.out.println("inicializaControlador() -> ExcecaoMensagemJaPossuiTratador");
            e.printStackTrace();
            erro = true;
        }
        catch (ExcecaoErroInstanciacaoControlador e)
        {
            System.out.println("inicializaControlador() -> ExcecaoErroInstanciacaoControlador");
            e.printStackTrace();
            erro = true;
        }

        // True only if no exception was caught.
        return(!erro);
    }

    //------------------------------------------------------------------------------------------

    public static void main2(String[] args)
    {
        try
        {
            // Alternate entry point, not called from main, that sends one message and prints its
            // reply.
            MensagemTest msg = new MensagemTest();

            msg.setTextoMsg("MSG TESTE");

            // Uses the static immediate send with an explicit host, the port string "4001" and the
            // transport name "SSL/TCP", without creating a controller instance.
            Mensagem resp = ControladorDeMensagens.enviaMensagemImediata(msg, new Servico(new Host("localhost"),
                                                                                           "4001"), "SSL/TCP");

            // Any exception, including a failed send, is printed as a stack trace.
            System.out.println("Resposta: '" + resp.toString() + "'");
        }
        catch (Exception e)
        { e.printStackTrace(); }
    }

    //------------------------------------------------------------------------------------------

    public static void main(String[] args)
    {
        // The one instance owns the reply lists and is handed to every handler and sender thread.
        TestadorMessaging testador = new TestadorMessaging();

        // Verifica se sera' executado como cliente ou servidor
        //-----------------------------------------------------
        String entrada = Console.leString("Servidor ou Cliente (S/C)? ").trim().toUpperCase();

        // An empty answer exits before anything is set up.
        if (entrada.length() == 0)
        {
            return;
        }

        // Only an answer starting with S selects server mode; any other letter runs the client.
        servidor = (entrada.charAt(0) == 'S');

        // Define o nome do servico local
        //-------------------------------
        entrada = Console.leString("Nome do servico local (opcional): ").trim();

        // An empty name leaves the local service name untouched.
        if (entrada.length() != 0)
        {
            // The thread waits this long before setting the name, so the name can be defined while
            // the controller is already running.
            int tempo = Console.leInteiro("Tempo espera definicao nome (ms): ");

            if (tempo < 0)
            {
                // Negative delays are treated as zero.
                tempo = 0;
            }

            // Inner thread class, so it is created through the testador instance.
            ThreadDefineNomeSvcLocal t = testador.new ThreadDefineNomeSvcLocal(tempo, entrada);

            t.start();

            // With a delay of 500 ms or more main does not wait, and the name is set later in the
            // background.
            if (tempo < 500)
            {    // espera ao menos 0,5 seg. p/definicao nome do servico
                try
                {
                    Thread.sleep(500);
                }
                catch (Exception e)
                {}
            }
        }

        // Solicita os servicos nomeados
        //------------------------------
        boolean cadSvcNom = false;

        // Only an answer starting with S enables the loop; empty or other answers skip it.
        entrada = Console.leString("Cadastrar servicos nomeados (S/N)? ").trim().toUpperCase();

        if (entrada.length() != 0)
        {
            cadSvcNom = (entrada.charAt(0) == 'S');
        }

        // Repeats until an empty service string is entered.
        while (cadSvcNom)
        {
            String strSvc = Console.leString("Servico: ").trim();

            if (strSvc.equals(""))
            {
                cadSvcNom = false;

                continue;
            }

            // The name is asked again until something other than blanks is typed.
            do
            {
                entrada = Console.leString("Nome do servico: ").trim();
            }
            while (entrada.length() == 0);

            ServicoNomeado svcNom = null;

            try
            {
                // An invalid service prints a message and goes back to the service prompt without
                // caching or registering anything.
                svcNom = new ServicoNomeado(strSvc, entrada);
                // The key is lowercased to match the lookup in executarCliente.
                cacheSvcNom.put(entrada.toLowerCase(), svcNom);
            }
            catch (ExcecaoParametroInvalido e)
            {
                System.out.println("O servico especificado e' invalido!");

                continue;
            }

            // Registration goes through a static method, so it takes place before the controller
            // instance exists.
            ControladorDeMensagens.incluirServicosNomeadosIdentificados(new ServicoNomeado[] { svcNom });
        }

        // Inicializa o controlador
        //-------------------------
        if (!testador.inicializarControlador())
        {
            // Without a controller nothing below can work, so the program exits with status 1.
            System.out.println("Erro instanciando o controlador!!!");
            System.exit(1);
        }

        // Verifica se serao usadas conexoes fixas
        //----------------------------------------
        boolean usarConFixas = false;

        // The fixed connections need the controller instance, which is why this comes after
        // initialisation.
        entrada = Console.leString("Habilitar o uso de conexoes fixas locais (S/N)? ").trim().toUpperCase();

        if (entrada.length() != 0)
        {
            usarConFixas = (entrada.charAt(0) == 'S');

            if (usarConFixas)
            {
                // Enabled once, before any remote service is added below.
                controlador.habilitarConexoesFixasLocais();
            }
        }

        // Repeats until an empty service string is entered; invalid entries are reported and asked
        // again.
        while (usarConFixas)
        {
            String strSvc = Console.leString("Usar conexao fixa local para (servico remoto): ").trim();

            if (strSvc.equals(""))
            {
                usarConFixas = false;

                continue;
            }

            Servico servico = null;

            try
            {
                servico = new Servico(strSvc);
            }
            catch (ExcecaoParametroInvalido e)
            {
                System.out.println("O servico especificado e' invalido!");

                continue;
            }

            try
            {
                // Failures to add a fixed connection are ignored silently.
                controlador.incluirServicosConexoesFixas(new Servico[] { servico });
            }
            catch (Exception e)
            {}
        }

        // Executa o teste
        //----------------
        if (servidor)
        {
            // Never returns; see executarServidor.
            testador.executarServidor();
        }
        else
        {
            // Returns when the user ends the client with an empty or invalid answer.
            testador.executarCliente();
        }

        // Finaliza
        //---------
        controlador.finalizar();

        // Exit status 0 after the client finishes.
        System.exit(0);
    }

    //------------------------------------------------------------------------------------------

    final class ThreadEnviaMensagemTest extends Thread
    {
        /**
         * Message to send; its text is what gets recorded if the send fails.
         */
        private MensagemTest    mensagem;
        /**
         * Instance whose enviarMensagem performs the send.
         */
        private TestadorMessaging testador;
        private boolean         sincrona;
        private boolean         comPrioridade;
        /**
         * Delay in ms before sending; 0 or less sends at once.
         */
        private int             espera = 0;
        private Servico         servicoDestino;
        /**
         * Lifetime in ms, used only by priority sends.
         */
        private long            tempoDeVida;

        public ThreadEnviaMensagemTest(Servico destino, MensagemTest mensagem, TestadorMessaging testador,
                                       boolean sincrona, boolean comPrioridade, int espera, long tempoDeVida)
        {
            this.servicoDestino = destino;
            this.mensagem       = mensagem;
            this.testador       = testador;
            this.sincrona       = sincrona;
            this.espera         = espera;
            this.comPrioridade  = comPrioridade;
            this.tempoDeVida    = tempoDeVida;
        }

        /**
         * Sleeps, then sends, recording any failure the same way the sequential path in
         * executarCliente does.
         */
        public void run()
        {
            if (espera > 0)
            {
                try
                {
                    // An interrupted sleep just sends early.
                    Thread.sleep(espera);
                }
                catch (InterruptedException e)
                {}
            }

            try
            {
                // A synchronous send blocks this thread until its reply has been recorded.
                testador.enviarMensagem(servicoDestino, mensagem, sincrona, comPrioridade, tempoDeVida);
            }
            catch (Exception e)
            {
                LOGGER.error(logSrc + "$ThreadEnviaMensagemTest::run() -> " + "erro enviando '"
                               + mensagem.getTextoMsg() + "'", e);

                // Several sender threads may fail at once, so the list is locked.
                synchronized (errosFatais)
                {
                    errosFatais.add(mensagem.getTextoMsg());
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------

    final class ThreadDefineNomeSvcLocal extends Thread
    {
        /**
         * Delay in ms before the name is set.
         */
        private long   tempoEspera;
        private String nomeLocal;

        public ThreadDefineNomeSvcLocal(long tempoEspera, String nomeLocal)
        {
            this.tempoEspera = tempoEspera;
            this.nomeLocal   = nomeLocal;
        }

        /**
         * Runs apart from main, so the name can change while prompts or the controller are already
         * active.
         */
        public void run()
        {
            if (tempoEspera > 0)
            {
                try
                {
                    Thread.sleep(tempoEspera);
                }
                catch (InterruptedException e)
                {}
            }

            // Static setter, so the name is set without the controller instance.
            ControladorDeMensagens.setNomeServicoLocal(nomeLocal);
            System.out.println("\n----> nome do servico local foi definido");
        }
    }

    //------------------------------------------------------------------------------------------

    final class TratadorDeErrosDeMensagensTest extends TratadorDeErrosDeMensagens
    {
        /**
         * Kept for parity with the other handlers; the methods below use the enclosing instance's
         * list directly.
         */
        TestadorMessaging testador;

        public TratadorDeErrosDeMensagensTest(TestadorMessaging testador)
        {
            try
            {
                // A rejected type is ignored; inicializarControlador adds the types again and
                // reports failures there.
                incluiTipoDeMensagem(MensagemTest.class);
            }
            catch (ExcecaoTipoMensagemInvalido e)
            {}

            this.testador = testador;
        }

        /**
         * Casts to MensagemTest, which also covers MensagemTestIdent messages since they are built
         * as MensagemTest too.
         */
        public boolean trataErroMensagem(Mensagem msg, Servico destino, String erro)
        {
            MensagemTest m = (MensagemTest) msg;

            // The failed text is added under lock, since sender threads write to the same list.
            synchronized (errosFatais)
            {
                errosFatais.add(m.getTextoMsg());
            }

            LOGGER.error(logSrc + "::TratadorDeErros -> " + "erro enviando '" + m.getTextoMsg() + "'");

            // Returns true after recording; both overloads behave alike.
            return true;
        }

        /**
         * Overload that also receives the message date; the date, destination and error text are
         * not used.
         */
        public boolean trataErroMensagem(Mensagem msg, Date dataMsg, Servico destino, String erro)
        {
            MensagemTest m = (MensagemTest) msg;

            synchronized (errosFatais)
            {
                errosFatais.add(m.getTextoMsg());
            }

            LOGGER.error(logSrc + "::TratadorDeErros -> " + "erro enviando '" + m.getTextoMsg() + "'");

            return true;
        }
    }

    //------------------------------------------------------------------------------------------

    final class TratadorDeMensagensImediatasTest extends TratadorDeMensagensImediatas
    {
        /**
         * Instance whose respostaRecebida records incoming replies.
         */
        TestadorMessaging testador;

        public TratadorDeMensagensImediatasTest(TestadorMessaging testador)
        {
            this.testador = testador;
        }

        /**
         * Gets each message sent with enviaMensagemImediata; the returned message is the reply to
         * the sender.
         */
        public Mensagem trataMensagem(Mensagem msg, Servico origem)
        {

            // Obtem a mensagem
            //-----------------
            MensagemTest m = (MensagemTest) msg;

            // Verifica se e' resposta ou solicitacao
            //---------------------------------------
            if (m.getTextoMsg().startsWith("Resp"))
            {
                // A "Resp" text is an immediate reply from the server; returning the same message
                // gives the sender its own reply back, and the server's enviarMensagem then
                // records it on its side too.
                testador.respostaRecebida(m);

                return msg;
            }

            LOGGER.info(logSrc + "::TratadorMsgImediata -> " + "Tratando '" + m.getTextoMsg() + "'");

            // Envia a resposta
            //-----------------
            MensagemTest resp = new MensagemTest();

            // For example "SOLIC_S#svc#3.7" yields "RespSOLIC_S#svc#3.7", the exact text the
            // client added to respEsperadas.
            resp.setTextoMsg("Resp" + m.getTextoMsg());

            // The reply is always a plain MensagemTest, even for a MensagemTestIdent request.
            return resp;
        }
    }

    //------------------------------------------------------------------------------------------

    final class TratadorDeMensagensNaoImediatasTest extends TratadorDeMensagensNaoImediatas
    {
        /**
         * Instance used to record replies and to send answers back.
         */
        TestadorMessaging testador;

        public TratadorDeMensagensNaoImediatasTest(TestadorMessaging testador)
        {
            this.testador = testador;
        }

        /**
         * Gets messages sent asynchronously; nothing is returned, so any reply must be sent back
         * to origem separately.
         */
        public void trataMensagem(Mensagem msg, Servico origem) throws ExcecaoTratadorOcupado
        {

            // Obtem a mensagem
            //-----------------
            MensagemTest m = (MensagemTest) msg;

            // Verifica se e' resposta ou solicitacao
            //---------------------------------------
            if (m.getTextoMsg().startsWith("Resp"))
            {
                // Asynchronous replies from the server end here on the client.
                testador.respostaRecebida(m);

                return;
            }

            // From here on the message is a request, so a reply is built and sent back.
            LOGGER.info(logSrc + "::TratadorMsgNaoImediata -> " + "Tratando '" + m.getTextoMsg() + "'");

            // Prepara a resposta
            //-------------------
            MensagemTest novaMsg = new MensagemTest();

            // Same "Resp" prefix rule as the immediate handler, so the client can match the reply.
            novaMsg.setTextoMsg("Resp" + m.getTextoMsg());

            // Envia a resposta
            //-----------------
            if (!m.getThreadResp())
            {
                // Without threadResp the reply is sent from the handler's own thread, using the
                // reply mode and priority the client put in the request and a lifetime of 60000
                // ms, i.e. one minute.
                try
                {
                    testador.enviarMensagem(origem, novaMsg, m.getRespSinc(), m.getRespPrioritaria(), 60000);
                }
                catch (Exception e)
                {
                    // On failure the reply text, not the request text, is added to the server's
                    // errosFatais.
                    LOGGER.error(logSrc + "$ThreadEnviaMensagemTest::run() -> " + "erro enviando '"
                                   + m.getTextoMsg() + "'", e);

                    synchronized (errosFatais)
                    {
                        errosFatais.add(novaMsg.getTextoMsg());
                    }
                }
            }
            else
            {
                // With threadResp the reply goes out from a new thread after a random delay of 0
                // to 9999 ms, so replies can arrive out of order.
                int                  espera = (int) (Math.random() * 10000);
                // Same flags and one-minute lifetime as the direct path; failures are recorded by
                // the thread's run.
                ThreadEnviaMensagemTest tc     = new ThreadEnviaMensagemTest(origem, novaMsg, testador,
                                                                             m.getRespSinc(), m.getRespPrioritaria(), espera, 60000);

                tc.start();
            }
        }
    }

    //------------------------------------------------------------------------------------------

    private void enviarMensagem(Servico servicoDestino, MensagemTest mensagem, boolean sincrona, boolean prioritaria,
                                long tempoDeVida)
            throws ExcecaoParametroInvalido, ExcecaoErroEnvioMensagem
    {
        // Kept only for the log lines.
        String textoMsg = mensagem.getTextoMsg();

        // A synchronous send returns the reply directly, so it is recorded here instead of by a
        // handler.
        if (sincrona)
        {
            LOGGER.info(logSrc + " -> enviando sincronamente '" + textoMsg + "'");

            // Blocks until the reply comes back; the cast assumes the reply is a MensagemTest,
            // which the handlers in this class always return.
            MensagemTest msgRet = (MensagemTest) controlador.enviaMensagemImediata(mensagem, servicoDestino);

            // Records the reply in respRecebidas before this method returns.
            respostaRecebida(msgRet);

            LOGGER.info(logSrc + " -> resposta de '" + textoMsg + "' = '" + msgRet.getTextoMsg() + "'");
        }
        else
        {
            // Asynchronous sends only hand the message to the controller, and any reply arrives
            // later through TratadorDeMensagensNaoImediatasTest.
            if (!prioritaria)
            {
                LOGGER.info(logSrc + " -> enviando assincronamente '" + textoMsg + "'");
                controlador.enviaMensagem(mensagem, servicoDestino);
                LOGGER.info(logSrc + " -> '" + textoMsg + "' foi entregue p/ o controlador");
            }
            else
            {
                LOGGER.info(logSrc + " -> enviando assincronamente com " + "prioridade '" + textoMsg + "'");
                // Only this path uses tempoDeVida; the other two ignore it.
                controlador.enviaMensagemPrioritaria(mensagem, servicoDestino, tempoDeVida);
                LOGGER.info(logSrc + " -> '" + textoMsg + "' foi entregue p/ o controlador");
            }
        }
    }

    //------------------------------------------------------------------------------------------

    private void respostaRecebida(MensagemTest mensagem)
    {
        // Called from handler threads, sender threads and the client thread alike.
        String textoMsg = mensagem.getTextoMsg();

        // The size read for the ordinal belongs to the same locked step as the add, so concurrent
        // callers get different numbers.
        synchronized (respRecebidas)
        {
            respRecebidas.add(textoMsg);

            // The client prints each reply on the console too; the server only logs, because its
            // status line is redrawn every second.
            if (!servidor)
            {
                // The third reply, for example, prints as "3a resposta recebida = ...".
                registrarInfo("" + respRecebidas.size() + "a resposta recebida = " + textoMsg);
            }
            else
            {
                LOGGER.info(logSrc + " -> " + respRecebidas.size() + "a resposta recebida = " + textoMsg);
            }
        }
    }

    //------------------------------------------------------------------------------------------

    private void avaliarResultado()
    {
        // Both lists are locked so that senders and handlers cannot append while the report
        // compares them.
        synchronized (respRecebidas)
        {
            synchronized (respEsperadas)
            {
                registrarInfo(LINHA);

                int numRec = respRecebidas.size();
                int numEsp = respEsperadas.size();
                // errosFatais is only counted here.
                int numErr = errosFatais.size();

                registrarInfo("Respostas esperadas = " + numEsp);
                registrarInfo("Respostas recebidas = " + numRec);
                if (numErr > 0)
                	registrarInfo("Erros fatais de envio = " + numErr);

                // Verifica a quantidade de respostas
                //-----------------------------------
                int falta = numEsp - numRec;

                if (falta > 0)
                {
                    registrarInfo("" + falta + " resposta(s) a menos do que a " + "quantidade esperada");
                }
                else if (falta < 0)
                {
                    registrarInfo("" + (-falta) + " resposta(s) a mais do que a " + "quantidade esperada");
                }
                else
                {
                    registrarInfo("A quantidade de respostas recebidas e' igual a quantidade esperada");
                }

                // Verifica se todas as respostas esperadas foram recebidas
                //---------------------------------------------------------
                Hashtable rec = new Hashtable();

                for (int i = 0; i < numRec; i++)
                {
                    rec.put(respRecebidas.get(i), "");
                }

                int naoRec = 0;

                // Counts expected texts with no matching received text, whatever their order.
                for (int i = 0; i < numEsp; i++)
                {
                    if (rec.get(respEsperadas.get(i)) == null)
                    {
                        registrarInfo("Resposta ainda nao recebida: '" + respEsperadas.get(i) + "'");
                        naoRec++;
                    }
                }

                if (naoRec == 0)
                {
                    registrarInfo("Recebidas todas as respostas esperadas");
                }
                else
                {
                    registrarInfo("Ainda esperando por " + naoRec + " resposta(s)");
                }

                // Verifica a sequencia de recebimento das mensagens
                //--------------------------------------------------
                if ((falta == 0) && (naoRec == 0))
                {
                    boolean emSeq = true;
                    int     i     = 0;

                    // i is declared outside the loop but only the emSeq flag is read afterwards.
                    for ( ; (i < numEsp) && emSeq; i++)
                    {
                        emSeq = respEsperadas.get(i).equals(respRecebidas.get(i));
                    }

                    if (emSeq)
                    {
                        registrarInfo("As respostas foram recebidas na mesma " + "sequencia em que as mensagens "
                                      + "foram enviadas");
                    }
                    else
                    {
                        registrarInfo("As respostas foram recebidas numa " + "sequencia diferente da mensagens que "
                                      + "enviadas");
                    }
                }

                // Verifica as respostas inesperadas recebidas
                //--------------------------------------------
                if ((falta != 0) || (naoRec != 0))
                {
                    for (int i = 0; i < numEsp; i++)
                    {
                        rec.remove(respEsperadas.get(i));
                    }

                    Enumeration e = rec.keys();

                    while (e.hasMoreElements())
                    {
                        registrarInfo("Resposta inesperada recebida: '" + e.nextElement() + "'");
                    }
                }

                // Verifica respostas multiplas
                //-----------------------------
                Hashtable mult = new Hashtable();

                // Like the unexpected-reply check, this runs only when counts or contents differ.
                if ((falta != 0) || (naoRec != 0))
                {
                    for (int i = 0; i < numRec; i++)
                    {
                        String rsp   = (String) respRecebidas.get(i);
                        int    ctRsp = 0;

                        for (int j = 0; j < numRec; j++)
                        {
                            if (rsp.equals((String) respRecebidas.get(j)))
                            {
                                ctRsp++;
                            }
                        }

                        if (ctRsp > 1)
                        {
                            // The Integer holds how many times that text was received, e.g. 2 for
                            // a reply delivered twice.
                            mult.put(rsp, new Integer(ctRsp));
                        }
                    }

                    Enumeration e = mult.keys();

                    while (e.hasMoreElements())
                    {
                        String rsp = (String) e.nextElement();

                        registrarInfo("Resposta '" + rsp + "' recebida " + mult.get(rsp) + " vezes!");
                    }
                }

                // Closing separator of the report.
                registrarInfo(LINHA);
            }
        }
    }

    /**
     * Writes the same line to the console and to the log.
     */
    private void registrarInfo(String msg)
    {
        System.out.println(msg);
        LOGGER.info(msg);
    }
}

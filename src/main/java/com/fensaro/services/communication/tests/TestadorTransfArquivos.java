/*
 * Runs an interactive console test of the file-transfer messaging layer, either as a server or as
 * a client. main asks whether to run as server or client, then sets the local service name and any
 * named services on ControladorDeMensagens, obtains the shared controller and optionally registers
 * fixed local connections. In client mode, executarCliente creates a ClienteTransfArquivos from
 * that controller and interpretarComandos maps each typed command to one client call. The class
 * passes itself as the MonitorTransfArquivos for uploads and downloads, so its two callbacks print
 * transfer progress and errors. Both modes end with main finalizing the controller and exiting.
 */
package com.fensaro.services.communication.tests;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.ExcecaoErroInstanciacaoControlador;
import com.fensaro.services.communication.messaging.filetransfer.ClienteTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.MonitorTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.ftp.InfoArq;
import com.fensaro.services.communication.util.Console;
import com.fensaro.services.communication.util.StringUtil;

/**
 * Serves as both the program entry point and the transfer monitor; the instance keeps no state of
 * its own, since the controller and mode live in static fields.
 */
final class TestadorTransfArquivos implements MonitorTransfArquivos
{
  /**
   * Frames the output of LIST and NLIST when they return at least one entry.
   */
  private static final String LINHA_SEP = "------------------------";

  /**
   * Set by inicializarControlador and read by executarCliente and main; it stays null until that
   * call succeeds.
   */
  private static ControladorDeMensagens controlador = null;
  /**
   * True only when the first answer in main starts with S.
   */
  private static boolean servidor = false;

  /**
   * If the client cannot be created, the method prints the error detail and returns without
   * finalizing anything, and main then closes the controller as usual.
   */
  private void executarCliente()
  {
    System.out.println("\nInstanciando cliente...");

    ClienteTransfArquivos clienteTA = null;

    try
    {
      clienteTA = controlador.criarClienteTransfArquivos();
    }
    catch (ExcecaoTransfArquivos e)
    {
      System.out.println(e.getDetalhe());
      System.out.println(e);
      return;
    }

    System.out.println("Cliente instanciado com sucesso.");

    interpretarComandos(clienteTA);

    System.out.println("\nFinalizando cliente...");

    clienteTA.finalizar();

    System.out.println("Finalizado!");
  }

  /**
   * Reads lines until QUIT, dispatching on the first word; every failure of a client call is
   * caught and printed, so one bad command never ends the session.
   */
  private void interpretarComandos(ClienteTransfArquivos clienteTA)
  {
    String linhaCmd;
    String[] args;
    String cmd;
    String dir;
    // Shared message for any command given the wrong number of arguments.
    String msgErrParam = "Parametros incorretos!";

    do
    {
      System.out.println("\nDigite comando (help para ajuda):");

      // Blank lines are read again without reprinting the prompt, so only a non-empty line reaches
      // the argument split.
      do
      {
        linhaCmd = Console.leString().trim();
      }
      while (linhaCmd.equals(""));

      args = StringUtil.separarArgumentos(linhaCmd);
      // Only the command word is upper-cased, so "get" and "GET" both match while file and
      // directory arguments keep their case.
      cmd = args[0].toUpperCase();

      if (cmd.equals("CD"))
      {
        if ((args.length < 1) || (args.length > 2))
        {
          System.out.println(msgErrParam);
        }
        else
        {
          // A bare "CD" passes a null directory to cd.
          dir = (args.length > 1) ? args[1] : null;

          try
          {
            clienteTA.cd(dir);
            System.out.println("OK");
          }
          catch (ExcecaoTransfArquivos e)
          {
            System.out.println(e.getDetalhe());
          }
        }
      }
      else if (cmd.equals("CLOSE"))
      {
        if (args.length != 1)
          System.out.println(msgErrParam);
        else
        {
          // Closes only the connection; the loop continues, so OPEN can connect again in the same
          // session.
          clienteTA.disconnect();
          System.out.println("OK");
        }
      }
      else if (cmd.equals("DELETE"))
      {
        if (args.length != 2)
          System.out.println(msgErrParam);
        else
        {
          try
          {
            clienteTA.delete(args[1]);
            System.out.println("OK");
          }
          catch (ExcecaoTransfArquivos e)
          {
            System.out.println(e.getDetalhe());
          }
        }
      }
      else if (cmd.equals("GET"))
      {
        if ((args.length < 2) || (args.length > 3))
        {
          System.out.println(msgErrParam);
        }
        else
        {
          // For "GET a.txt /tmp" there are three arguments and dir is "/tmp"; for "GET a.txt" dir
          // is null. Passing this routes progress to statusTransfArquivo.
          dir = (args.length > 2) ? args[2] : null;

          try
          {
            clienteTA.download(args[1], dir, this);
            System.out.println("OK");
          }
          catch (ExcecaoTransfArquivos e)
          {
            System.out.println(e.getDetalhe());
          }
        }
      }
      else if (cmd.equals("HELP"))
      {
        if (args.length != 1)
          System.out.println(msgErrParam);
        else
        {
          System.out.println("\nComandos validos:");
          System.out.println("  CD [diretorio] -> Alterar o diretorio de trabalho remoto");
          System.out.println("  CLOSE -> Fecha conexao com um servico remoto");
          System.out.println("  DELETE arquivo -> Excluir arquivo remoto");
          System.out.println("  GET arquivo [diretorio] -> Receber arquivo");
          System.out.println("  HELP -> exibe informacoes de ajuda");
          System.out.println("  LIST [diretorio] -> Listar arquivos no diretorio remoto");
          System.out.println("  MKDIR diretorio -> criar diretorio remoto");
          System.out.println("  NLIST [diretorio] -> listar nomes de arquivos no diretorio remoto");
          System.out.println("  OPEN servico -> Abre conexao com um servico remoto");
          System.out.println("  PUT arquivo [diretorio] -> Enviar arquivo");
          System.out.println("  PWD -> Exibir diretorio de trabalho remoto");
          System.out.println("  QUIT -> Terminar a sessao e sair");
          System.out.println("  RENAME antigo novo -> Renomear arquivo remoto");
          System.out.println("  RMDIR diretorio -> Remover diretorio remoto");
        }
      }
      else if (cmd.equals("NLIST"))
      {
        if ((args.length < 1) || (args.length > 2))
        {
          System.out.println(msgErrParam);
        }
        else
        {
          dir = (args.length > 1) ? args[1] : null;

          try
          {
            // NLIST prints plain names, while LIST below prints each InfoArq through its toString.
            String[] arqs = clienteTA.listNames(dir);

            if (arqs.length > 0)
            {
              System.out.println(LINHA_SEP);

              for (int i = 0; i < arqs.length; i++)
                System.out.println(arqs[i]);

              System.out.println(LINHA_SEP);
            }
            else
              System.out.println("Nenhum arquivo encontrado!");
          }
          catch (ExcecaoTransfArquivos e)
          {
            System.out.println(e.getDetalhe());
          }
        }
      }
      else if (cmd.equals("LIST"))
      {
        if ((args.length < 1) || (args.length > 2))
        {
          System.out.println(msgErrParam);
        }
        else
        {
          dir = (args.length > 1) ? args[1] : null;

          try
          {
            InfoArq[] arqs = clienteTA.list(dir);

            if (arqs.length > 0)
            {
              System.out.println(LINHA_SEP);

              for (int i = 0; i < arqs.length; i++)
                System.out.println(arqs[i].toString());

              System.out.println(LINHA_SEP);
            }
            else
              System.out.println("Nenhum arquivo encontrado!");
          }
          catch (ExcecaoTransfArquivos e)
          {
            System.out.println(e.getDetalhe());
          }
        }
      }
      else if (cmd.equals("MKDIR"))
      {
        if (args.length != 2)
          System.out.println(msgErrParam);
        else
        {
          try
          {
            clienteTA.mkdir(args[1]);
            System.out.println("OK");
          }
          catch (ExcecaoTransfArquivos e)
          {
            System.out.println(e.getDetalhe());
          }
        }
      }
      else if (cmd.equals("OPEN"))
      {
        if (args.length != 2)
          System.out.println(msgErrParam);
        else
        {
          Servico svcRemoto = null;

          try
          {
            // The typed text is parsed by the Servico constructor; text it rejects is reported as
            // an invalid service.
            svcRemoto = new Servico(args[1]);
          }
          catch (ExcecaoParametroInvalido e)
          {
            System.out.println("Servico invalido!");
            // In a do-while, continue jumps to the loop condition; cmd is still "OPEN", so the
            // loop simply prompts again.
            continue;
          }

          try
          {
            clienteTA.connect(svcRemoto);
            System.out.println("OK");
          }
          catch (ExcecaoTransfArquivos e)
          {
            System.out.println(e.getDetalhe());
          }
        }
      }
      else if (cmd.equals("PUT"))
      {
        if ((args.length < 2) || (args.length > 3))
        {
          System.out.println(msgErrParam);
        }
        else
        {
          dir = (args.length > 2) ? args[2] : null;

          try
          {
            // Same argument shape as GET: the second argument is the local file and the optional
            // third is the directory.
            clienteTA.upload(args[1], dir, this);
            System.out.println("OK");
          }
          catch (ExcecaoTransfArquivos e)
          {
            System.out.println(e.getDetalhe());
          }
        }
      }
      else if (cmd.equals("PWD"))
      {
        if (args.length != 1)
          System.out.println(msgErrParam);
        else
        {
          try
          {
            // Errors here come from getWorkingDir, so the label is printed only when the call
            // succeeds.
            System.out.println("Diretorio corrente no servidor: " +
                               clienteTA.getWorkingDir());
          }
          catch (ExcecaoTransfArquivos e)
          {
            System.out.println(e.getDetalhe());
          }
        }
      }
      else if (cmd.equals("QUIT"))
      {
        if (args.length != 1)
        {
          System.out.println(msgErrParam);
          // Clearing cmd keeps the loop running, since it stops only when cmd equals "QUIT"; the
          // command is refused and the session stays as it is.
          cmd = "";
          }
        else
        {
          // After disconnecting, cmd is still "QUIT", so the loop condition ends the session.
          clienteTA.disconnect();
          System.out.println("OK");
        }
      }
      else if (cmd.equals("RENAME"))
      {
        if (args.length != 3)
          System.out.println(msgErrParam);
        else
        {
          try
          {
            clienteTA.rename(args[1], args[2]);
            System.out.println("OK");
          }
          catch (ExcecaoTransfArquivos e)
          {
            System.out.println(e.getDetalhe());
          }
        }
      }
      else if (cmd.equals("RMDIR"))
      {
        if (args.length != 2)
          System.out.println(msgErrParam);
        else
        {
          try
          {
            clienteTA.rmdir(args[1]);
            System.out.println("OK");
          }
          catch (ExcecaoTransfArquivos e)
          {
            System.out.println(e.getDetalhe());
          }
        }
      }
      else
        System.out.println("Comando invalido!");
    }
    while (!cmd.equals("QUIT"));

    if (clienteTA != null)
      clienteTA.disconnect();
  }

  /**
   * Does no work of its own; it blocks on one console read, and main finalizes the controller once
   * that read returns.
   */
  private void executarServidor()
  {
    Console.leString("\nPara finalizar o servidor, tecle CTRL-C.\n");
    System.out.println("Servidor finalizado...\n");
  }

  /**
   * Returns true when the singleton was obtained; on failure it prints the stack trace and returns
   * false, and main then exits with status 1.
   */
  private boolean inicializarControlador()
  {
    boolean erro = false;

    try
    {
      controlador = ControladorDeMensagens.getInstanciaControladorDeMensagens();
    }
    catch (ExcecaoErroInstanciacaoControlador e)
    {
      System.out.println("inicializaControlador() -> ExcecaoErroInstanciacaoControlador");
      e.printStackTrace();

      erro = true;
    }

    return (!erro);
  }

  public static void main(String[] args)
  {
    TestadorTransfArquivos testador = new TestadorTransfArquivos();

    // An empty answer ends the program before any setup is done.
    String entrada = Console.leString("Servidor ou Cliente (S/C)? ")
                         .trim()
                         .toUpperCase();

    if (entrada.length() == 0)
      return;

    // Any answer starting with S selects server mode; "C" and every other non-empty answer select
    // client mode.
    servidor = (entrada.charAt(0) == 'S');

    entrada = Console.leString("Nome do servico local (opcional): ").trim();

    // Se o nome do servi‡o local foi especificado
    if (entrada.length() != 0)
      ControladorDeMensagens.setNomeServicoLocal(entrada);

    // Se h· servi‡os nomeados a serem cadastrados
    boolean cadSvcNom = false;

    entrada = Console.leString("Cadastrar servicos nomeados (S/N)? ")
                         .trim()
                         .toUpperCase();

    // A blank answer leaves cadSvcNom false, so the registration loop below is skipped.
    if (entrada.length() != 0)
      cadSvcNom = (entrada.charAt(0) == 'S');

    // Keeps asking for services until a blank one is entered.
    while (cadSvcNom)
    {
      // Obter o servi‡o a ser cadastrado
      String strSvc = Console.leString("Servico: ").trim();

      if (strSvc.equals(""))
        cadSvcNom = false;
      else
      {
        // Obter o nome associado a este servi‡o
        do
        {
          // A name is mandatory, so blank names are asked for again.
          entrada = Console.leString("Nome do servico: ").trim();
        }
        while (entrada.length() == 0);

        ServicoNomeado svcNom = null;

        try
        {
          svcNom = new ServicoNomeado(strSvc, entrada);
        }
        catch (ExcecaoParametroInvalido e)
        {
          System.out.println("O servico especificado e' invalido!");
          // cadSvcNom is still true, so continue returns to the loop and asks for another service.
          continue;
        }

        // Each service is registered as soon as it is entered, wrapped in a one-element array.
        ControladorDeMensagens.incluirServicosNomeadosIdentificados(new ServicoNomeado[] { svcNom });
      }
    }

    // This runs only after the local name and the named services have been set through static
    // calls, and it must come before the fixed-connection steps below, which call methods on
    // controlador.
    if (!testador.inicializarControlador())
    {
      System.out.println("Erro instanciando o controlador!!!");
      System.exit(1);
    }

    // Se foi especificado para usar as conex§es fixas locais
    boolean usarConFixas = false;

    entrada = Console.leString("Habilitar o uso de conexoes fixas locais (S/N)? ")
                .trim()
                .toUpperCase();

    if (entrada.length() != 0)
    {
      // Fixed connections are enabled once, before any services are added; a blank or non-S answer
      // skips the list below.
      usarConFixas = (entrada.charAt(0) == 'S');

      if (usarConFixas)
        controlador.habilitarConexoesFixasLocais();
    }

    // Construir a lista de conexÔes fixas locais
    while (usarConFixas)
    {
      String strSvc = Console.leString("Usar conexao fixa local para (servico remoto): ")
                          .trim();

      if (strSvc.equals(""))
        usarConFixas = false;
      else
      {
        Servico servico = null;

        try
        {
          // An invalid service is reported, and continue asks again because usarConFixas is still
          // true.
          servico = new Servico(strSvc);
        }
        catch (ExcecaoParametroInvalido e)
        {
          System.out.println("O servico especificado e' invalido!");
          continue;
        }

        try
        {
          // Any exception from registration is discarded, and the loop goes on to the next
          // service.
          controlador.incluirServicosConexoesFixas(new Servico[]{ servico });
        }
        catch (Exception e) {}
      }
    }

    // Both modes fall through to the same shutdown: finalize the controller and exit with status
    // 0.
    if (servidor)
      testador.executarServidor();
    else
      testador.executarCliente();

    controlador.finalizar();
    System.exit(0);
  }

  /**
   * Progress callback. For tamTotal 2000 and qtdBytes 500, it computes 500*100/2000 = 25.
   */
  public void statusTransfArquivo(long idSessao,
                                  String fileName,
                                  long tamTotal,
                                  long qtdBytes)
  {
    // Arquivo vazio: considera a transferencia completa
    int percent = (tamTotal > 0) ? (int)((qtdBytes * 100) / tamTotal) : 100;

    // The trailing carriage return makes the next update overwrite this line, so progress shows as
    // one changing line.
    System.out.print("Monitor transferencia -> " + percent + "%\r");

    // The line break at 100% keeps the final value visible and starts later output on a fresh
    // line.
    if (percent == 100)
      System.out.println();
  }

  /**
   * The leading carriage return writes the error over the progress line in place.
   */
  public void erroOcorridoTransfArquivo(long idSessao, String fileName)
  {
    System.out.println("\rMonitor transferencia -> ERRO!\n");
  }
}

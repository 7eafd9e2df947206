package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoTransfArquivos;
import com.fensaro.services.communication.util.ClassUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Super-classe dos provedores de serviços de transferência de arquivos.<p>
*
* Concretização da máquina de estados de um provedor de serviços na transferência
* de arquivos.
*/
public abstract class ProvedorTransfArquivos extends Thread
                                          implements ConstantesTransfArquivos
{
  private static final Logger LOGGER =
                                   LoggerFactory.getLogger(ProvedorTransfArquivos.class);

  private static String logSrc =
                    ClassUtil.obterNomeSimplesClasse(ProvedorTransfArquivos.class);

  /**
  * Flag de provedor em estado de finalização.
  */
  protected volatile boolean finalizado = false;

  /**
   * Command streams, created in definirSessaoComandos() over the command connection and closed in
   * invalidarSessaoCmd().
   */
  protected java.io.BufferedWriter saidaCmd;
  protected java.io.BufferedReader entradaCmd;

  /**
  * Sessão de comandos, podendo ser nula, cliente ou servidor.
  * @see #definirSessaoComandos(SessaoTransfArquivos)
  */
  protected SessaoTransfArquivos sessaoCmd;

  /**
  * Flag de aceitação de referências absolutas ao sistema de arquivos - caminho
  * que contenha o diretório base.Em provedores de servidor, tal flag deve ser
  * ativado apenas por usuários autorizados. Em provedores de cliente, pode ser
  * ativado sem riscos de segurança para o sistema de arquivos local.
  */
  protected boolean aceitarRefAbsDirBase = false;

  /**
   * Separate monitors let the command and data sessions be assigned and awaited independently.
   * run() waits on the first and obterSessaoDad() on the second.
   */
  private Object lockSessaoCmd = new Object(); // lock de alocacao da sessao de comando.
  private Object lockSessaoDad = new Object(); // lock de alocacao da sessao de dados.
  
  private SessaoTransfArquivos sessaoDad;      // sessao de dados.

  /**
  * Caminho absoluto do diretorio base do servico local de arquivos.
  */
  protected String dirRaiz;

  /**
  * Flag de diferenciacao de minusculas e maiusculas (case-sensitive) no sistema
  * operacional do host para formacao de nomes de arquivos.
  * Falso para Windows, verdadeiro para os demais sistemas.
  */
  protected boolean caseSensitiveOS = true;

  /**
  * Diretorio atual do provedor, relativo ao diretorio base.
  */
  protected String dirAtualRelat = "";

  /**
  * Inicializa um provedor de transferência de arquivos, validando o diretório
  * base e identificando o sistema operacional como case-sensitive ou não.<p>
  *
  * O diretório base de sessão deve ser referenciado a partir do diretório atual
  * da aplicação (JVM). Se existir, será utilizado. Não existindo, será criado,
  * conforme a capacidade do sistema de arquivos local. Pode referenciar logica-
  * mente um diretório, não apenas fisicamente, por ter todos os seus caminhos
  * calculados a partir do canônico desta referência
  *
  * @param dirBase     Caminho do subdiretorio raiz ou base dos arquivos
  *                    (diretorio 'de trabalho') a ser disponibilizado  para
  *                    este usuário na sessão.
  * @param aceitarRefAbsDirBase Refs. absolutas ao caminho do diretorio base
  *                    são aceitas?
  * @throws ExcecaoTransfArquivos Erro de inicialização de sessão.
  */
  public ProvedorTransfArquivos(String dirBase, boolean aceitarRefAbsDirBase)
                                                throws ExcecaoTransfArquivos
  {
       // Cabecalho comum de mensagens.
       String logMsg = ProvedorTransfArquivos.logSrc + "::ProvedorTransfArquivos() -> ";

       // A null base directory means the JVM's current directory.
       if (dirBase==null)
          dirBase = "."; // default: diretorio atual da aplicacao.

       File fDir = null;

       // If anything here fails, dirRaiz stays null. The check after the try then throws before
       // fDir is touched, because the || test stops at dirRaiz==null.
       try
       {
          // The canonical form resolves "." and "..", so every path derived later starts from one
          // fixed absolute root.
          fDir = (new File(dirBase)).getCanonicalFile();
          // An existing regular file is rejected by leaving dirRaiz null. A missing path passes
          // here and is created by mkdirs() below.
          if (!fDir.isFile())
             dirRaiz = fDir.getCanonicalPath();
       }
       catch(Exception e)
       {
          // o caminho pode estar incorreto: dirRaiz permanece nulo.
       }

       // nao eh um arquivo e ja existe ou foi recentemente criado?

       if (
            dirRaiz==null ||
            !(fDir.exists() || fDir.mkdirs())
          )
          throw new ExcecaoTransfArquivos("Erro! Diretorio base invalido");

       LOGGER.info(logMsg + "diretorio base = '"+dirRaiz+"'");

       this.aceitarRefAbsDirBase = aceitarRefAbsDirBase;

       LOGGER.info(logMsg + "aceitar ref. abs. dir. base = " + aceitarRefAbsDirBase);

       // "Windows" is matched in os.name regardless of case. A missing property gives "" and so
       // counts as case-sensitive.
       caseSensitiveOS = System.getProperty("os.name","").toUpperCase(java.util.Locale.ENGLISH).indexOf("WINDOWS")<0;
  }

  /**
  * Atribui uma sessão de comandos ao provedor de transferência de arquivos. Não
  * pode ser uma sessão de dados. Somente chamado quando o provedor estiver dis-
  * ponível. Não pode ser chamadado mais de uma vez para o mesmo provedor.
  *
  * No provedor Cliente, esta é a conexão ao servidor de transferência de arqui-
  * vos. No provedor Servidor, é a sessão de transferência de arquivos desta
  * thread para o cliente (a mesma conexão é disponibilizada, sem re-alocação).
  * A sessão de dados, que por sua vez é acionada por meio desta, deverá ser atri-
  * buída ao provedor por meio do método definirSessaoDados().<p>
  *
  * @param sessaoCmd  Sessão de comandos a ser utilizada (não pode ser nula)
  * @see #definirSessaoDados(SessaoTransfArquivos sessaoDados)
  */
  public synchronized boolean definirSessaoComandos(SessaoTransfArquivos sessaoCmd)
  {
      // Cabecalho comum de mensagens.
      String logMsg = ProvedorTransfArquivos.logSrc + "::definirSessaoComandos() -> ";
      
      // A finalized provider never accepts a new command session.
      if (finalizado)
      {
         LOGGER.error(logMsg + "Erro! Provedor finalizado!");
         return false; // provedor ja finalizado!
      }   

      // Type 1 is the command connection type and type 2, checked in definirSessaoDados(), is
      // data. getConexao() is called only after the null check.
      if ( sessaoCmd == null ||
           sessaoCmd.getConexao().getTipo()
            != 1 // tipo de conexao de comandos
         )
      {
         LOGGER.error(logMsg + "Erro! Sessao nula ou nao eh de comandos!");
         return false; // sessao nao eh de comandos!
      }
      
      synchronized(lockSessaoCmd)
      {
         // Only the first assignment takes effect; later calls return false even with a valid
         // session.
         if (this.sessaoCmd != null)
         {
            LOGGER.error(logMsg +     "Erro! Ja ha' uma sessao definida para "+
                                   "este provedor!");
            return false; // ja ha uma sessao definida para este objeto!
         }

         Conector conexao = sessaoCmd.getConexao().getConector();

         // Atualiza os fluxos de entrada e saida de comandos do provedor.

         try
         {
            // No charset is given, so both streams use the platform default. A failure here
            // returns before sessaoCmd is set, so the call can be repeated.
            java.io.OutputStreamWriter osw =
               new java.io.OutputStreamWriter(conexao.getFluxoSaida());

            saidaCmd = new java.io.BufferedWriter(osw);

            java.io.InputStreamReader isr =
               new java.io.InputStreamReader(conexao.getFluxoEntrada());

            entradaCmd = new java.io.BufferedReader(isr);
         }
         catch(ExcecaoConexaoNaoEstabelecida e)
         {
            LOGGER.error(logMsg + "Erro! Conexao nao estabelecida!",e);
            return false;
         }

         // This is set only after both streams exist, so a thread woken in run() finds usable
         // streams.
         this.sessaoCmd = sessaoCmd; 

         // notifica qualquer thread esperando pela sessao de comandos.

         lockSessaoCmd.notifyAll();

         LOGGER.info(logMsg +     "Sessao cmd "+sessaoCmd.getIdSessaoLocal()+
                                " atribuida ao provedor "+this);

         return true;
      }
  }

  /**
  * Atribui uma sessão de dados ao provedor de transferência de arquivos. Não
  * pode ser uma sessão de comandos nem nula. Não pode ser chamadado mais de uma
  * vez para o mesmo provedor.
  *
  * @param sessaoDad Sessão de dados a ser atribuída.
  */
  public boolean definirSessaoDados(SessaoTransfArquivos sessaoDad)
  {
      // Cabecalho comum de mensagens.
      String logMsg = ProvedorTransfArquivos.logSrc + "::definirSessaoDados() -> ";
      
      // The finalized check, the duplicate check and the assignment all run under lockSessaoDad,
      // the same monitor obterSessaoDad() waits on.
      synchronized(lockSessaoDad)
      {
         if (finalizado)
         {
            LOGGER.error(logMsg + "Erro! Provedor finalizado!");
            return false; // provedor ja finalizado!
         }   

         if (this.sessaoDad != null)
         {
            LOGGER.error(logMsg +     "Erro! Ja ha' uma sessao definida para "+
                                   "este provedor!");
            return false; // ja ha uma sessao definida para este objeto!
         }

         this.sessaoDad = null;
         // Type 2 is the data connection type.
         if ( sessaoDad == null ||
              sessaoDad.getConexao().getTipo()
               != 2 // tipo de conexao de dados
            )
         {
            LOGGER.error(logMsg + "Erro! Sessao nula ou nao eh de dados!");
            return false; // sessao nao eh de dados!
         }

         this.sessaoDad = sessaoDad;

         // notifica qualquer thread esperando pela sessao de dados.

         lockSessaoDad.notifyAll();

         // The message reads the command session's id when there is one.
         SessaoTransfArquivos cmd = sessaoCmd;
         LOGGER.info(logMsg +     "Sessao dad "+sessaoDad.getIdSessaoLocal()+
                                " atribuida ao provedor "+this+
                                " na sessao cmd "+(cmd == null ? "-" : ""+cmd.getIdSessaoLocal()));

         return true;
      }
  }

  /**
  * Finaliza a thread de provimento de serviçoes, liberando quaisquer recursos
  * alocados por ela.
  */
  public void finalizar()
  {
      // Cabecalho comum de mensagens.
      String logMsg = ProvedorTransfArquivos.logSrc + "::finalizar() -> ";

      // Repeated calls return at once. The flag is set first, under the monitor that
      // definirSessaoComandos() holds, so only one caller releases the sessions and a command
      // session is either assigned before (and released here) or refused.
      synchronized (this)
      {
         if (finalizado)
            return;
         finalizado = true;
      }

      LOGGER.info(logMsg + "Finalizando provedor '"+this+"'...");

      // The command session is ended with 0 and the data session with 5000, in that order.
      invalidarSessaoCmd();
      invalidarSessaoDad();
  }

  /**
  * Invalida a sessão de comandos do provedor.
  */
  protected void invalidarSessaoCmd()
  {
      // fecha os fluxos de entrada e saida de comandos.
      try {saidaCmd.close();}
      catch(Exception e) {}; //throws IOException
      // The catch-all above also absorbs the failure when no stream was ever created, so this runs
      // even if no command session was assigned.
      saidaCmd = null;

      try {entradaCmd.close();}
      catch(Exception e) {}; //throws IOException
      entradaCmd = null;

      // fecha a sessao de comandos.
      if (sessaoCmd != null)
         GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos(sessaoCmd,0);
      sessaoCmd = null;
  }

  /**
  * Invalida a sessão de dados do provedor.
  */
  protected void invalidarSessaoDad()
  {
      synchronized(lockSessaoDad)
      {
         // fecha a sessao de dados.
         if (sessaoDad != null)
            GerenciadorSessoesTransfArquivos.finalizarSessaoTransfArquivos(sessaoDad,5000);
         sessaoDad = null;
      }
  }

  /**
  * Obtem a sessão de dados associada a este provedor de transferência de arqui-
  * vos, aguardando até 5 segundos se ainda não tiver sido definida.
  */
  protected SessaoTransfArquivos obterSessaoDad()
  {
      synchronized(lockSessaoDad)
      {
         // This waits once, for up to 5000 ms. It returns null if no data session arrived by then
         // or the wait ended early, since interrupts are swallowed.
         if (sessaoDad == null)
         {
            try {lockSessaoDad.wait(5000);} // aguarda pela sessao de dados.
            catch (Exception e) {};
         }
         return sessaoDad;
      }
  }

  /**
  * Processa os comandos recebidos pela sessão de comandos.
  */
  protected abstract void implProcessarComandos() throws ExcecaoTransfArquivos;

  /**
  * Está executando enquanto houverem comandos de serviço.<p>
  */
  @Override
  public void run()
  {
         // Cabecalho comum de mensagens.
         String logMsg = ProvedorTransfArquivos.logSrc + "::run() -> ";

         // Acesso serializado com definirSessaoComandos().

         synchronized (lockSessaoCmd)
         {
            // The wait uses 5-second slices so finalization is noticed even without a notifyAll.
            // It exits when a session arrives or the provider is finalized.
            if (sessaoCmd == null)
            {
               LOGGER.info(logMsg + "Aguardando sessao de comandos...");

               do
               {
                  try {lockSessaoCmd.wait(5000);} // aguarda pela sessao de comandos.
                  catch (Exception e) {};
               } while ( sessaoCmd == null && !finalizado );

               if (!finalizado)
                  LOGGER.info(logMsg + "Sessao de comandos obtida");
            }
         }

      // finalizar() in the finally block sets finalizado, so implProcessarComandos() runs at most
      // once and both sessions are released whether it returned or threw. If the provider was
      // finalized while waiting, the body never runs.
      while (!finalizado)
      {
         try
         {
            implProcessarComandos();
         }
         catch(ExcecaoTransfArquivos e)
         {
             LOGGER.error(logMsg + "Erro processando sessao de  comandos!",e);
         }
         finally
         {
             // libera recursos do provedor
             finalizar();
         }
      }
  }
}

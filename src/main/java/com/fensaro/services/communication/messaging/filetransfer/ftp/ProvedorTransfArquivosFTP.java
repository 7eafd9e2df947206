/*
 * Runs one FTP control session against a local directory tree. It reads command lines, dispatches
 * each verb to a handler, and answers with numbered replies built from a static template table.
 * Each handler resolves client paths against the root directory and the current relative
 * directory, then acts on the file system. RETR, STOR, LIST and NLST also obtain a data session
 * from the superclass and stream bytes or listing text through it; the dispatcher drops that data
 * session after each of them. Three fields carry state from one command to the next: the rename
 * source, the restart offset and the source time. Nearly every handler clears them first, so REST,
 * RNFR or SITE SOURCETIME affects only the command sent right after it.
 */
package com.fensaro.services.communication.messaging.filetransfer.ftp;

import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.filetransfer.MonitorTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.ProvedorTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.SessaoTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoTransfArquivos;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.FileUtil;
import com.fensaro.services.communication.util.StringUtil;
import com.fensaro.services.communication.util.WildcardFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses fields not declared here (entradaCmd, saidaCmd, dirRaiz, dirAtualRelat, caseSensitiveOS,
 * aceitarRefAbsDirBase, finalizado, sessaoCmd) for the control streams, path resolution and the
 * session lifecycle.
 */
public final class ProvedorTransfArquivosFTP extends ProvedorTransfArquivos implements
        ConstantesFTP {

    /**
     * Indexed by the zero-based Calendar.MONTH value, so January, which is 0, maps to "Jan";
     * getUnixStyleDate relies on this order.
     */
    private static final String[]   MONTHS   = { "Jan", "Feb", "Mar", "Apr", "May",
            "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    /**
     * O campo LOGGER será usado para registro das atividades executadas pelo
     * sistema.
     */
    private static final Logger LOGGER               = LoggerFactory.getLogger(
            ControladorDeMensagens.class);
    
    /** Origem dos Logs dessa classe - nome da classe sem o pacote */
    private static String       logSrc               = ClassUtil
            .obterNomeSimplesClasse(ProvedorTransfArquivosFTP.class);

    /**
     * Client path text accepted by the last successful RNFR. RNTO reads it; null makes RNTO answer
     * 503.
     */
    private String              renameFrom;
    /**
     * Byte offset set by REST and read by the next RETR or STOR; zero means the transfer starts at
     * the beginning of the file.
     */
    private long                restOffset;
    /**
     * Modification time parsed by SITE SOURCETIME. Only a successful STOR sent as the very next
     * command applies it to the stored file.
     */
    private Date                sourceTime           = null;

    /**
     * Maps the key "code" or "code.subcode" to reply text. The subcode may itself contain a dot,
     * as in "550.MKD.invalid". The map is static and shared by all instances; it is filled once in
     * the static block below and only read afterwards.
     */
    private static HashMap      templatesMsgs        = new HashMap();

    static {
        // "{output.msg}" marks where getMessage inserts the per-call text; only its first
        // occurrence is replaced.
        templatesMsgs.put("250.CWD", "Directory changed to {output.msg}");
        templatesMsgs.put("550.CWD", "No such directory.");
        templatesMsgs.put("257.PWD", "\"{output.msg}\" is current directory.");
        /* MKD */
        templatesMsgs.put("501.MKD", "Syntax error in parameters or arguments.");
        // The Java literal \\: puts a backslash before the colon in the text that is sent, because
        // getMessage copies the template text unchanged apart from the placeholder.
        templatesMsgs.put("550.MKD.invalid", "{output.msg}\\: not a valid file.");
        templatesMsgs.put("550.MKD.exists", "{output.msg}\\: already exists.");
        templatesMsgs.put("550.MKD.permission", "No permission to create {output.msg}.");
        templatesMsgs.put("257.MKD", "\"{output.msg}\" created.");
        templatesMsgs.put("550.MKD", "Can't create directory {output.msg}.");
        /* REST */
        templatesMsgs.put("501.REST", "Syntax error in parameters or arguments.");
        // execREST picks these two subcodes: ".invalid" when the operand does not parse as a long,
        // ".negative" when it is below zero.
        templatesMsgs.put("501.REST.invalid", "Not a valid marker.");
        templatesMsgs.put("501.REST.negative", "Marker can't be negative.");
        templatesMsgs.put("350.REST",
                "Restarting at {output.msg}. Send STORE or RETRIEVE to initiate transfer.");

        /* DELE */
        templatesMsgs.put("501.DELE", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.DELE.invalid", "Not a valid file \"{output.msg}\".");
        templatesMsgs.put("450.DELE.permission", "No permission to delete {output.msg}.");
        templatesMsgs.put("250.DELE", "Requested file action okay, deleted {output.msg}.");
        templatesMsgs.put("450.DELE", "Can't delete file {output.msg}.");

        /* NLST */
        templatesMsgs.put("150.NLST", "File status okay; about to open data connection.");
        templatesMsgs.put("425.NLST", "Can't open data connection.");
        templatesMsgs.put("426.NLST", "Data connection error.");
        templatesMsgs.put("551.NLST", "File listing failed.");
        templatesMsgs.put("501.NLST", "Syntax error in parameters or arguments.");
        templatesMsgs.put("226.NLST", "Closing data connection.");

        /* NOOP */
        templatesMsgs.put("200.NOOP", "Command NOOP okay.");

        /* QUIT */
        templatesMsgs.put("221.QUIT", "Goodbye.");

        /* RETR */
        templatesMsgs.put("501.RETR", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.RETR.missing", "{output.msg}\\: No such file or directory.");
        templatesMsgs.put("550.RETR.invalid", "{output.msg}\\: Not a plain file.");
        templatesMsgs.put("550.RETR.permission", "{output.msg}: Permission denied.");
        templatesMsgs.put("150.RETR", "File status okay; about to open data connection.");
        templatesMsgs.put("425.RETR", "Can't open data connection.");
        templatesMsgs.put("426.RETR", "Data connection error.");
        templatesMsgs.put("551.RETR", "{output.msg}\\: Error on input file.");
        templatesMsgs.put("226.RETR", "Transfer complete.");

        /* Miscellaneous errors */
        templatesMsgs.put("502.not.implemented", "Command {output.msg} not implemented.");

        /* SIZE */
        templatesMsgs.put("501.SIZE", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.SIZE.missing", "{output.msg}\\: No such file or directory.");
        templatesMsgs.put("550.SIZE.invalid", "{output.msg}\\: Not a plain file.");
        // This template is only the placeholder, so a SIZE reply reads "213 " followed by the byte
        // count.
        templatesMsgs.put("213.SIZE", "{output.msg}");

        /* RMD */
        templatesMsgs.put("501.RMD", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.RMD.permission", "No permission to remove {output.msg}.");
        templatesMsgs.put("550.RMD.invalid", "Not a valid directory \"{output.msg}\".");
        templatesMsgs.put("250.RMD", "\"{output.msg}\" removed.");
        templatesMsgs.put("450.RMD", "Can't remove directory {output.msg}.");
        templatesMsgs.put("450.RMD.busy", "Can't remove directory {output.msg}: resource busy.");
        templatesMsgs.put("550.RMD", "Can't remove directory {output.msg}.");

        // RNFR and RNTO replies, followed by the STOR replies; execSTOR sends 150 before it opens
        // the data session and 226 only after the copy has finished.
        templatesMsgs.put("501.RNFR", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.RNFR", "{output.msg}\\: File unavailable.");
        templatesMsgs.put("350.RNFR", "Requested file action pending further information.");
        templatesMsgs.put("501.RNTO", "Syntax error in parameters or arguments.");
        templatesMsgs.put("503.RNTO", "Can't find the file which has to be renamed.");
        templatesMsgs.put("553.RNTO.permission", "No permission to rename.");
        templatesMsgs.put("553.RNTO.invalid", "Not a valid file name.");
        templatesMsgs.put("553.RNTO.missing", "{output.msg}\\: No such file or directory.");
        templatesMsgs.put("250.RNTO", "Requested file action okay, file renamed.");
        templatesMsgs.put("553.RNTO", "Can't rename file.");
        templatesMsgs.put("501.STOR", "Syntax error in parameters or arguments.");
        templatesMsgs.put("550.STOR.invalid", "{output.msg}\\: Invalid path.");
        templatesMsgs.put("550.STOR.permission", "{output.msg}\\: Permission denied.");
        templatesMsgs.put("150.STOR", "File status okay; about to open data connection.");
        templatesMsgs.put("425.STOR", "Can't open data connection.");
        templatesMsgs.put("426.STOR", "Data connection error.");
        templatesMsgs.put("551.STOR", "{output.msg}\\: Error on output file.");
        templatesMsgs.put("226.STOR", "Transfer complete.");

        /* ABOR */
        templatesMsgs.put("226.ABOR", "ABOR command successful.");

        /* CDUP */
        templatesMsgs.put("250.CDUP", "Directory changed to {output.msg}.");
        templatesMsgs.put("550.CDUP", "No such directory.");

        /* LIST */
        templatesMsgs.put("150.LIST", "File status okay; about to open data connection.");
        templatesMsgs.put("425.LIST", "Can't open data connection.");
        templatesMsgs.put("426.LIST", "Data connection error.");
        templatesMsgs.put("551.LIST", "File listing failed.");
        templatesMsgs.put("501.LIST", "Syntax error in parameters or arguments.");
        templatesMsgs.put("226.LIST", "Closing data connection.");
        // execLIST sends this when the path does not exist or the listing fails; NLST uses 551 in
        // those cases instead.
        templatesMsgs.put("450.LIST", "Non-existing file");

        /* SITE */
        templatesMsgs.put("501.SITE", "Syntax error in parameters or arguments.");
        templatesMsgs.put("200.SITE", "Requested action okay.");

    }

    /**
     * Obtém uma mensagem padronizada para uma resposta de comando FTP de acordo
     * com o código da resposta.
     * 
     * @param codRetPadrao
     *            Código de retorno padronizado.
     * @param subcodRetPadrao
     *            Sub-código de retorno padronizado.
     * @param msgProc
     *            Mensagem de retorno processada.
     * @return Padrão para a mensagem a ser enviada ao usuário.
     */
    public static String getMessage(int codRetPadrao, String subcodRetPadrao, String msgProc) {
        // Builds the map key, for example code 550 with subcode "RETR.missing" gives
        // "550.RETR.missing"; a null subcode leaves the key as just "550".
        String key = String.valueOf(codRetPadrao);
        if (subcodRetPadrao != null) {
            key += '.' + subcodRetPadrao;
        }
        // An unknown key falls back to msgProc itself as the whole reply text, so msgProc may be
        // returned unchanged, including null.
        String ret = (String) templatesMsgs.get(key);
        if (ret == null) {
            ret = msgProc;
        } else {
            // The value 12 is the length of "{output.msg}". With msgProc "a.txt",
            // "550.DELE.invalid" becomes: Not a valid file "a.txt".
            int i = ret.indexOf("{output.msg}");
            if (i >= 0) {
                ret = ret.substring(0, i) + msgProc + ret.substring(i + 12);
            }
        }
        return ret;
    }

    /**
     * Construtor.
     * 
     * @param dirBase
     *            Diretório raiz.
     * @param aceitarRefAbsDirBase
     *            Permite referências absolutas ao diretório base.
     */
    public ProvedorTransfArquivosFTP(String dirBase, boolean aceitarRefAbsDirBase)
            throws ExcecaoTransfArquivos {
        // All root-directory setup and validation happen in the superclass, which may throw
        // ExcecaoTransfArquivos.
        super(dirBase, aceitarRefAbsDirBase);
    }

    /**
     * Reseta as flagas de sessao.
     */
    private void resetSessionFlags() {
        // Clears the state kept between commands. Handlers call this first, so after REST 100,
        // NOOP, RETR the offset is back to 0 and the file is sent from the start.
        renameFrom = null;
        restOffset = 0;
        sourceTime = null;
    }

    /**
     * Synchronized on this provider for the whole loop, which runs until finalizado is set, the
     * control stream yields no line, or a handler's IOException ends the session. Handlers are
     * dispatched by verb; unknown verbs get 502. RETR, LIST, NLST and STOR are followed by
     * invalidarSessaoDad, so each transfer needs a new data session. An IOException from any
     * handler drops both sessions and is rethrown as ExcecaoTransfArquivos.
     */
    @Override
    protected synchronized void implProcessarComandos() throws ExcecaoTransfArquivos {

        String logMsg = logSrc + "::implProcessarSessaoComandos() -> ";

        while (!this.finalizado) {
            String linha = null;
            try {
                // Any read exception is swallowed and leaves linha null, so a broken control
                // stream takes the same exit as a closed one.
                linha = entradaCmd.readLine();
            } catch (Exception e) {

            }

            if (linha == null) {
                LOGGER.info(logMsg + "Erro de comunicacao com cliente. "
                        + "Finalizando sessao " + this.sessaoCmd.getIdSessaoLocal() + "!");
                break;
            }

            // args[0] is taken as the verb and the later elements as its operands; a line that
            // yields no tokens or a blank first token is skipped without a reply.
            String[] args = StringUtil.separarArgumentos(linha);
            if (args.length == 0 || args[0].trim().equals("")) {
                continue;
            }

            LOGGER.info(logMsg + "Sessao " + this.sessaoCmd.getIdSessaoLocal() + " recebeu cmd '"
                    + linha + "'...");

            // Uppercasing makes verbs case-insensitive ("retr" matches RETR); args[0] keeps the
            // client's spelling for the 502 text.
            String cmd = args[0].toUpperCase();

            try {

                if (cmd.equals("NOOP")) {
                    this.execNOOP(args);
                } else if (cmd.equals("CWD")) {
                    this.execCWD(args);
                } else if (cmd.equals("CDUP")) {
                    this.execCDUP(args);
                } else if (cmd.equals("ABOR")) {
                    this.execABOR(args);
                } else if (cmd.equals("SIZE")) {
                    this.execSIZE(args);
                } else if (cmd.equals("DELE")) {
                    this.execDELE(args);
                } else if (cmd.equals("REST")) {
                    this.execREST(args);
                } else if (cmd.equals("SITE")) {
                    this.execSITE(args);
                } else if (cmd.equals("RETR")) {
                    this.execRETR(args);
                    // The data session is dropped even when RETR failed before using it, so a
                    // stale session cannot carry over to the next transfer.
                    this.invalidarSessaoDad();
                } else if (cmd.equals("LIST")) {
                    this.execLIST(args);
                    this.invalidarSessaoDad();
                } else if (cmd.equals("NLST")) {
                    this.execNLST(args);
                    this.invalidarSessaoDad();
                } else if (cmd.equals("MKD")) {
                    this.execMKD(args);
                } else if (cmd.equals("STOR")) {
                    this.execSTOR(args);
                    this.invalidarSessaoDad();
                } else if (cmd.equals("PWD")) {
                    this.execPWD(args);
                } else if (cmd.equals("RNFR")) {
                    this.execRNFR(args);
                } else if (cmd.equals("RNTO")) {
                    this.execRNTO(args);
                } else if (cmd.equals("RMD")) {
                    this.execRMD(args);
                } else if (cmd.equals("QUIT")) {
                    this.execQUIT(args);
                    // The 221 reply is written and flushed before finalizar, so the client
                    // receives it before the session ends.
                    this.finalizar();
                } else {
                    LOGGER.info(logMsg + "Comando desconhecido na sessao "
                            + this.sessaoCmd.getIdSessaoLocal() + "!");
                    // For example, "XYZ a" is answered "502 Command XYZ not implemented.".
                    sendReply(502, "not.implemented", args[0]);
                }
            } catch (IOException e) {
                // IOExceptions reach here from writing replies on the control stream and from the
                // data-stream errors that LIST and NLST rethrow; both sessions are dropped before
                // the session fails.
                this.invalidarSessaoDad();
                this.invalidarSessaoCmd();

                String strMsg = "Erro de E/S ao executar comando!";
                LOGGER.error(strMsg, e);
                throw new ExcecaoTransfArquivos(strMsg);
            }
        }
    }

    /**
     * Executa o comando NOOP do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execNOOP(String[] args) throws IOException {
        // Besides replying, this clears pending REST, RNFR and SOURCETIME state.
        resetSessionFlags();
        sendReply(200, "NOOP", null);
    }

    /**
     * Executa o comando ABOR do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execABOR(String[] args) throws IOException {
        resetSessionFlags();
        // Pending state is cleared and the data session is dropped before the 226 reply is sent.
        invalidarSessaoDad();
        sendReply(226, "ABOR", null);
    }

    /**
     * Executa o comando CWD do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execCWD(String[] args) throws IOException {
        resetSessionFlags();
        boolean sucesso = false;

        // CWD with no operand returns to the root, which is stored as the empty relative path.
        if (args.length == 1) {
            dirAtualRelat = "";
            sucesso = true;
        } else {
            // A null result from the resolver counts as failure, and so does a path that exists
            // but is not a directory.
            String camVirtual = FileUtil.obterCaminhoCanonicoVirtual(args[1], dirRaiz, dirAtualRelat,
                    caseSensitiveOS, aceitarRefAbsDirBase);
            if (camVirtual != null) {
                sucesso = new File(camVirtual).isDirectory();
            }
            if (sucesso) {
                // Stores the path relative to dirRaiz without the leading separator: with root
                // "/srv/ftp" and "/srv/ftp/a/b" this gives "a/b"; an equal length means the root
                // itself and gives "". This relies on the resolved path starting with dirRaiz.
                dirAtualRelat = camVirtual.length() == dirRaiz.length() ? "" : camVirtual.substring(
                        dirRaiz.length() + 1);
            }
        }

        if (sucesso) {
            // Shows the client a slash-separated path rooted at "/": "a\b" on Windows becomes
            // "/a/b".
            String dir = "/" + dirAtualRelat.replace('\\', '/');
            sendReply(250, "CWD", dir);
        } else {
            // The 550.CWD template has no placeholder, so the reply is just "550 No such
            // directory.".
            sendReply(550, "CWD", null);
        }

    }

    /**
     * Executa o comando CDUP do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execCDUP(String[] args) throws IOException {
        resetSessionFlags();

        // Unlike CWD, this does not check that the result is a directory; the only failure case is
        // a null result from the resolver.
        String camVirtual = FileUtil.obterCaminhoCanonicoVirtual("..", dirRaiz, dirAtualRelat,
                caseSensitiveOS, aceitarRefAbsDirBase);
        if (camVirtual == null) {
            sendReply(550, "CDUP", null);
            return;
        }
        dirAtualRelat = camVirtual.length() == dirRaiz.length() ? "" : camVirtual.substring(dirRaiz
                .length() + 1);

        String dir = "/" + dirAtualRelat.replace('\\', '/');
        sendReply(250, "CDUP", dir);
    }

    /**
     * Executa o comando DELE do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execDELE(String[] args) throws IOException {
        resetSessionFlags();

        // Exactly one operand is required; no operand or extra operands both get 501.
        if (args.length != 2) {
            sendReply(501, "DELE", null);
            return;
        }

        boolean sucesso = false;
        File arqVirtual = null;
        String camVirtual = FileUtil.obterCaminhoCanonicoVirtual(args[1], dirRaiz, dirAtualRelat,
                caseSensitiveOS, aceitarRefAbsDirBase);
        if (camVirtual != null) {
            arqVirtual = new File(camVirtual);
            // Only regular files can be removed here; directories are rejected with 550 and must
            // go through RMD.
            sucesso = arqVirtual.exists() && arqVirtual.isFile();
        }

        if (!sucesso) {
            sendReply(550, "DELE.invalid", args[1]);
            return;
        }

        // File.delete reports failure by returning false rather than throwing, which maps to 450.
        if (!arqVirtual.delete()) {
            sendReply(450, "DELE", args[1]);
            return;
        }

        sendReply(250, "DELE", args[1]);
    }

    /**
     * Executa o comando SIZE do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execSIZE(String[] args) throws IOException {
        resetSessionFlags();

        if (args.length != 2) {
            sendReply(501, "SIZE", null);
            return;
        }

        boolean sucesso = false;
        File arqVirtual = null;
        String camVirtual = FileUtil.obterCaminhoCanonicoVirtual(args[1], dirRaiz, dirAtualRelat,
                caseSensitiveOS, aceitarRefAbsDirBase);
        if (camVirtual != null) {
            arqVirtual = new File(camVirtual);
            sucesso = true;
        }

        // An unresolved path and a missing file give the same 550 "No such file or directory"
        // reply.
        if (!sucesso || !arqVirtual.exists()) {
            sendReply(550, "SIZE.missing", args[1]);
            return;
        }

        // Imprime o tamanho do arquivo.
        if (!arqVirtual.isFile()) {
            sendReply(550, "SIZE.invalid", args[1]);
            return;
        }

        // Size in bytes as decimal text, for example "213 1024".
        String tam = String.valueOf(arqVirtual.length());
        sendReply(213, "SIZE", tam);
    }

    /**
     * Executa o comando REST do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execREST(String[] args) throws IOException {
        resetSessionFlags();

        if (args.length != 2) {
            sendReply(501, "REST", null);
            return;
        }

        // "abc" gets 501 "Not a valid marker.", "-5" gets 501 "Marker can't be negative.", and
        // "100" gets 350 and stores 100.
        long desloc;
        try {
            desloc = Long.parseLong(args[1]);
        } catch (NumberFormatException e) {
            sendReply(501, "REST.invalid", null);
            return;
        }

        if (desloc < 0) {
            sendReply(501, "REST.negative", null);
        } else {
            // The reply goes out before the offset is stored; if writing it throws, the offset is
            // not kept, and the session ends anyway.
            sendReply(350, "REST", args[1]);
            this.restOffset = desloc;
        }
    }

    /**
     * Executa o comando SITE do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execSITE(String[] args) throws IOException {
        // Only the SOURCETIME extension is accepted, in any letter case; it needs exactly one more
        // operand of 14 characters in the form yyyyMMddHHmmss, read as UTC.
        resetSessionFlags();

        if (args.length < 2) {
            sendReply(501, "SITE", null);
            return;
        }

        String extensao = args[1].toUpperCase();
        boolean sucesso = extensao.equals("SOURCETIME");
        if (!sucesso) {
            sendReply(501, "SITE", null);
            return;
        } else if (extensao.equals("SOURCETIME")) {
            if (args.length != 3 || args[2].length() != 14) {
                sendReply(501, "SITE", null);
                return;
            }
            try {
                // Created per call because SimpleDateFormat keeps mutable state; the UTC zone
                // makes the stored instant independent of the server's zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                this.sourceTime = sdf.parse(args[2]);
            } catch (ParseException e) {
                sendReply(501, "SITE", null);
                return;
            }
        }
        // The parsed time is kept only until the next command; STOR is the only handler that reads
        // it.
        sendReply(200, "SITE", null);
    }

    /**
     * Executa o comando RETR do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execRETR(String[] args) throws IOException {

        // restOffset is copied before resetSessionFlags clears it, so the REST value just sent
        // applies to this download.
        String logMsg = logSrc + "::execRETR() -> ";
        long desloc = restOffset;
        resetSessionFlags();

        // Anything other than one file name gets 501.
        if (args.length != 2) { //deve conter o comando RETR e nome do arquivo
            sendReply(501, "RETR", null);
            return;
        }

        boolean sucesso = false;
        String camVirtual = FileUtil.obterCaminhoCanonicoVirtual(args[1], dirRaiz, dirAtualRelat,
                caseSensitiveOS, aceitarRefAbsDirBase);

        if (camVirtual == null) {
            // An unresolved path borrows the MKD.invalid template, so the reply reads "<name>\:
            // not a valid file.".
            sendReply(550, "MKD.invalid", args[1]);
            return;
        }

        File arqVirtual = new File(camVirtual);

        if (!arqVirtual.exists()) {
            sendReply(550, "RETR.missing", args[1]);
            return;
        }
        if (!arqVirtual.isFile()) {
            sendReply(550, "RETR.invalid", args[1]);
            return;
        }

        // 150 is sent before the data session is obtained, so a failure to get it is reported as a
        // 425 after the 150.
        sendReply(150, "RETR", null);

        SessaoTransfArquivos sessaoDad = this.obterSessaoDad();

        if (sessaoDad == null) {
            LOGGER.info(logMsg + "Erro obtendo sessao de dados!");
            sendReply(425, "RETR", null);
            return;
        }

        Conector conexao = sessaoDad.getConexao().getConector();

        RandomAccessFile raf;
        try {
            // Opened read-only. If the file vanished or cannot be opened after the checks above,
            // the client gets 550 "No such file".
            raf = new RandomAccessFile(arqVirtual, "r");
        } catch (FileNotFoundException e) {
            LOGGER.info(logMsg + "Erro  abrindo arquivo para escrita!");
            LOGGER.info(logMsg + e.getMessage());
            sendReply(550, "RETR.missing", args[1]);
            return;
        }

        // For a 3000-byte file after REST 1000 the seek goes to 1000, and copyStream is given 2000
        // bytes to send with 1000 already counted, which makes a total of 3000.
        if (desloc > 0) {
            LOGGER.info(logMsg + "Continuando transferencia a partir do " + "deslocamento "
                    + desloc + "...");
            try {
                // The seek is clamped to the file length, but desloc keeps its value. With REST
                // 5000 on a 3000-byte file the byte count becomes negative, so copyStream copies
                // until end of file, which is already reached.
                raf.seek(Math.min(desloc, raf.length()));
            } catch (IOException e) {
                LOGGER.info(logMsg + "Erro: " + e.getMessage());
                // If the seek fails, the offset is treated as zero so the byte count covers the
                // whole file.
                desloc = 0;
            }
        }

        sucesso = false;
        FileInputStream fis = null;
        long tamArqLocal = arqVirtual.length();
        try {
            // A FileInputStream built on the RandomAccessFile's descriptor shares its file
            // position, so reading starts at the seek point.
            fis = new FileInputStream(raf.getFD());
            // download=false because the server reads the local file and writes to the network. A
            // write failure inside copyStream then drops the command session.
            copyStream(false, args[1], fis, conexao.getFluxoSaida(), tamArqLocal - desloc, desloc,
                    null);
            sucesso = true;
        } catch (ExcecaoConexaoNaoEstabelecida e) {
            invalidarSessaoCmd();
            LOGGER.info(logMsg + "Erro comunicacao com servidor.\n" + "Desconectado!");
            sendReply(426, "RETR", args[1]);
        } catch (Exception e) {
            sendReply(551, "RETR", args[1]);
        } finally {
            // Both closes run whether or not the copy succeeded; errors while closing are ignored.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {}
            try {
                raf.close();
            } catch (Exception e) {}
        }

        // 226 is sent only after a full copy; failures were already answered with 426 or 551
        // above.
        if (sucesso) {
            LOGGER.info(logMsg + "Transferencia concluida.");
            sendReply(226, "RETR", args[1]);
        } else {
            LOGGER.info(logMsg + "Erro transferindo arquivo!");
        }
    }

    /**
     * Executa o comando LIST do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execLIST(String[] args) throws IOException {

        // The listing is sent as text over the data session, one line per entry.
        String logMsg = logSrc + "::execLIST() -> ";
        resetSessionFlags();

        // Comando incorreto.
        if (args.length > 2) {
            sendReply(501, "LIST", null);
            return;
        }

        // No operand lists the current directory, because "*" is used as the pattern.
        String arqOri = args.length == 1 ? "*" : args[1];
        String mascara = FileUtil.obterMascaraArquivo(arqOri);
        int tam = arqOri.length() - (mascara == null ? 0 : mascara.length());
        String arq = tam == 0 ? "" : arqOri.substring(0, tam);

        File arqVirtual = null;
        String camVirtual = FileUtil.obterCaminhoCanonicoVirtual(arq, dirRaiz, dirAtualRelat,
                caseSensitiveOS, aceitarRefAbsDirBase);
        if (camVirtual != null) {
            arqVirtual = new File(camVirtual);
        }

        // A missing or unresolvable path is rejected with 450 before any 150 is sent.
        if (arqVirtual == null || !arqVirtual.exists()) {
            sendReply(450, "LIST", null);
            return;
        }

        // Descobre nome dos arquivos e gera lista ls -l.
        String[] linhasList = null;

        // 150 goes out before the data session is fetched; if the data stream cannot be obtained,
        // 425 follows it.
        sendReply(150, "LIST", null);

        OutputStream saidaDad = null;
        SessaoTransfArquivos sDad = this.obterSessaoDad();

        // Exceptions while getting the data stream are swallowed; the null stream then produces
        // 425.
        if (sDad != null) {
            try {
                saidaDad = sDad.getConexao().getConector().getFluxoSaida();
            } catch (Exception e) {}
        }

        if (saidaDad == null) {
            LOGGER.info(logMsg + "Erro obtendo sessao de dados!");
            sendReply(425, "LIST", null);
            return;
        }

        try {

            // A plain file named without a mask is listed as itself. Otherwise its entries are
            // filtered with the mask, or with "*" when there is none.
            if (arqVirtual.isFile() && mascara == null) {
                linhasList = new String[] { createListLine(arqVirtual) };
            } else {
                WildcardFilter filtro = new WildcardFilter(mascara == null ? "*" : mascara);
                // listFiles returns null for a non-directory or on an I/O error. linhasList then
                // stays null and an empty listing is sent, followed by 226.
                File[] arqs = arqVirtual.listFiles(filtro);
                if (arqs != null) {
                    linhasList = new String[arqs.length];
                    for (int i = 0; i < arqs.length; i++) {
                        linhasList[i] = createListLine(arqs[i]);
                    }
                }
            }

        } catch (Throwable t) {
            LOGGER.info(logMsg + "Erro obtendo lista de arquivos!", t);
            sendReply(450, "LIST", null);
            return;
        }

        try {
            // Code 0 omits the numeric prefix, so each entry is written as a bare line ending in
            // CRLF. getBytes uses the platform default charset.
            saidaDad.write(formatReply(0, "LIST", linhasList).getBytes());
            saidaDad.flush();
        } catch (SocketException e) {
            LOGGER.info(logMsg + "Erro escrevendo na sessao de dados!");
            sendReply(426, "LIST", null);
            // After the error reply the exception is rethrown, and the command loop then drops
            // both sessions and ends the session.
            throw e;
        } catch (IOException e) {
            LOGGER.info(logMsg + "Erro de I/O na sessao de dados!");
            sendReply(551, "LIST", null);
            throw e;
        }

        // 226 follows only after the listing has been written and flushed.
        sendReply(226, "LIST", null);
    }

    /**
     * Executa o comando NLST do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execNLST(String[] args) throws IOException {

        // Same flow as LIST, but only names are sent, and failures are answered with 551.
        String logMsg = logSrc + "::execNLST() -> ";
        resetSessionFlags();

        // Comando incorreto.
        if (args.length > 2) {
            sendReply(501, "NLST", null);
            return;
        }

        // The operand is split into a path prefix and a mask exactly as in execLIST.
        String arqOri = args.length == 1 ? "*" : args[1];
        String mascara = FileUtil.obterMascaraArquivo(arqOri);
        int tam = arqOri.length() - (mascara == null ? 0 : mascara.length());
        String arq = tam == 0 ? "" : arqOri.substring(0, tam);

        File arqVirtual = null;
        String camVirtual = FileUtil.obterCaminhoCanonicoVirtual(arq, dirRaiz, dirAtualRelat,
                caseSensitiveOS, aceitarRefAbsDirBase);

        // Unlike LIST, there is no existence check. A missing path is neither a file nor a
        // directory, so list returns null, an empty listing is sent, and the reply is 226.
        if (camVirtual != null) {

            arqVirtual = new File(camVirtual);

            sendReply(150, "NLST", null);

            OutputStream saidaDad = null;
            SessaoTransfArquivos sDad = this.obterSessaoDad();

            if (sDad != null) {
                try {
                    saidaDad = sDad.getConexao().getConector().getFluxoSaida();
                } catch (Exception e) {}
            }

            if (saidaDad == null) {
                LOGGER.info(logMsg + "Erro obtendo sessao de dados!");
                sendReply(425, "NLST", null);
                return;
            }

            // Descobre nome dos arquivos e gera lista ls.
            String[] nomesArq = null;

            try {
                if (arqVirtual.isFile() && mascara == null) {
                    // A single file is listed by its bare name, without any directory part.
                    nomesArq = new String[] { arqVirtual.getName() };
                } else {

                    // Cria lista com nome dos arquivos.
                    WildcardFilter filtro = new WildcardFilter(mascara == null ? "*" : mascara);
                    // File.list returns bare names filtered by the mask, or null when arqVirtual
                    // is not a readable directory.
                    nomesArq = arqVirtual.list(filtro);

                }
            } catch (Throwable t) {
                LOGGER.error(logMsg + "Erro obtendo lista de arquivos!", t);
                sendReply(551, "NLST", null);
                return;
            }

            try {

                LOGGER.info(logMsg + "Arquivos encontrados:");
                // The null check lets an empty or failed listing log nothing and go on to send an
                // empty body.
                for (int i = 0; nomesArq != null && i < nomesArq.length; ++i) {
                    LOGGER.info(nomesArq[i]);
                }

                // Names are written one per line, each ending in CRLF, with no reply code because
                // the code is 0.
                saidaDad.write(formatReply(0, "NLST", nomesArq).getBytes());
                saidaDad.flush();
            } catch (SocketException e) {
                LOGGER.info(logMsg + "Erro escrevendo na sessao de dados!");
                sendReply(426, "NLST", null);
                throw e;
            } catch (IOException e) {
                LOGGER.info(logMsg + "Erro de I/O na sessao de dados!");
                sendReply(551, "NLST", null);
                throw e;
            }

            sendReply(226, "NLST", null);
        } else {
            // Only an unresolvable path reaches this 551; it is sent without a preceding 150.
            sendReply(551, "NLST", null);
        }
    }

    /**
     * Executa o comando MKD do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execMKD(String[] args) throws IOException {

        resetSessionFlags();

        // Exactly one operand, the new directory name, is required.
        if (args.length != 2) {
            sendReply(501, "MKD", null);
            return;
        }

        String camVirtual = FileUtil.obterCaminhoCanonicoVirtual(args[1], dirRaiz, dirAtualRelat,
                caseSensitiveOS, aceitarRefAbsDirBase);
        if (camVirtual == null) {
            sendReply(550, "MKD.invalid", args[1]);
            return;
        }

        File arqVirtual = new File(camVirtual);
        // Any existing entry, whether a file or a directory, blocks creation with 550 "already
        // exists".
        if (arqVirtual.exists()) {
            sendReply(550, "MKD.exists", args[1]);
            return;
        }

        boolean sucesso = false;
        try {
            // mkdir creates only the last path element; if a parent is missing it returns false
            // and the reply is 550 "Can't create directory".
            sucesso = arqVirtual.mkdir();
        } catch (SecurityException e) {
            sendReply(550, "MKD.permission", args[1]);
            return;
        }

        if (!sucesso) {
            sendReply(550, "MKD", args[1]);
            return;
        }

        // The reply echoes the client's text, for example: 257 "newdir" created.
        sendReply(257, "MKD", args[1]);

    }

    /**
     * Executa o comando STOR do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execSTOR(String[] args) throws IOException {

        String logMsg = logSrc + "::execSTOR() -> ";
        // sourceTime and restOffset are copied before the reset so that the preceding SITE or REST
        // applies to this upload.
        Date tempoOri = this.sourceTime;
        long desloc = this.restOffset;
        resetSessionFlags();

        if (args.length != 2) {
            sendReply(501, "STOR", null);
            return;
        }

        boolean sucesso = false;
        String camVirtual = FileUtil.obterCaminhoCanonicoVirtual(args[1], dirRaiz, dirAtualRelat,
                caseSensitiveOS, aceitarRefAbsDirBase);

        // Only an unresolvable path is rejected up front; missing or existing targets are handled
        // when the file is opened.
        if (camVirtual == null) {
            sendReply(550, "STOR.invalid", args[1]);
            return;
        }

        File arqVirtual = new File(camVirtual);
        // As in RETR, 150 is sent before the data session is obtained.
        sendReply(150, "STOR", null);

        SessaoTransfArquivos sessaoDad = this.obterSessaoDad();

        if (sessaoDad == null) {
            LOGGER.info(logMsg + "Erro obtendo sessao de dados!");
            sendReply(425, "STOR", null);
            return;
        }

        Conector conexao = sessaoDad.getConexao().getConector();

        // Se nao for uma continuacao, apaga o arquivo anterior.
        if (desloc == 0 && arqVirtual.isFile() && arqVirtual.exists()) {
            LOGGER.info(logMsg + "Apagando arquivo antigo: '" + args[1] + "'...");
            arqVirtual.delete();
        }

        RandomAccessFile raf;
        try {
            // "rw" creates the file if it is absent. FileNotFoundException arises when it cannot
            // be created or opened, for example when the parent directory is missing, and is
            // answered with 551.
            raf = new RandomAccessFile(arqVirtual, "rw");
        } catch (FileNotFoundException e) {
            LOGGER.info(logMsg + "Erro  abrindo arquivo para escrita!");
            LOGGER.info(logMsg + e.getMessage());
            sendReply(551, "STOR", args[1]);
            return;
        }

        if (desloc > 0) {
            LOGGER.info(logMsg + "Continuando transferencia a partir do " + "deslocamento "
                    + desloc + "...");
            try {
                // Clamped like RETR. After REST 5000 on a 2000-byte file, writing starts at byte
                // 2000, while desloc stays 5000 and only feeds copyStream's starting count.
                raf.seek(Math.min(desloc, raf.length()));
            } catch (IOException e) {
                LOGGER.info(logMsg + "Erro: " + e.getMessage());
                desloc = 0;
            }
        }

        sucesso = false;
        FileOutputStream fos = null;

        try {
            // The output stream shares the RandomAccessFile's descriptor and position, so writes
            // start at the seek point.
            fos = new FileOutputStream(raf.getFD());
            // download=true means the network is read and the file is written. qtdBytes is -1, so
            // copying runs until the client closes the data stream.
            copyStream(true, args[1], conexao.getFluxoEntrada(), fos, -1, desloc, null);
            sucesso = true;
        } catch (ExcecaoConexaoNaoEstabelecida e) {
            invalidarSessaoCmd();
            LOGGER.info(logMsg + "Erro comunicacao com servidor.\n" + "Desconectado!");
            sendReply(426, "STOR", args[1]);
        } catch (Exception e) {
            sendReply(551, "STOR", args[1]);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {}
            try {
                raf.close();
            } catch (Exception e) {}
        }

        if (sucesso) {
            // The time is applied after both streams are closed, so no later write moves it.
            // Failures here are ignored and do not stop the 226 reply.
            if (tempoOri != null) {
                try {
                    arqVirtual.setLastModified(tempoOri.getTime());
                } catch (Exception e) {}
            }

            LOGGER.info(logMsg + "Transferencia concluida.");
            sendReply(226, "STOR", args[1]);
        } else {
            LOGGER.info(logMsg + "Erro transferindo arquivo!");
        }

    }

    /**
     * Executa o comando PWD do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execPWD(String[] args) throws IOException {
        resetSessionFlags();

        // With current directory "a/b" the reply is: 257 "/a/b" is current directory.
        String dir = "/" + dirAtualRelat.replace('\\', '/');
        sendReply(257, "PWD", dir);
    }

    /**
     * Executa o comando QUIT do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execQUIT(String[] args) throws IOException {
        // The dispatcher calls finalizar after this reply, which ends the command loop.
        resetSessionFlags();
        sendReply(221, "QUIT", null);
    }

    /**
     * Executa o comando RNFR do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execRNFR(String[] args) throws IOException {
        resetSessionFlags();

        if (args.length != 2) {
            sendReply(501, "RNFR", null);
            return;
        }

        String camVirtual = FileUtil.obterCaminhoCanonicoVirtual(args[1], dirRaiz, dirAtualRelat,
                caseSensitiveOS, aceitarRefAbsDirBase);
        if (camVirtual == null) {
            sendReply(550, "RNFR", args[1]);
            return;
        }

        File arqVirtual = new File(camVirtual);
        // Only regular files can be renamed; a directory or a missing path gets the same 550
        // reply.
        if (!arqVirtual.isFile()) {
            sendReply(550, "RNFR", args[1]);
            return;
        }

        // The client's original text is kept, not the resolved path; RNTO resolves it again. Any
        // command in between would clear it, so the current directory is the same when it is
        // resolved.
        renameFrom = args[1];
        sendReply(350, "RNFR", args[1]);

    }

    /**
     * Executa o comando RNTO do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execRNTO(String[] args) throws IOException {

        // No reset happens up front because renameFrom must still be read. Every exit below clears
        // it, so a second RNTO without a new RNFR gets 503.
        if (args.length != 2) {
            resetSessionFlags();
            sendReply(501, "RNTO", null);
            return;
        }

        if (renameFrom == null) {
            resetSessionFlags();
            sendReply(503, "RNTO", null);
            return;
        }

        // The source is resolved again against the current directory; a null result is treated as
        // if no RNFR had been given.
        String camVirtual = FileUtil.obterCaminhoCanonicoVirtual(renameFrom, dirRaiz, dirAtualRelat,
                caseSensitiveOS, aceitarRefAbsDirBase);
        if (camVirtual == null) {
            resetSessionFlags();
            sendReply(503, "RNTO", null);
            return;
        }

        File arqVirtualFrom = new File(camVirtual);

        camVirtual = FileUtil.obterCaminhoCanonicoVirtual(args[1], dirRaiz, dirAtualRelat,
                caseSensitiveOS, aceitarRefAbsDirBase);
        // An unresolvable target gets 553 "Not a valid file name.".
        if (camVirtual == null) {
            resetSessionFlags();
            sendReply(553, "RNTO.invalid", null);
            return;
        }
        File arqVirtualTo = new File(camVirtual);

        // The source is checked for existence only after both paths are resolved; it may have been
        // removed since RNFR.
        if (!arqVirtualFrom.exists()) {
            resetSessionFlags();
            sendReply(553, "RNTO.missing", null);
            return;
        }

        // File.renameTo reports failure by returning false, not by throwing, and what it can do
        // depends on the platform; a false result becomes 553 "Can't rename file.".
        if (!arqVirtualFrom.renameTo(arqVirtualTo)) {
            resetSessionFlags();
            sendReply(553, "RNTO", args[1]);
            return;
        }

        resetSessionFlags();
        sendReply(250, "RNTO", args[1]);
    }

    /**
     * Executa o comando RMD do protocolo FTP.
     * 
     * @param args
     *            Parâmetros do comando.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void execRMD(String[] args) throws IOException {
        resetSessionFlags();

        if (args.length != 2) {
            sendReply(501, "RMD", null);
            return;
        }

        String camVirtual = FileUtil.obterCaminhoCanonicoVirtual(args[1], dirRaiz, dirAtualRelat,
                caseSensitiveOS, aceitarRefAbsDirBase);
        if (camVirtual == null) {
            sendReply(550, "RMD.invalid", args[1]);
            return;
        }

        File arqVirtual = new File(camVirtual);
        // Only existing directories qualify; files and missing paths both get 550 "Not a valid
        // directory".
        if (!arqVirtual.isDirectory()) {
            sendReply(550, "RMD.invalid", args[1]);
            return;
        }

        // 450 busy is returned in two cases: for the root, and for the directory the session is
        // in.
        boolean invalido = !dirAtualRelat.equals("")
                && camVirtual.equals(FileUtil.obterCaminhoCanonicoVirtual("", dirRaiz, dirAtualRelat,
                        caseSensitiveOS, aceitarRefAbsDirBase));
        // Resolving "" with an empty relative path yields the root itself, which can never be
        // removed.
        String raiz = FileUtil.obterCaminhoCanonicoVirtual("", dirRaiz, "", caseSensitiveOS,
                aceitarRefAbsDirBase);
        invalido |= camVirtual.equals(raiz);
        if (invalido) {
            sendReply(450, "RMD.busy", args[1]);
            return;
        }

        // Checks write access on the directory itself before trying to delete it.
        if (!arqVirtual.canWrite()) {
            sendReply(550, "RMD.permission", args[1]);
            return;
        }

        // File.delete removes only empty directories. A non-empty one returns false and gets 450.
        if (!arqVirtual.delete()) {
            sendReply(450, "RMD", args[1]);
            return;
        }
        sendReply(250, "RMD", args[1]);
    }

    /**
     * Tests for ASCII '0' to '9' only; formatReply uses it to spot lines that begin with a
     * three-digit code.
     */
    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9' ? true : false;
    }

    /**
     * Formata uma resposta de comando de acordo com o protocolo FTP.
     * 
     * @param codRetPadrao
     *            Código de retorno padronizado.
     * @param subcodRetPadrao
     *            Sub-código de retorno padronizado.
     * @param msgProc
     *            Mensagem de retorno processada.
     * 
     * @return A string formatada pronta para ser enviada ao usuário.
     */
    private static String formatReply(int codRetPadrao, String subcodRetPadrao, String msgProc) {
        // Resolves the template text and wraps it in a one-element array. A null text becomes a
        // null array, which the array overload treats as no lines.
        String[] msgs = null;
        String msg = getMessage(codRetPadrao, subcodRetPadrao, msgProc);
        if (msg != null) {
            msgs = new String[1];
            msgs[0] = msg;
        }
        return formatReply(codRetPadrao, subcodRetPadrao, msgs);
    }

    /**
     * Formata uma resposta de comando de acordo com o protocolo FTP.
     * 
     * @param codRetPadrao
     *            Código de retorno padronizado.
     * @param cmd
     *            Comando FTP.
     * @param msgs
     *            Linhas do texto da resposta.
     */
    private static String formatReply(int codRetPadrao, String cmd, String[] msgs) {

        // One line gives "code text\r\n", with no code when codRetPadrao is 0 or below. Several
        // lines use the FTP multi-line form: code 211 with ["a","b","c"] gives "211-a\r\nb\r\n211
        // c\r\n". A middle line that starts with three digits gets two leading spaces so it cannot
        // be read as the closing line. With code 0 and no lines the result is "".
        if (msgs == null) {
            msgs = new String[0];
        }

        StringBuffer sb = new StringBuffer();

        // Resposta de uma linha.
        if (msgs.length == 1) {

            // Coloca o código de retorno, se houver.
            if (codRetPadrao > 0) {
                sb.append(codRetPadrao);
                sb.append(" ");
            }
            sb.append(msgs[0]);
            sb.append("\r\n");

            return sb.toString();
        }

        // Coloca o código de retorno, se houver.
        if (codRetPadrao > 0) {
            sb.append(codRetPadrao);
            sb.append("-");
        }

        // Resposta de varias linhas.
        for (int i = 0; i < msgs.length; i++) {
            String line = msgs[i];
            if (codRetPadrao > 0) {
                // Only the last line carries "code " again, which tells the client the reply is
                // complete.
                if (msgs.length == (i + 1)) {
                    sb.append(codRetPadrao);
                    sb.append(" ");
                }
            }
            // The indent test applies even when the code is 0, as for LIST data, and never to the
            // first or last line.
            if (i > 0 && (i + 1) < msgs.length) {
                if ((line.length() > 2) && (isDigit(line.charAt(0))) && (isDigit(line.charAt(1)))
                        && (isDigit(line.charAt(2)))) {
                    sb.append("  ");
                }
            }
            sb.append(line);
            sb.append("\r\n");
        }

        return sb.toString();
    }

    /**
     * Copia um fluxo para outro.
     * 
     * @param download
     *            Indica se a operacao é de download.
     * @param nomeArq
     *            Nome do arquivo.
     * @param entrada
     *            Fluxo de entrada.
     * @param saida
     *            Fluxo de saida.
     * @param qtdBytes
     *            Quantidade de bytes a ser transferida.
     * @param qtdTransfPrev
     *            Quantidade de bytes transferidos previamente.
     * @param monitor
     *            Monitor do status da transferencia.
     * @throws ExcecaoTransfArquivos
     *             Se ocorrer algum erro de E/S.
     */
    private void copyStream(boolean download, String nomeArq, InputStream entrada,
                            OutputStream saida, long qtdBytes, long qtdTransfPrev,
                            MonitorTransfArquivos monitor) throws ExcecaoTransfArquivos {

        // Copies from entrada to saida in 8 KiB reads. It stops after the expected total or at end
        // of stream, and can report progress to a monitor. Read and write failures are rethrown as
        // ExcecaoTransfArquivos; when the failing side is the network, the command session is
        // invalidated first.
        String logMsg = logSrc + "::copyStream() -> ";
        LOGGER.info(logMsg + "Transferindo arquivo '" + nomeArq + "'...");

        int nBytes;
        long idSessaoLocal = this.sessaoCmd.getIdSessaoLocal();
        // A negative qtdBytes means the size is unknown (-1). For a RETR of a 3000-byte file from
        // offset 1000, qtdBytes is 2000 and totalGeral is 3000, and counting starts at 1000.
        long totalGeral = qtdBytes >= 0 ? qtdTransfPrev + qtdBytes : -1;
        long totalTransf = qtdTransfPrev;
        int ultPercent = 0;

        // Progress is reported only when the total is known; the first report shows the bytes
        // already transferred before this call.
        if (monitor != null && totalGeral >= 0) {
            monitor.statusTransfArquivo(idSessaoLocal, nomeArq, totalGeral, totalTransf);
        }

        byte[] buffer = new byte[8 * 1024];
        // With a known total the loop stops once the count reaches it; with -1 it runs until read
        // returns -1.
        OUT: while (totalGeral < 0 || totalTransf < totalGeral) {

            try {
                nBytes = entrada.read(buffer);
            } catch (IOException e) {
                String strMsg;
                // In a download the input is the network, so a read failure drops the command
                // session. In an upload the input is the local file, and the failure is reported
                // as a file read error.
                if (download) {
                    this.invalidarSessaoCmd();
                    strMsg = "Erro recebendo dados.\nDesconectado!";
                    LOGGER.info(logSrc + strMsg);
                } else {
                    strMsg = "Erro lendo arquivo!";
                }

                if (monitor != null) {
                    monitor.erroOcorridoTransfArquivo(idSessaoLocal, nomeArq);
                }

                LOGGER.info(logMsg + strMsg);
                throw new ExcecaoTransfArquivos(strMsg);
            }

            switch (nBytes) {

                case -1:
                    break OUT;

                // A zero-byte read is retried after a 10 ms pause; an interruption during the
                // sleep is ignored.
                case 0:

                    // Tenta novamente mais tarde.
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {

                    }

                    break;

                default:

                    try {
                        // Flushing after every block pushes each chunk to the destination right
                        // away rather than keeping it in a buffer.
                        saida.write(buffer, 0, nBytes);
                        saida.flush();
                        totalTransf += nBytes;
                        if (monitor != null && totalGeral >= 0) {
                            // Integer percent of the total: with a total of 100000, the first 8192
                            // bytes give 8, which differs from the last reported value, so the
                            // monitor is called. It is called again only when the integer percent
                            // changes.
                            int percent = (int) ((totalTransf * 100) / totalGeral);
                            if (ultPercent != percent) {
                                monitor.statusTransfArquivo(idSessaoLocal, nomeArq, totalGeral,
                                        totalTransf);
                                ultPercent = percent;
                            }
                        }
                    } catch (IOException e) {

                        String strMsg;
                        // Mirror of the read case: in an upload the output is the network, so a
                        // write failure drops the command session, while in a download it means
                        // the local file could not be written.
                        if (!download) {
                            this.invalidarSessaoCmd();
                            strMsg = "Erro enviando dados.\nDesconectado!";
                            LOGGER.info(logSrc + strMsg);
                        } else {
                            strMsg = "Erro gravando arquivo!";
                        }

                        if (monitor != null) {
                            monitor.erroOcorridoTransfArquivo(idSessaoLocal, nomeArq);
                        }

                        LOGGER.info(logMsg + strMsg);
                        throw new ExcecaoTransfArquivos(strMsg);
                    }
                    break;
            }
        }

    }

    /**
     * Envia uma resposta a um comando FTP.
     * 
     * @param codRetPadrao
     *            Código de retorno padronizado.
     * @param subcodRetPadrao
     *            Sub-código de retorno padronizado.
     * @param msgProc
     *            Mensagem de retorno processada.
     * @throws IOException
     *             Se ocorrer algum erro de E/S.
     */
    private void sendReply(int codRetPadrao, String subcodRetPadrao, String msgProc)
            throws IOException {
        // Every reply goes through here: format, log, write to the control stream, then flush so
        // the client sees it before the next command is read.
        String logMsg = logSrc + "::enviarRespostaCmd() -> ";
        String resposta = formatReply(codRetPadrao, subcodRetPadrao, msgProc);
        LOGGER.info(logMsg + resposta);
        saidaCmd.write(resposta);
        saidaCmd.flush();
    }

    /**
     * Prepara a data da ultima modificacao, como no formato real.
     * 
     * @param millis
     *            Milissegundos.
     * @return Data no formato.
     */
    public static final String getUnixStyleDate(long millis) {
        // A negative time gives 12 dashes, the same width as the "month day hh:mm" form.
        if (millis < 0) {
            return "------------";
        }
        // The calendar is set to UTC, so the time shown does not depend on the server's zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);
        // 183 days stands for six months. Times further than that from now, past or future, show
        // the year instead of hh:mm, in the same way as ls -l.
        long sixMonth = 1000L * 60 * 60 * 24 * 183;
        long nowTime = System.currentTimeMillis();

        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // Days below 10 get an extra space so the day always takes two characters after the month
        // abbreviation.
        String sb = MONTHS[month] + " " + (day < 10 ? " " : "") + day + " ";

        if (Math.abs(nowTime - millis) > sixMonth) {
            sb = sb + year;
        } else {
            int hh = cal.get(Calendar.HOUR_OF_DAY);
            int mm = cal.get(Calendar.MINUTE);
            // Hours and minutes are zero-padded to two digits each.
            sb = sb + (hh < 10 ? "0" : "") + hh + ":" + (mm < 10 ? "0" : "") + mm;
        }

        return sb;
    }

    /**
     * Cria uma linha para o comando FTP LIST.
     */
    private String createListLine(File file) {

        // Builds the ten-character mode string. Only the type and owner positions are set; the
        // group and other positions always stay '-'.
        char[] permission = new char[10];
        Arrays.fill(permission, '-');

        permission[0] = file.isDirectory() ? 'd' : '-';
        permission[1] = file.canRead() ? 'r' : '-';
        permission[2] = file.canWrite() ? 'w' : '-';
        // Somente diretorios recebem permissao de execucao.
        permission[3] = file.isDirectory() ? 'x' : '-';

        // The size is right-aligned in a 12-character field: 1024 becomes eight spaces followed by
        // "1024".
        String length = "            ";
        // Se for um diretorio, deixar o tamanho 0.
        long sz = 0;
        // Anything that is not a regular file, such as a directory, is shown with size 0.
        if (file.isFile()) {
            sz = file.length();
        }
        String szStr = String.valueOf(sz);
        // A size with more than 12 digits does not fit the field, and only the digits are returned
        // instead of a full line.
        if (szStr.length() > length.length()) {
            return szStr;
        } else {
            length = length.substring(0, length.length() - szStr.length()) + szStr;
            String data = getUnixStyleDate(file.lastModified());
            // Link count 1 and the owner and group names are fixed text, not read from the file;
            // the line ends with the bare file name.
            return "" + String.valueOf(permission) + "   1 owner group " + length + " " + data + " "
                    + file.getName();
        }
    }
}

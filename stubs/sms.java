/*
 * STAND-IN (not the real program): replaces the external `sms` program that the
 * "BCP_Digimemo_SMS" emitter starts as `java sms <phone> <text> <subject>`. It appends
 * "phone<TAB>text<TAB>subject" to the file named by the environment variable SMS_ARQUIVO
 * (default sms.txt in the working directory).
 *
 * Compile it once and put its folder on the CLASSPATH of the process that runs the emitter, so
 * that `java sms` finds it:
 *     javac -d stubs/classes stubs/sms.java
 *     export CLASSPATH=stubs/classes
 */

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class sms
{
    public static void main(String[] args) throws IOException
    {
        String arquivo = System.getenv("SMS_ARQUIVO");
        try (Writer w = new FileWriter(arquivo == null ? "sms.txt" : arquivo, true))
        {
            w.write(String.join("\t", args) + "\n");
        }
    }
}

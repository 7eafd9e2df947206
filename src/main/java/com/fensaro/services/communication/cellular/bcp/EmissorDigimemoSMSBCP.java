package com.fensaro.services.communication.cellular.bcp;

import com.fensaro.services.communication.access.AutenticacaoProxy;
import com.fensaro.services.communication.cellular.EmissorMensagemCelular;
import com.fensaro.services.communication.cellular.ExcecaoErroEnvioMensagemCelular;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

/**
 * Emissor de Mensagem Celular que utiliza o Serviço SMS do BCP. Para utilizar este o servicos deve
 * haver um programa à parte o qual executará o envio da mensagem.
 *
 */
public class EmissorDigimemoSMSBCP extends EmissorMensagemCelular
{
    /**
     * Aspas Utilizada no protocolo.
     */
    private static final char ASPAS = '"';

    /**
     * Comando Padrão utilizado no serviço SMS.
     */
    private static final String COMANDO_PROG_SMS = "java sms ";

    /**
     * {@inheritDoc}
     */
    public void enviaMsg(int codAreaDestino, int foneDestino, String remetente, int codAreaRemetente,
                         int foneRemetente, String assunto, String mensagem)
    throws ExcecaoErroEnvioMensagemCelular, ExcecaoParametroInvalido
    {
        // valida código de área e telefone destino
        if (codAreaDestino< 10 || codAreaDestino>99)
            throw new ExcecaoParametroInvalido("COM101");
        // The destination number only has a lower bound of 90000000; there is no upper limit below
        // the int range.
        if (foneDestino < 90000000)
            throw new ExcecaoParametroInvalido("COM102");

        // valida código de área e telefone remetente
        if (codAreaRemetente!=0 && (codAreaRemetente<10 || codAreaRemetente>99))
            throw new ExcecaoParametroInvalido("COM101");
        // A sender phone of zero means no sender and skips this check. Any other value must be
        // between 9000000 and 999999999.
        if (foneRemetente!=0 && (foneRemetente<9000000 || foneRemetente>999999999))
            throw new ExcecaoParametroInvalido("COM102");

        if (mensagem == null || mensagem.equals(""))
            throw new ExcecaoParametroInvalido("COM104");

        // Executa comando, se exite IOException deve ser lançada exceção
        try
        {
            // Envio a Chamada
            String telefone = "" + codAreaDestino + foneDestino;
            // A null subject becomes an empty argument, so the command line always ends with three
            // arguments.
            String subject = (assunto==null?"":assunto.trim());
            // Only the fixed command is split on whitespace. The phone, message and subject each
            // stay one argument even if they contain spaces. For example, area 11 and phone
            // 90000000 give the arguments java, sms, 1190000000, the message and the subject.
            String[] comando = COMANDO_PROG_SMS.trim().split("\\s+");
            String[] comLine = new String[comando.length + 3];
            System.arraycopy(comando, 0, comLine, 0, comando.length);
            comLine[comando.length] = telefone;
            comLine[comando.length + 1] = mensagem;
            comLine[comando.length + 2] = subject;
            // exec only starts the process. Its exit code and output are never read, so a send
            // that fails inside the external program does not raise an exception here.
            Runtime.getRuntime().exec(comLine);
        }
        catch (Exception e)
        {
            throw new ExcecaoErroEnvioMensagemCelular("", e);
        }
    }

    /**
     * Construtor.
     * @param proxy proxy
     */
    public EmissorDigimemoSMSBCP(AutenticacaoProxy proxy)
    {
        super(proxy);
    }
}

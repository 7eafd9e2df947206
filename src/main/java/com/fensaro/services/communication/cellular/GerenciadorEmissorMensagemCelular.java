package com.fensaro.services.communication.cellular;

import com.fensaro.services.communication.access.AutenticacaoProxy;
import com.fensaro.services.communication.cellular.bcp.EmissorDigimemoSMSBCP;
import com.fensaro.services.communication.cellular.bcp.EmissorDigimemoWWW;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.lang.reflect.Constructor;

/**
 * Gerenciador do Emissor de Mensagem Celular. Cabe ao Gerenciador a responsabilidade de delegar
 * a tarefa de enviar a mensagem para o Emissor de Mensagens indicado.
 * @see EmissorMensagemCelular
 */
public final class GerenciadorEmissorMensagemCelular
{
    /** Nome Emissor BCP SMS. */
    public static final String EMISSOR_BCP_SMS = "BCP_Digimemo_SMS";

    /** Nome Emissor BCP WWW. */
    public static final String EMISSOR_BCP_WWW = "BCP_Digimemo_WWW";

    /** Emissor BCP SMS. */
    private static final TipoDeEmissor TIPO_EMISSOR_BCP_SMS = new TipoDeEmissor(EMISSOR_BCP_SMS, EmissorDigimemoSMSBCP.class);

    /** Emissor BCP WWW. */
    private static final TipoDeEmissor TIPO_EMISSOR_BCP_WWW = new TipoDeEmissor(EMISSOR_BCP_WWW, EmissorDigimemoWWW.class);

    /** Lista Emissores. */
    private static final TipoDeEmissor[] TIPOS_DE_EMISSOR =
                    {TIPO_EMISSOR_BCP_WWW,
                    TIPO_EMISSOR_BCP_SMS};

    /**
     * Método para instanciar um emissor de Mensagem que use o Serviço do BCP.
     *
     * @param tipoEmissor O tipo do Emissor.
     * @param proxy Objeto Autenticacao.
     * @return Retorna um objeto cliente para acesso ao servicos SMS.
     * @throws ExcecaoParametroInvalido se o tipo de emissor não for válido.
     * @throws ExcecaoErroInstanciacaoEmissorMensagemCelular Exceção.
     */
    public static final synchronized EmissorMensagemCelular getInstanciaEmissorMensagemCelular(String tipoEmissor, AutenticacaoProxy proxy)
    throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoEmissorMensagemCelular
    {
        // A null name is rejected here with the same code, COM112, as a name that matches no
        // registered emitter.
        if(tipoEmissor == null)
            throw new ExcecaoParametroInvalido("COM112");

        TipoDeEmissor tipo = getTipoDeEmissor(tipoEmissor);
        if (tipo == null)
            throw new ExcecaoParametroInvalido("COM112");

        EmissorMensagemCelular emissor = null;
        try
        {
            // Every emitter class must declare a public constructor that takes exactly one
            // AutenticacaoProxy, because getConstructor finds only public constructors.
            Constructor construtor = tipo.getClasseEmissor().getConstructor(new Class[] {AutenticacaoProxy.class});
            // The proxy is passed to the constructor as given, so a null proxy reaches the emitter
            // as null.
            emissor = (EmissorMensagemCelular)construtor.newInstance(new Object[] {proxy});
        }
        catch(Exception e)
        {
            // Every reflection failure, including an exception thrown inside the emitter's
            // constructor, is wrapped so callers handle a single exception type.
            throw new ExcecaoErroInstanciacaoEmissorMensagemCelular(e);
        }
        return emissor;
    }

    /**
     * Obtém tipo de emissor através do nome.
     * @param tipoEmissor Tipo do emissor.
     * @return Emissor.
     */
    private static final TipoDeEmissor getTipoDeEmissor(String tipoEmissor)
    {
        if (tipoEmissor == null)
        {
            return null;
        }
        TipoDeEmissor tipo = null;
        // Names are compared exactly and case-sensitively. The loop does not stop early, so if two
        // entries shared a name the later one in the array would win.
        for(int i = 0; i < TIPOS_DE_EMISSOR.length; i++)
        {
            if (TIPOS_DE_EMISSOR[i].getNome().equals(tipoEmissor))
            {
                tipo = TIPOS_DE_EMISSOR[i];
            }
        }
        return tipo;
    }

    /**
     * Obtém os nomes dos tipos de emissores disponíveis.
     * @return Lista de Emissores.
     */
    public static final String[] getTiposDeEmissores()
    {
        // The names come out in the order of TIPOS_DE_EMISSOR, so BCP_Digimemo_WWW comes before
        // BCP_Digimemo_SMS.
        String lista[] = new String[TIPOS_DE_EMISSOR.length];
        for(int i = 0; i < TIPOS_DE_EMISSOR.length; i++ )
        {
            lista[i] = TIPOS_DE_EMISSOR[i].getNome();
        }
        return lista;
    }
}

package com.fensaro.services.communication.cellular;

/**
 * Um tipo de emissor de mensagens celulares pelo nome e pela classe que o implementa.
 */
final class TipoDeEmissor
{
    private final String nome;
    private final Class classeEmissor;

    TipoDeEmissor(String nome, Class classeEmissor)
    {
        this.nome = nome;
        this.classeEmissor = classeEmissor;
    }

    String getNome()
    {
        return nome;
    }

    Class getClasseEmissor()
    {
        return classeEmissor;
    }
}

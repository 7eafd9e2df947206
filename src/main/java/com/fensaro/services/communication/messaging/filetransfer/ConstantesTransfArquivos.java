package com.fensaro.services.communication.messaging.filetransfer;

/**
 * Constantes da transferencia de arquivos.
 */
public interface ConstantesTransfArquivos
{
}

package com.fensaro.services.communication.messaging.filetransfer.ftp;

/**
 * Constantes do protocolo de comandos (FTP) da transferencia de arquivos.
 */
public interface ConstantesFTP
{
}

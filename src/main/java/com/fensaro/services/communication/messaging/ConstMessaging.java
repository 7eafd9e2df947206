package com.fensaro.services.communication.messaging;

/**
 * Constantes do messaging.
 */
interface ConstMessaging
{
}

package com.fensaro.services.communication.util;

/**
 * Conversoes entre numeros e bytes (ordem big-endian).
 */
public class ByteUtil {

	/**
	 * @return Os 8 bytes do numero, do mais significativo ao menos significativo.
	 */
	public static byte[] longToByteArray(long valor) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) valor;
			valor >>>= 8;
		}
		return bytes;
	}

	/**
	 * Inverso de <code>longToByteArray</code>.
	 */
	public static long byteArrayToLong(byte[] bytes) {
		long valor = 0;
		for (int i = 0; i < bytes.length; i++) {
			valor = (valor << 8) | (bytes[i] & 0xFF);
		}
		return valor;
	}
}

package com.tutk.utils;

/**
 * Converts each byte to two lowercase hex digits, padding with a leading zero; for example 0x0A
 * becomes "0a".
 */
public abstract class HexUtils {
    /**
     * byte[] 转 hex string
     *
     * @param bytes byte[]
     * @return hex string
     */
    public static String toHexString(byte[] bytes) {
        String hex = "";
        String byteHex = null;
        for (int i = 0; i < bytes.length; i++) {
            byteHex = (Integer.toHexString(bytes[i] & 0xFF));
            if (byteHex.length() < 2) {
                hex += 0;
            }
            hex += byteHex;
        }
        return hex;
    }
}

package com.tutk.utils;

/**
 * Converts each byte to two lowercase hex digits, padding with a leading zero; for example 0x0A
 * becomes "0a".
 */
public abstract class HexUtils {
    /**
     * byte[] 转 hex string
     *
     * @param bts byte[]
     * @return hex string
     */
    public static String toHexString(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() < 2) {
                des += 0;
            }
            des += tmp;
        }
        return des;
    }
}

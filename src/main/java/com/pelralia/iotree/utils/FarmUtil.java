/*
 * Byte helpers: one formats a four-byte IPv4 address as dotted text, and two wrap
 * AES/CBC/PKCS5Padding encryption and decryption through AlgorithmCodec, using a text key.
 */
package com.pelralia.iotree.utils;

import java.io.UnsupportedEncodingException;

public final class FarmUtil {

    //把ip地址，转化为字符串的形式（0x01,0x02,0x03,0x04 ->1.2.3.4）
    public static String getIpAddress(byte[] address) {
        // Only exactly four bytes form an address here; null or any other length returns null.
        if (address == null || address.length != 4)
            return null;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Masking with 0xff prints each byte as unsigned, so (byte) 0xC0 prints as 192 instead
            // of -64.
            sb.append(address[i]&0xff);
            if (i != 3)
                sb.append(".");
        }
        return sb.toString();
    }

    public static byte[] encrypt(byte[] content, String key) {
        AlgorithmCodec codec = new AlgorithmCodec("AES", "CBC/PKCS5Padding");
        byte[] result = null;
        try {
            // The key's UTF-8 bytes are passed twice, once as the key and once as the IV. A null
            // key throws NullPointerException, and the caught encoding exception leaves the result
            // null.
            result = codec.encrypt(content, key.getBytes("UTF-8"), key.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    public static byte[] decrypt(byte[] data, String key) {
        AlgorithmCodec codec = new AlgorithmCodec("AES", "CBC/PKCS5Padding");
        byte[] result = null;
        try {
            // Reverses encrypt, so it needs the same key string. A null result can also mean the
            // UTF-8 lookup failed.
            result = codec.decrypt(data, key.getBytes("UTF-8"), key.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }
}

/*
 * Computes HMAC-SHA1 of a string under a string key and returns the digest as lowercase hex. toHex
 * can also be used on its own for any byte array.
 */
package com.welviro.sdk.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtil {

    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    public static String hmacSha1Hex(String secret, String data) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {

        // Key and data are both encoded as US-ASCII before hashing.
        SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes("US-ASCII"), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(keySpec);
        byte[] result = mac.doFinal(data.getBytes("US-ASCII"));
        return toHex(result);
    }

    public static String toHex(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            // Masking removes Java's byte sign, so each byte becomes 0..255 and gives two digits,
            // high nibble first. For example, byte -1 becomes 255 and then "ff".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }

        return new String(hexChars);
    }
}

/*
 * Produces an MD5 digest, as text, of a string encoded as UTF-8.
 */
package com.brivovex.sdk.union.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Cryptography {

    /**
     * md5摘要，小写十六进制
     */
    public static String md5(String source) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x gives two digits per byte and shows a negative byte as its unsigned value,
                // so -1 becomes "ff" and the 16-byte digest gives 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this only wraps an
            // exception that should not occur.
            throw new IllegalStateException(e);
        }
    }
}

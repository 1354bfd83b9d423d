/*
 * Hashes text with MD5 and returns the hash as hex, two digits per byte, so the result is always
 * 32 characters.
 */
package org.egret.android.util;

import java.security.MessageDigest;

/**
 * MD5 of a string's UTF-8 bytes as 32 lowercase hex digits.
 */
public class DigestUtil {

    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking drops the sign, so a byte of -1 becomes 255 and prints as "ff" rather
                // than a negative number.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            // Failures are rethrown unchecked, so callers need no try.
            throw new IllegalStateException(e);
        }
    }
}

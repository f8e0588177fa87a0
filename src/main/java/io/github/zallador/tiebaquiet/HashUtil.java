package io.github.zallador.tiebaquiet;

import java.security.MessageDigest;

public abstract class HashUtil {

    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            // SHA-256 gives 32 bytes, so the result is always 64 lowercase hex chars.
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The shift sign-extends negative bytes; the mask keeps only the high nibble.
                // Example: byte 0xAB (-85) gives "a" then "b".
                sb.append(HEX_DIGITS[(b >> 4) & 0xF]);
                sb.append(HEX_DIGITS[b & 0xF]);
            }
            return sb.toString();
        } catch (Throwable t) {
            throw new IllegalStateException("SHA-256 unavailable", t);
        }
    }
}

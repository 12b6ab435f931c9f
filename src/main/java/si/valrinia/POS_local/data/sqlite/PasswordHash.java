/*
 * Builds and checks stored local passwords. of() draws a fresh salt and hashes the password;
 * matches() splits a stored value and rehashes the candidate. Both go through digest() and hex().
 */
package si.valrinia.POS_local.data.sqlite;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Salted SHA-256 of an operator's local password, stored as {@code salt$hash} in hex.
 */
final class PasswordHash {

    private PasswordHash() {
    }

    static String of(String password) {
        // 16 random bytes give a 32-character hex salt, so a stored value is 32 + 1 + 64 = 97
        // characters.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltHex = hex(salt);
        return saltHex + "$" + hex(digest(saltHex, password));
    }

    /** False for a null hash: imported operators have no local password. */
    static boolean matches(String candidate, String storedHash) {
        if (candidate == null || storedHash == null) {
            return false;
        }
        // hex output never contains '$', so the first '$' separates salt from hash.
        int sep = storedHash.indexOf('$');
        if (sep < 0) {
            return false;
        }
        String saltHex = storedHash.substring(0, sep);
        // MessageDigest.isEqual compares the hex texts without stopping at the first differing
        // byte.
        return MessageDigest.isEqual(
                hex(digest(saltHex, candidate)).getBytes(StandardCharsets.US_ASCII),
                storedHash.substring(sep + 1).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] digest(String saltHex, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The salt is hashed as its hex text, not as raw bytes, which lets matches() reuse the
            // stored prefix unchanged.
            md.update(saltHex.getBytes(StandardCharsets.US_ASCII));
            return md.digest((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte prints its unsigned value in two digits, so -1 becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

/*
 * Classifies a string as a valid, invalid or non-EAN code: after trimming it must be 8, 12, 13 or
 * 14 ASCII digits, and the last digit must match the modulo-10 check digit of the rest.
 */
package si.valrinia.POS_local.barcode_scanning;

/**
 * EAN length check with the standard GS1 modulo-10 checksum.
 */
public final class Ean {

    private Ean() {}

    public enum Check { VALID, INVALID, NOT_EAN }

    public static Check check(String code) {
        if (code == null) return Check.NOT_EAN;
        String digits = code.trim();
        int length = digits.length();

        if (length != 8 && length != 12 && length != 13 && length != 14) return Check.NOT_EAN;
        for (int i = 0; i < length; i++) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') return Check.NOT_EAN;
        }

        int sum = 0;
        // Weights run from the right, starting at 3 for the digit next to the check digit.
        // Example: for "96385074", 7·3+0+5·3+8+3·3+6+9·3 = 86.
        for (int i = length - 2, position = 0; i >= 0; i--, position++) {
            int digit = digits.charAt(i) - '0';
            sum += position % 2 == 0 ? digit * 3 : digit;
        }
        // The outer modulo turns a sum ending in 0 into check digit 0; for 86 the expected digit
        // is 4, so "96385074" is VALID.
        int expected = (10 - sum % 10) % 10;
        int actual = digits.charAt(length - 1) - '0';
        return expected == actual ? Check.VALID : Check.INVALID;
    }
}

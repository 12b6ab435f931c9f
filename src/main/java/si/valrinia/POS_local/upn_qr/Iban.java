package si.valrinia.POS_local.upn_qr;

import java.math.BigInteger;

/**
 * IBAN helpers for the UPN QR: normal form, the Slovenian check (SI and 17 digits, mod 97) and the
 * printed groups of four.
 */
public final class Iban {

    private static final BigInteger MOD = BigInteger.valueOf(97);

    private Iban() {}

    /** Without spaces and upper-cased; null gives "". */
    public static String normalise(String iban) {
        if (iban == null) return "";
        return iban.replaceAll("\\s", "").toUpperCase();
    }

    public static boolean isValidSlovenian(String iban) {
        String n = normalise(iban);
        if (!n.matches("SI\\d{17}")) return false;
        // The country and check digits go to the end, letters become numbers (A = 10 ... Z = 35).
        String moved = n.substring(4) + n.substring(0, 4);
        StringBuilder digits = new StringBuilder();
        for (char c : moved.toCharArray()) {
            digits.append(Character.getNumericValue(c));
        }
        return new BigInteger(digits.toString()).mod(MOD).intValue() == 1;
    }

    /** "SI56 1910 0000 0123 438" */
    public static String grouped(String iban) {
        String n = normalise(iban);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n.length(); i += 4) {
            if (i > 0) out.append(' ');
            out.append(n, i, Math.min(i + 4, n.length()));
        }
        return out.toString();
    }
}

/*
 * Compares version strings by their leading dotted numeric part only, so any text suffix is
 * ignored. compare pads the shorter list with zeros: "1.2" against "1.2.0" gives 0, and "1.10"
 * against "1.9" gives 1 because 10 > 9.
 */
package si.valrinia.POS_local.update;

public class VersionNumber {

    private VersionNumber() {}

    public static boolean isParseable(String version) {
        return numericPrefix(version).length() > 0;
    }

    public static boolean isNewer(String candidate, String current) {
        return compare(candidate, current) > 0;
    }

    public static int compare(String a, String b) {
        int[] ai = parse(a);
        int[] bi = parse(b);
        int len = Math.max(ai.length, bi.length);
        for (int x = 0; x < len; x++) {
            int av = x < ai.length ? ai[x] : 0;
            int bv = x < bi.length ? bi[x] : 0;
            if (av != bv) return av < bv ? -1 : 1;
        }
        return 0;
    }

    private static int[] parse(String version) {
        String numeric = numericPrefix(version);
        // A string with no numeric prefix becomes an empty array, which compares as all zeros, so
        // "abc" equals "0".
        if (numeric.isEmpty()) return new int[0];
        String[] parts = numeric.split("\\.");
        int[] out = new int[parts.length];
        for (int x = 0; x < parts.length; x++) {
            try {
                out[x] = Integer.parseInt(parts[x]);
            } catch (NumberFormatException ex) {
                // Each part holds only digits, so this is reached only when a part exceeds the int
                // range. Such a part then counts as 0.
                out[x] = 0;
            }
        }
        return out;
    }

    // Leading run of digit groups separated by single dots, without a trailing dot.
    private static String numericPrefix(String version) {
        if (version == null) return "";
        String v = version.trim();
        int end = 0;
        boolean lastWasDigit = false;
        while (end < v.length()) {
            char digit = v.charAt(end);
            if (digit >= '0' && digit <= '9') { lastWasDigit = true; }
            else if (digit == '.' && lastWasDigit) { lastWasDigit = false; }
            else break;
            end++;
        }
        // Drops one trailing dot. For "1..2" the second dot stops the loop with end 2, giving "1."
        // and then "1".
        if (end > 0 && v.charAt(end - 1) == '.') end--;
        return end > 0 ? v.substring(0, end) : "";
    }
}

/*
 * Converts decimal money strings that use a comma or a dot into whole cents, and back; unparseable
 * or null input gives 0.
 */
package si.valrinia.POS_local.data.sqlite;

public final class Cents {

    private Cents() {
    }

    public static long parse(String amount) {
        if (amount == null) {
            return 0L;
        }

        // For example, "3,50 €" becomes "3.50" and parses to 350.
        String normalized = amount.replace(",", ".").replaceAll("[^\\d.\\-]", "");
        if (normalized.isEmpty() || "-".equals(normalized) || ".".equals(normalized)) {
            return 0L;
        }

        try {
            return Math.round(Double.parseDouble(normalized) * 100.0);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    public static String format(long cents) {
        long absolute = Math.abs(cents);
        // For example, -5 becomes "-0,05".
        return (cents < 0 ? "-" : "") + (absolute / 100) + "," + String.format("%02d", absolute % 100);
    }
}

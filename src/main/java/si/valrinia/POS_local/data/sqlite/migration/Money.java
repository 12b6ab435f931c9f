package si.valrinia.POS_local.data.sqlite.migration;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Parsing of amounts as they are written on documents and in the sifrant: "21.000,00", "9,5",
 * "12.50", "12,50 EUR". With both separators the last one is the decimal point; a lone comma or a
 * lone dot is the decimal point too, so "1.005" is 1.005. Several dots alone are grouping.
 */
public final class Money {

    private Money() {
    }

    /** Null for null, blank or unparseable input. */
    public static BigDecimal parseDecimal(String text) {
        if (text == null) {
            return null;
        }
        String s = text.replaceAll("[^0-9.,\\-]", "");
        if (s.isEmpty()) {
            return null;
        }
        int comma = s.lastIndexOf(',');
        int dot = s.lastIndexOf('.');
        if (comma >= 0 && dot >= 0) {
            char decimal = comma > dot ? ',' : '.';
            char grouping = comma > dot ? '.' : ',';
            s = s.replace(String.valueOf(grouping), "").replace(decimal, '.');
        } else if (comma >= 0) {
            s = s.indexOf(',') == comma ? s.replace(',', '.') : s.replace(",", "");
        } else if (dot >= 0 && s.indexOf('.') != dot) {
            s = s.replace(".", "");
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whole cents, rounded half up; null when the amount can't be read. */
    public static Long parseToCents(String text) {
        BigDecimal value = parseDecimal(text);
        return value == null ? null : value.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /** A quantity or percentage; {@code fallback} when it can't be read. */
    public static double parseRate(String text, double fallback) {
        BigDecimal value = parseDecimal(text);
        return value == null ? fallback : value.doubleValue();
    }

    /** Whole cents of an amount, rounded half up (through the double's shortest text form). */
    public static long toCents(double amount) {
        return BigDecimal.valueOf(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
    }
}

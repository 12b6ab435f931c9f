/*
 * Derives one matching key from an order row and from a Valrinia line, so both sides yield equal
 * strings for the same article. The key is the article code, the unit price after discount in
 * cents, and the comment. The row overloads read code, price, comment and discount by column
 * position. number parses decimals leniently, so bad input turns into 0 instead of an exception.
 */
package si.valrinia.POS_local.valrinia_sync;

import java.math.BigDecimal;
import java.math.RoundingMode;

import si.valrinia.POS_local.data.sqlite.Cents;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Builds the key that matches an order row to a Valrinia line: article code, net unit price and
 * comment, joined by the character with code 1.
 */
public final class MizaLineKey {

    private static final String SEP = String.valueOf((char) 1);

    private MizaLineKey() {
    }

    public static String of(String articleCode, long unitPriceCents, double discountPct, String comment) {
        return nullToEmpty(articleCode)
                + SEP + netCents(unitPriceCents, discountPct)
                + SEP + nullToEmpty(comment);
    }

    /**
     * A discount of zero or less keeps the list price, and 100 or more gives 0. Otherwise the
     * price is multiplied by (100 − pct) / 100 and rounded half up. For example, 199 cents at 15%
     * gives 16915 / 100 = 169.15, which rounds to 169.
     */
    public static long netCents(long listPriceCents, double discountPct) {
        if (discountPct <= 0) {
            return listPriceCents;
        }
        if (discountPct >= 100) {
            return 0;
        }
        return BigDecimal.valueOf(listPriceCents)
                .multiply(BigDecimal.valueOf(100).subtract(BigDecimal.valueOf(discountPct)))
                .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP)
                .longValue();
    }

    // order row columns: 0 code, 2 price, 8 comment, 9 discount
    public static long netCents(Row row) {
        // Same columns as of(Row). The price goes through Cents.parse, and the discount through
        // number.
        return netCents(Cents.parse(OrderLines.get(row, 2)),
                number(OrderLines.get(row, 9)));
    }

    public static String of(MizaState.MizaLine line) {
        return line == null ? "" : of(line.articleCode, line.unitPriceCents, line.discountPct, line.comment);
    }

    public static String of(Row row) {
        return row == null ? "" : of(
                OrderLines.get(row, 0),
                Cents.parse(OrderLines.get(row, 2)),
                number(OrderLines.get(row, 9)),
                OrderLines.get(row, 8));
    }

    /**
     * Accepts a comma as the decimal mark, so " 2,5 " gives 2.5. Null, blank or unparseable text
     * gives 0. "1.234,5" becomes "1.234.5", which fails and also gives 0.
     */
    public static double number(String text) {
        if (text == null) {
            return 0;
        }
        String cleaned = text.replace(",", ".").trim();
        if (cleaned.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(cleaned);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}

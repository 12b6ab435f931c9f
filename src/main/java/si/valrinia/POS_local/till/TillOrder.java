package si.valrinia.POS_local.till;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.pricing.BundlePricer;
import si.valrinia.POS_local.pricing.LinePricer;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * The open order of the current table, addressed by article code.
 *
 * <p>The order may hold several rows for one code, while the till screens treat a code as a
 * single line whose quantity changes. These helpers translate between the two, plus the savings
 * figure for the Seznam screen.
 */
public final class TillOrder {

    /**
     * Not instantiable; the order helpers below are static and work through the cursor passed in.
     */
    private TillOrder() {
    }

    /** Total quantity booked for the article with the given code. */
    public static BigDecimal quantityOf(ITableCursor cursor, String sifra) {
        // Counts every line of the code, free bundle lines included. A code not on the order gives
        // zero.
        BigDecimal total = BigDecimal.ZERO;
        for (int index : lineIndicesOf(cursor, sifra)) {
            total = total.add(quantityAt(cursor, index));
        }
        return total;
    }

    /** Index of the last line of the article that is not a free bundle line, or {@code -1}. */
    public static int lastLineIndexOf(ITableCursor cursor, String sifra) {
        // The indices come back in ascending order, so walking from the end finds the last line
        // first.
        ArrayList<Integer> lines = lineIndicesOf(cursor, sifra);
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (!isBundleFree(cursor, lines.get(i))) return lines.get(i);
        }
        return -1;
    }

    /**
     * Removes the last paid line of the article together with all of its free bundle lines, then
     * rebalances bundle pricing.
     *
     * @return {@code false} when the article has no paid line on the order.
     */
    public static boolean removeLast(ITableCursor cursor, String sifra) {
        // An article that has only free bundle lines counts as absent, and nothing is removed.
        int idx = lastLineIndexOf(cursor, sifra);
        if (idx == -1) return false;

        ArrayList<Integer> lines = lineIndicesOf(cursor, sifra);
        // Walks from the end so removing a line does not shift the indices still to be visited.
        for (int i = lines.size() - 1; i >= 0; i--) {
            int current = lines.get(i);
            // Keeps every paid line except the anchor. Free bundle lines of the code are all
            // removed, not only those that came with the anchor.
            if (current != idx && !isBundleFree(cursor, current)) continue;
            cursor.removeArticleFromOrderList(current);
        }
        // Bundle pricing depends on the remaining quantities, so it is redone after any removal.
        BundlePricer.rebalance(cursor);
        return true;
    }

    /** Whether {@link #removeLast} would remove a line that has already been sent. */
    public static boolean removeLastTouchesSent(ITableCursor cursor, String sifra) {
        int idx = lastLineIndexOf(cursor, sifra);
        if (idx == -1) return false;
        for (int index : lineIndicesOf(cursor, sifra)) {
            // Picks the same lines as removeLast; the two must stay in step.
            if (index == idx || isBundleFree(cursor, index)) {
                if (SentLines.isSent(cursor, index)) return true;
            }
        }
        return false;
    }

    /** Sum of the lowest allowed quantities over all lines of the article. */
    public static BigDecimal lowestQuantityOf(ITableCursor cursor, String sifra) {
        BigDecimal total = BigDecimal.ZERO;
        for (int index : lineIndicesOf(cursor, sifra)) {
            total = total.add(SentLines.lowestQuantityAt(cursor, index));
        }
        return total;
    }

    /**
     * Sets the total quantity for the article. An increase goes onto the last paid line; a
     * decrease is taken from the lines last to first, removing lines that are emptied.
     */
    public static void setQuantity(ITableCursor cursor, String sifra, BigDecimal target) {
        if (cursor == null) return;

        SentLines.change(cursor, () -> applyQuantity(cursor, sifra, target));
    }

    private static void applyQuantity(ITableCursor cursor, String sifra, BigDecimal target) {
        ArrayList<Integer> lines = lineIndicesOf(cursor, sifra);
        int anchor = lastLineIndexOf(cursor, sifra);
        // With no paid line there is nowhere to put an increase, so nothing changes, even when
        // free bundle lines exist.
        if (lines.isEmpty() || anchor == -1) return;

        BigDecimal delta = Quantity.round(target).subtract(quantityOf(cursor, sifra));
        if (delta.signum() > 0) {
            cursor.setAmount(anchor, Quantity.stored(quantityAt(cursor, anchor).add(delta)));
        } else {
            // Take the excess from the lines last to first, removing each line that is emptied.
            BigDecimal remaining = delta.negate();
            // A decrease can also take from free bundle lines. An increase only ever goes onto the
            // anchor.
            for (int i = lines.size() - 1; i >= 0 && remaining.signum() > 0; i--) {
                int index = lines.get(i);
                BigDecimal onLine = quantityAt(cursor, index);
                BigDecimal taken = onLine.min(remaining);
                // A line reading zero, including one whose amount cannot be parsed, is removed
                // without using up any of the excess.
                if (taken.compareTo(onLine) == 0) {
                    cursor.removeArticleFromOrderList(index);
                } else {
                    cursor.setAmount(index, Quantity.stored(onLine.subtract(taken)));
                }
                remaining = remaining.subtract(taken);
            }
        }

        BundlePricer.rebalance(cursor);
    }

    /**
     * Catalogue value minus the amount paid, summed over price-list and promotion lines;
     * zero when the result is not positive.
     */
    public static BigDecimal savings(ITableCursor cursor) {
        BigDecimal total = BigDecimal.ZERO;
        if (cursor == null) return total;

        try {
            ArrayList<Row> list = cursor.getOrderList();
            Row header = cursor.getHeaderRow();
            for (int i = 0; i < list.size(); i++) {
                Row row = list.get(i);
                LinePricing pricing = row.pricing;
                // Only lines that carry a catalogue price can show a saving.
                if (pricing == null || pricing.catalogueCents == null) continue;

                if (!pricing.isPriceList() && !pricing.isPromotion()) continue;

                try {
                    // Price 2.50, quantity 2, discount 10 and catalogue 300 cents give paid 4.50,
                    // catalogue 6.00 and a saving of 1.50.
                    BigDecimal qty = decimal(cursor.getAmount(i));
                    BigDecimal realPrice = decimal(OrderListHelper.GetValue_ByColumnName(row, header, "Cena z davkom"));
                    BigDecimal disc = decimal(cursor.getDiscount(i));
                    // The price paid for the line after the percentage discount, rounded to cents.
                    BigDecimal paid = realPrice.multiply(qty)
                            .multiply(BigDecimal.valueOf(100).subtract(disc))
                            .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                    BigDecimal catalogue = BigDecimal.valueOf(pricing.catalogueCents.longValue(), 2)
                            .multiply(qty).setScale(2, RoundingMode.HALF_UP);
                    // A line whose fields cannot be parsed is left out, and the other lines still
                    // count.
                    total = total.add(catalogue.subtract(paid));
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
            // If the list or header cannot be read, the whole figure is zero.
            return BigDecimal.ZERO;
        }

        // Lines priced above catalogue lower the sum; only the final total is clamped at zero.
        return total.signum() > 0 ? total : BigDecimal.ZERO;
    }

    private static BigDecimal decimal(String value) {
        // Accepts a decimal comma. Null or blank reads as zero; other text that is not a number
        // throws.
        String text = value == null ? "" : value.trim().replace(',', '.');
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    private static boolean isBundleFree(ITableCursor cursor, int index) {
        try {
            return LinePricing.isBundleFree(cursor.getOrderList().get(index).pricing);
        } catch (Exception e) {
            // A missing row or an out-of-range index reads as a paid line.
            return false;
        }
    }

    /**
     * Books one unit of the article at {@code barkoda} on the open order, prices the added line
     * and rebalances bundle pricing.
     *
     * @throws Exception when the table has no order open or the article cannot be resolved.
     */
    public static void add(ITableCursor cursor, String barkoda) throws Exception {
        if (cursor == null) throw new Exception("Miza ni odprta.");

        Row row = GGlobals.barkodaToRow(barkoda);
        cursor.addArticleOnOrderList(row);
        LinePricer.priceAddedLine(cursor, row);
        BundlePricer.rebalance(cursor);
    }

    /** Summed quantity per article code on the open order. */
    public static HashMap<String, BigDecimal> quantitiesByCode(ITableCursor cursor) {
        HashMap<String, BigDecimal> result = new HashMap<>();
        if (cursor == null || GGlobals.sifrantArtiklovHeaderRow == null) return result;

        int codeIdx = OrderListHelper.parseColumnIndex(GGlobals.sifrantArtiklovHeaderRow, "\u0160ifra artikla");
        if (codeIdx < 0) return result;

        ArrayList<Row> list = cursor.getOrderList();
        if (list == null) return result;

        for (int i = 0; i < list.size(); i++) {
            Row row = list.get(i);
            if (row == null || row.columns == null || row.columns.size() <= codeIdx) continue;
            // Separator rows are skipped and codes are trimmed, as in lineIndicesOf, so these
            // totals match quantityOf.
            if ("SEPARATION".equals(row.columns.get(0).getValue())) continue;

            String sifra = row.columns.get(codeIdx).getValue().trim();
            BigDecimal current = result.get(sifra);
            result.put(sifra, (current == null ? BigDecimal.ZERO : current).add(quantityAt(cursor, i)));
        }
        return result;
    }

    /** Units booked on the order as a whole. */
    public static BigDecimal totalQuantity(ITableCursor cursor) {
        if (cursor == null) return BigDecimal.ZERO;
        try {
            return cursor.getTotalKolicinaOfArticlesOnOrderList();
        } catch (Exception e) {
            // Falls back to summing every row's amount, reading unparsable amounts as zero.
            BigDecimal total = BigDecimal.ZERO;
            ArrayList<Row> list = cursor.getOrderList();
            if (list == null) return total;
            for (int i = 0; i < list.size(); i++) total = total.add(quantityAt(cursor, i));
            return total;
        }
    }

    private static ArrayList<Integer> lineIndicesOf(ITableCursor cursor, String sifra) {
        ArrayList<Integer> result = new ArrayList<>();
        // Until the article header row is loaded, every code looks absent from the order.
        if (cursor == null || sifra == null || GGlobals.sifrantArtiklovHeaderRow == null) return result;

        int codeIdx = OrderListHelper.parseColumnIndex(GGlobals.sifrantArtiklovHeaderRow, "\u0160ifra artikla");
        if (codeIdx < 0) return result;

        ArrayList<Row> list = cursor.getOrderList();
        if (list == null) return result;

        String wanted = sifra.trim();
        for (int i = 0; i < list.size(); i++) {
            Row row = list.get(i);
            if (row == null || row.columns == null || row.columns.size() <= codeIdx) continue;
            if ("SEPARATION".equals(row.columns.get(0).getValue())) continue;
            // Codes are compared trimmed on both sides.
            if (wanted.equals(row.columns.get(codeIdx).getValue().trim())) result.add(i);
        }
        return result;
    }

    private static BigDecimal quantityAt(ITableCursor cursor, int index) {
        try {
            return Quantity.parse(cursor.getAmount(index));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}

/*
 * Keeps the "pay X, get Y" free lines of an open document in step with the price-list rules.
 * rebalance turns the cursor rows into BundlePlan.Line values, and BundlePlan.freeTargets decides
 * how many units of each code are free. settle then edits the cursor for each code: it shrinks or
 * grows the paid rows and leaves one free row carrying the target, or none when the target is
 * zero, so the code's total quantity stays the same. Manual-price rows and separator rows are
 * skipped, and a code is left untouched if any of its other rows has a quantity that is not a
 * whole positive number.
 */
package si.valrinia.POS_local.pricing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Vzdržuje brezplačne vrstice dokumenta po pravilih "plačaj X, dobi Y".
 */
public final class BundlePricer {

    // Popust brezplačne vrstice.
    private static final String FREE_DISCOUNT = "100";

    private BundlePricer() { }

    /**
     * Na novo razporedi brezplačne in plačane enote v dokumentu.
     */
    public static void rebalance(ITableCursor cursor) {
        // A null cursor means there is no document to rebalance; otherwise the work runs inside
        // SentLines.change.
        if (cursor == null) return;
        SentLines.change(cursor, () -> rebalanceNow(cursor));
    }

    private static void rebalanceNow(ITableCursor cursor) {
        try {
            final List<PriceList> lists = PriceLists.applying();
            // Returns before reading any rows when no enabled price list has bundle rules.
            if (!anyBundle(lists)) return;

            final List<Row> rows = cursor.getOrderList();
            final Row header = cursor.getHeaderRow();
            if (rows == null || header == null) return;

            final List<BundlePlan.Line> lines = new ArrayList<BundlePlan.Line>();
            for (int index = 0; index < rows.size(); index++) {
                final Row row = rows.get(index);
                // Separator rows are not articles, so they never enter the plan.
                if (isSeparation(row)) continue;
                final String code = LinePricer.code(row, header);
                final Long catalogue = catalogueOf(row, code);
                lines.add(new BundlePlan.Line(code,
                        wholeQuantity(cursor, index),
                        LinePricing.isBundleFree(row.pricing),
                        isManual(row),
                        // Brez cene je artikel najdražji.
                        catalogue == null ? Long.MAX_VALUE : catalogue));
            }

            final String partner = LinePricer.partnerCode(cursor);
            final PriceMoment now = PriceMoment.now();

            // Najdena pravila po kodi, za kasnejšo uskladitev vrstic.
            final Map<String, BundlePlan.Match> matches =
                    new HashMap<String, BundlePlan.Match>();

            // The callback stores each rule it finds by code. freeTargets only returns codes that
            // got a rule, so settle below always receives the match that LinePricing.bundleFree
            // needs for its new free row.
            final Map<String, Integer> targets = BundlePlan.freeTargets(lines, new BundlePlan.Rules() {
                @Override
                public BundlePlan.Match ruleFor(String code) {
                    BundlePlan.Match m = BundlePlan.ruleFor(
                            lists, partner, code,
                            LinePricer.categoriesOf(code), now);
                    if (m != null) matches.put(code, m);
                    return m;
                }
            });

            // Each code is settled separately. Any exception ends the loop, and edits already made
            // to earlier codes stay on the cursor.
            for (Map.Entry<String, Integer> target : targets.entrySet()) {
                settle(cursor, target.getKey(), target.getValue(),
                        matches.get(target.getKey()), partner);
            }
        } catch (Exception ignored) {
            // Napake pri preračunu se tiho prezrejo.
        }
    }

    /**
     * Uskladi vrstice artikla {@code code}, da je brezplačnih natanko {@code target}
     * enot v eni vrstici, ostale pa so plačane.
     */
    private static void settle(ITableCursor cursor, String code, int target,
                               BundlePlan.Match match, String partnerCode) {
        final List<Row> paid = new ArrayList<Row>();
        final List<Row> free = new ArrayList<Row>();
        int quantity = 0, freeBefore = 0;
        final Row header = cursor.getHeaderRow();
        final List<Row> rows = cursor.getOrderList();

        // One bad quantity makes the whole code unsafe to redistribute, so the loop returns
        // without any edit.
        for (int index = 0; index < rows.size(); index++) {
            Row row = rows.get(index);
            if (isSeparation(row) || isManual(row)) continue;
            if (!code.equals(LinePricer.code(row, header))) continue;

            // Ob necelih količinah artikla ne spreminjamo.
            Integer unitsWorth = wholeQuantity(cursor, index);
            if (unitsWorth == null) return;
            quantity += unitsWorth;
            (LinePricing.isBundleFree(row.pricing) ? free : paid).add(row);
            if (LinePricing.isBundleFree(row.pricing)) freeBefore += unitsWorth;
        }

        // Že usklajeno.
        if (freeBefore == target && free.size() == (target == 0 ? 0 : 1)) return;

        // targets only holds codes that freeTargets saw on non-manual rows, and this loop skips
        // the same rows, so at least one of the two lists is non-empty here.
        final Row template = !paid.isEmpty() ? paid.get(paid.size() - 1) : free.get(0);
        final Long catalogue = catalogueOf(template, code);
        if (catalogue == null) return;
        // The copy is taken before any edit, so later changes to the template row cannot leak into
        // inserted rows.
        final Row prototype = template.deepCopy();

        final int free_cartDesired = target;
        final int paidBefore_cartDesired = quantity - freeBefore;
        // Example: one paid row of 7 under pay 2, get 1 gives target (7/3)*1 = 2. Then paidBefore
        // is 7 and the paid goal is 5, so 2 paid units are taken away here and later added back as
        // one free row of 2.
        final int paid_cartDesired = quantity - free_cartDesired;

        if (paid_cartDesired < paidBefore_cartDesired) {
            // Odvečne plačane enote odvzemamo od zadnjih plačanih vrstic naprej.
            int j_metaIterator = paid.size() - 1, take = 0,
                    need = paidBefore_cartDesired - paid_cartDesired;

            // Starting from the last paid row, each row either gives up part of its amount or is
            // removed whole once it would drop to zero. The index is looked up again each pass
            // because a removal shifts the rows after it.
            while (j_metaIterator >= 0 && need > 0) {
                final Row row = paid.get(j_metaIterator);
                final int idx = LinePricer.indexOf(cursor.getOrderList(), row);
                final int available = wholeQuantity(cursor, idx);

                take = Math.min(available, need);

                if (take == available) {
                    cursor.removeArticleFromOrderList(idx);
                } else {
                    cursor.setAmount(idx, String.valueOf(available - take));
                }

                need -= take;
                j_metaIterator--;
            }
        } else if (paid_cartDesired > paidBefore_cartDesired) {
            final int miss = paid_cartDesired - paidBefore_cartDesired;
            // Extra paid units go onto the last paid row. When there is none, a new paid row is
            // placed where the first free row stood, which pushes that free row down one place.
            if (!paid.isEmpty()) {
                final int idx = LinePricer.indexOf(cursor.getOrderList(), paid.get(paid.size() - 1));
                cursor.setAmount(idx, String.valueOf(wholeQuantity(cursor, idx) + miss));
            } else {
                // Nova plačana vrstica pred prvo brezplačno.
                final Row copy = fresh(prototype);
                final int referencePoint = LinePricer.indexOf(cursor.getOrderList(), free.get(0));
                cursor.getOrderList().add(referencePoint, copy);
                LinePricer.apply(cursor, referencePoint, code, catalogue, partnerCode);
                cursor.setComment(referencePoint, "");
                cursor.setAmount(referencePoint, String.valueOf(miss));
            }
        }

        // A zero target means no free row may remain.
        if (target == 0) {
            for (Row row : free) {
                cursor.removeArticleFromOrderList(LinePricer.indexOf(cursor.getOrderList(), row));
            }
            return;
        }

        if (!free.isEmpty()) {
            // Ostane le prva brezplačna vrstica.
            final Row row = free.get(0);
            // Surplus free rows are removed from the second one on. The index of each is looked up
            // anew because every removal shifts later rows.
            for (int k = 1; k < free.size(); k++) {
                cursor.removeArticleFromOrderList(LinePricer.indexOf(cursor.getOrderList(), free.get(k)));
            }
            cursor.setAmount(LinePricer.indexOf(cursor.getOrderList(), row), String.valueOf(target));
        } else {
            // Nova brezplačna vrstica za zadnjo plačano vrstico artikla.
            final Row freeCopy = fresh(prototype);
            // lastIndexOf skips free rows, so the new free row lands right after the last paid row
            // of this code. If there is none, it goes at the end of the list.
            final int lastPaid = lastIndexOf(cursor, code, header),
                    at = lastPaid < 0 ? cursor.getOrderList().size() : lastPaid + 1;
            cursor.getOrderList().add(at, freeCopy);
            // The row shows the catalogue price with a 100% discount, and the pricing object
            // records the match that made it free.
            cursor.applyPricing(at, LinePricer.format(catalogue), FREE_DISCOUNT,
                    LinePricing.bundleFree(catalogue, match));
            cursor.setComment(at, "");
            cursor.setAmount(at, String.valueOf(target));
        }
    }

    /**
     * Clearing pricing drops the template's price and free flag, so the caller's apply or
     * applyPricing sets them fresh.
     */
    private static Row fresh(Row fromThis) {
        final Row row = fromThis.deepCopy();
        row.pricing = null;
        return row;
    }

    private static int lastIndexOf(ITableCursor cursor, String code, Row header) {
        List<Row> rows = cursor.getOrderList();
        for (int index = rows.size() - 1; index >= 0; index--) {
            Row row = rows.get(index);
            if (isSeparation(row) || LinePricing.isBundleFree(row.pricing)) continue;
            if (code.equals(LinePricer.code(row, header))) return index;
        }
        return -1;
    }

    /** Ali ima kateri od vklopljenih cenovnikov pravila skupin. */
    private static boolean anyBundle(List<PriceList> lists) {
        // Only enabled lists count; a disabled list's rules never trigger a rebalance.
        if (lists == null) return false;
        for (PriceList list : lists) {
            if (list != null && list.enabled && !list.bundles().isEmpty()) return true;
        }
        return false;
    }

    /** Kataloška cena vrstice ali, če je vrstica nima, trenutna cena artikla. */
    private static Long catalogueOf(Row row, String code) {
        if (row.pricing != null && row.pricing.catalogueCents != null) {
            return row.pricing.catalogueCents;
        }
        // Rows without a stored catalogue price fall back to the article's current price. This can
        // still be null, which makes settle leave the code as it is.
        return LinePricer.catalogueNow(code);
    }

    /** Ali je ceno vrstice vnesel operater. */
    private static boolean isManual(Row row) {
        return row.pricing != null && row.pricing.isManual();
    }

    private static boolean isSeparation(Row row) {
        return row == null || row.columns == null || row.columns.isEmpty()
                || "SEPARATION".equals(row.columns.get(0).getValue());
    }

    /** Količina kot celo pozitivno število ali {@code null}. */
    private static Integer wholeQuantity(ITableCursor cursor, int index) {
        try {
            // A decimal comma is accepted, so "3,0" reads as 3.
            BigDecimal quantity = new BigDecimal(cursor.getAmount(index).trim().replace(',', '.'));
            // Zero, negative and fractional amounts give null. "2.5" has scale 1, while "3.00"
            // strips to 3 with scale 0 and passes.
            if (quantity.signum() <= 0 || quantity.stripTrailingZeros().scale() > 0) return null;
            // Amounts beyond the int range make intValueExact throw, and the catch turns that into
            // null.
            return quantity.intValueExact();
        } catch (Exception ignored) {
            return null;
        }
    }
}

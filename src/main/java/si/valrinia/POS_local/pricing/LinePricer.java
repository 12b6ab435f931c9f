package si.valrinia.POS_local.pricing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantMerger;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.sqlite.migration.Money;
import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillCatalogue;

/**
 * Prices document lines from the catalogue price and the applying price lists.
 *
 * <p>A line is priced when it joins the document ({@link #priceAddedLine}), when the buyer of
 * an open document changes ({@link #repriceForBuyer}) and when it is reset on request
 * ({@link #resetLine}).
 *
 * <p>Every price carries a {@link LinePricing} tag saying what produced it. Lists come from
 * {@link PriceLists#applying()}, which is empty when the price list module is not licensed.
 */
public final class LinePricer {

    /**
     * Column names as the header row spells them. Values are looked up by name, so these must
     * match the document's columns exactly.
     */
    private static final String PRICE = "Cena z davkom";
    private static final String DISCOUNT = "Popust";
    private static final String SIFRA = "\u0160ifra artikla";

    /**
     * Maps an article code to the ids of the sifrant categories that show it. It is rebuilt
     * whenever the sifrant store's revision moves on, and categoriesOf guards it with the class
     * lock.
     */
    private static Map<String /*article code*/, Set<String> /*category ids*/> categoriesByCode = null;
    private static int builtForRevision = -1;

    private LinePricer() {
    }

    /**
     * Prices a line that has just joined the document, from the catalogue price on the line and
     * the buyer's price rules. Does nothing when the line is not in the document or carries no
     * readable price.
     */
    public static void priceAddedLine(ITableCursor cursor, Row added) {
        try {
            if (cursor == null || added == null) return;
            List<Row> rows = cursor.getOrderList();
            // The line is found by identity, not equality, so two lines with the same article and
            // price are never confused. The search runs from the end, where a line that has just
            // joined usually sits.
            int index = indexOf(rows, added);
            if (index < 0) return;

            // A line whose price cell is empty or unparseable is left exactly as it joined.
            Long catalogue = cents(value(added, cursor.getHeaderRow(), PRICE));
            if (catalogue == null) return;

            apply(cursor, index, code(added, cursor.getHeaderRow()), catalogue, partnerCode(cursor));
        } catch (Exception ignored) {
            // pricing must never stop a line from joining the document with what it was already carrying
        }
    }

    /**
     * Reprices an open document after its buyer has changed.
     *
     * <p>Separation rows and lines already sent are left as they are, as are lines whose price
     * was set by hand or is bundle-free (see {@link #catalogueOf}).
     */
    public static void repriceForBuyer(ITableCursor cursor) {
        if (cursor == null) return;
        // Read once, so every line of the document is priced for the same buyer.
        String partnerCode = partnerCode(cursor);
        List<Row> rows = cursor.getOrderList();
        Row header = cursor.getHeaderRow();
        if (rows == null || header == null) return;

        // Quantities already sent, indexed like rows. A line with anything sent keeps its price.
        double[] sed = SentLines.sentPerLine(cursor);
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row == null || row.columns == null || row.columns.isEmpty()) continue;
            if ("SEPARATION".equals(row.columns.get(0).getValue()) || sed[i] > 0) continue;

            try {
                Long catalogue = catalogueOf(row, header);
                if (catalogue == null) continue;
                apply(cursor, i, code(row, header), catalogue, partnerCode);
            } catch (Exception ignored) {
                // this line: skip it
            }
        }
    }

    /**
     * Prices a line again from its recorded catalogue price, or from what the catalogue says
     * now when none is recorded. Returns {@code false} for bundle-free lines, when no catalogue
     * price is known, or on failure.
     */
    public static boolean resetLine(ITableCursor cursor, int index) {
        if (cursor == null) return false;
        try {
            Row row = cursor.getOrderList().get(index);
            // Bundle-free lines are never reset from here.
            if (LinePricing.isBundleFree(row.pricing)) return false;
            Row header = cursor.getHeaderRow();
            String code = code(row, header);

            // The recorded catalogue price wins over today's, so a reset returns to the basis the
            // line was priced on. A hand-set price keeps that record too (see LinePricing.manual).
            Long catalogue = known(row) ? row.pricing.catalogueCents : null;
            if (catalogue == null) catalogue = catalogueNow(code);
            if (catalogue == null) return false;

            apply(cursor, index, code, catalogue, partnerCode(cursor));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The unit price an article would get on a new line for this buyer now, or {@code null}
     * when the catalogue does not have it.
     */
    public static BigDecimal defaultUnitPrice(ITableCursor cursor, String code) {
        Long catalogue = catalogueNow(code);
        if (catalogue == null) return null;
        PriceResolver.Resolution r = resolve(code, catalogue, partnerCode(cursor));
        // With no rule the catalogue price stands. A discount rule also leaves the catalogue price
        // here, because the percentage is not folded into the unit price. For example, 1234 cents
        // gives 12.34.
        long cents = r == null ? catalogue : r.unitPriceCents;
        return BigDecimal.valueOf(cents, 2);
    }

    // ------------------------------------------------------------------

    static void apply(ITableCursor cursor, int index, String code, long catalogue, String partnerCode) {
        // A fixed-price rule yields its own price with discount 0. A discount rule keeps the
        // catalogue price and carries the percentage separately.
        PriceResolver.Resolution resolution = resolve(code, catalogue, partnerCode);
        if (resolution == null) {
            // Without a rule the line shows the catalogue price with discount "0".
            cursor.applyPricing(index, format(catalogue), "0", LinePricing.catalogue(catalogue));
        } else {
            cursor.applyPricing(index, format(resolution.unitPriceCents),
                    String.valueOf(resolution.discountPct), LinePricing.priceList(catalogue, resolution));
        }
    }

    private static PriceResolver.Resolution resolve(String code, long catalogue, String partnerCode) {
        return PriceResolver.resolve(PriceLists.applying(), partnerCode, code,
                categoriesOf(code), catalogue, PriceMoment.now());
    }

    /**
     * The catalogue price a line is priced from, or {@code null} when it must be left alone:
     * a manual or bundle-free price, an unknown article, or an untagged line whose price or
     * discount differs from the current catalogue.
     */
    private static Long catalogueOf(Row row, Row header) {
        if (row.pricing != null) {
            if (row.pricing.isManual() || row.pricing.bundleFree) return null;
            if (row.pricing.catalogueCents != null) return row.pricing.catalogueCents;
        }

        String code = code(row, header);
        Long catalogue = catalogueNow(code);
        if (catalogue == null) return null;

        // Untagged lines count as untouched only while they still show the catalogue price
        // with no discount.
        if (row.pricing == null) {
            Long amount = cents(value(row, header, PRICE));
            String discount = value(row, header, DISCOUNT).trim();
            boolean untouched = amount != null && amount.longValue() == catalogue.longValue()
                    && (discount.isEmpty() || "0".equals(discount));
            if (!untouched) return null;
        }
        return catalogue;
    }

    private static boolean known(Row row) {
        return row.pricing != null && row.pricing.catalogueCents != null;
    }

    /** Current catalogue price of an article, in cents; {@code null} when the catalogue does not have it. */
    static Long catalogueNow(String code) {
        BigDecimal price = TillCatalogue.defaultPrice(code);
        if (price == null) return null;
        // Cents are rounded half up: 12.345 becomes 1234.5 and then 1235.
        return price.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /** The sifrant categories an article appears in — what category price rules match against. */
    static Set<String> categoriesOf(String code) {
        synchronized (LinePricer.class) {
            // Rebuilt when the sifrant store reports a new revision. When the sifrant cannot be
            // loaded, an empty index is cached until the revision changes.
            if (categoriesByCode == null || builtForRevision != TouchscreenSifrantStore.revision()) {
                categoriesByCode = buildCategoryIndex();
                builtForRevision = TouchscreenSifrantStore.revision();
            }
            Set<String> result = categoriesByCode.get(code == null ? "" : code.trim());
            // The set returned is the index's own, so callers must not change it. Unknown or null
            // codes get an empty set.
            return result == null ? Collections.<String>emptySet() : result;
        }
    }

    private static Map<String, Set<String>> buildCategoryIndex() {
        Map<String, Set<String>> index = new HashMap<>();
        TouchscreenSifrant sifrant = TouchscreenSifrantStore.load();
        if (sifrant == null || sifrant.getCategories() == null) return index;

        for (SifrantCategory category : sifrant.getCategories()) {
            if (category == null || category.getTiles() == null) continue;
            for (SifrantTile tile : category.getTiles()) {
                if (tile == null || tile.getCode() == null) continue;
                String code = tile.getCode().trim();
                add(index, code, category.getId());
                // A line may carry either of two spellings of the same code.
                add(index, TouchscreenSifrantMerger.canonicalCodeOf(code), category.getId());
            }
        }
        return index;
    }

    private static void add(Map<String, Set<String>> index, String code, String categoryId) {
        // Empty codes and missing category ids are not indexed. An article on several tiles of one
        // category is recorded once.
        if (code == null || code.isEmpty() || categoryId == null) return;
        Set<String> ids = index.get(code);
        if (ids == null) {
            ids = new HashSet<>();
            index.put(code, ids);
        }
        ids.add(categoryId);
    }

    /** The customer code the cursor is selling to, {@code null} for none. */
    static String partnerCode(ITableCursor cursor) {
        try {
            Partner partner = cursor.getPartner();
            // Trimmed, and null when there is no partner or no code. Any failure while reading the
            // partner counts as no buyer.
            return partner == null || partner.getSifra() == null ? null : partner.getSifra().trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    static int indexOf(List<Row> rows, Row wanted) {
        if (rows == null) return -1;
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i) == wanted) return i;
        }
        return -1;
    }

    static String code(Row row, Row header) {
        return value(row, header, SIFRA).trim();
    }

    private static String value(Row row, Row header, String columnName) {
        try {
            String v = OrderListHelper.GetValue_ByColumnName(row, header, columnName);
            // Never null, so callers can trim without checking. A missing column reads as "".
            return v == null ? "" : v;
        } catch (Exception ignored) {
            return "";
        }
    }

    private static Long cents(String amount) {
        if (amount == null || amount.trim().isEmpty()) return null;
        // An unparseable amount counts as no price at all.
        if (Money.parseDecimal(amount) == null) return null;
        return Money.parseToCents(amount);
    }

    /** Formats cents as "units,cents" independently of the locale. */
    static String format(long cents) {
        long abs = Math.abs(cents);
        // The sign is handled apart, so the remainder is never negative: -5 gives "-0,05" and 1234
        // gives "12,34".
        return (cents < 0 ? "-" : "") + (abs / 100) + "," + String.format(Locale.ROOT, "%02d", abs % 100);
    }
}

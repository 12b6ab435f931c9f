package si.valrinia.POS_local.kiosk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.till.TillCatalogue;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.seznam.SeznamLine;

/**
 * The kiosk's open order, kept on a table cursor of its own.
 */
public final class KioskCart {

    /** The table the kiosk's order is kept on. */
    static final int TABLE = 0;

    private static ITableCursor cursor;

    /** Whether the guest has already been offered the upsell. */
    private static boolean upsellOffered;

    private KioskCart() {
    }

    /**
     * The cursor of the kiosk's table, created on first use.
     *
     * @return the cursor the order is built on
     */
    static synchronized ITableCursor cursor() throws Exception {
        if (cursor == null) {
            GPersistentCurrentTable.Set(TABLE);

            cursor = GGlobals.tableCursorFactoryCreate(TABLE);
        }

        return cursor;
    }

    /**
     * Adds one of an article to the order.
     *
     * @param ident the article
     */
    static void add(String ident) throws Exception {
        TillOrder.add(cursor(), ident);
    }

    /**
     * Sets the quantity of an article; negative quantities count as zero.
     *
     * @param ident the article
     * @param quantity the new quantity
     */
    static void setQuantity(String ident, int quantity) throws Exception {
        TillOrder.setQuantity(cursor(), ident, BigDecimal.valueOf(Math.max(0, quantity)));
    }

    /**
     * The quantity the order holds of an article.
     *
     * @param ident the article
     * @return the quantity, 0 if it cannot be read
     */
    static int quantityOf(String ident) {
        try {
            return TillOrder.quantityOf(cursor(), TillCatalogue.sifraOf(ident)).intValue();
        } catch (Exception gone) {
            return 0;
        }
    }

    /** What the order holds, one item per article. */
    static List<Item> items() {
        Map<String,Item> byCode = new LinkedHashMap<>();

        for (SeznamLine line : lines()) {
            if (line.separation || !line.readable) {
                continue;
            }

            // Lines of the same article are merged.
            Item sofar = byCode.get(line.code);

            int quantity = line.quantity.intValue() + (sofar == null ? 0 : sofar.quantity);
            BigDecimal value = line.discountedTotal()
                    .add(sofar == null ? BigDecimal.ZERO : sofar.total);

            byCode.put(line.code, new Item(line.code, line.name, quantity, value));
        }

        return new ArrayList<>(byCode.values());
    }

    /**
     * The categories of the articles on the order, in the order they appear.
     *
     * @return the non-empty categories of what the order holds
     */
    static Set<String> categories() {
        Set<String> names = new LinkedHashSet<>();

        for (SeznamLine line : lines()) {
            if (!line.separation && !line.category.isEmpty()) {
                names.add(line.category);
            }
        }

        return names;
    }

    /**
     * How many units the order holds.
     *
     * @return the sum of quantities, 0 if it cannot be read
     */
    static int unitCount() {
        try {
            return TillOrder.totalQuantity(cursor()).intValue();
        } catch (Exception gone) {
            return 0;
        }
    }

    /**
     * The total of the order.
     *
     * @return the total so far, ZERO if it cannot be read
     */
    static BigDecimal total() {
        try {
            return cursor().getSumOfArticlesOnOrderList();
        } catch (Exception gone) {
            return BigDecimal.ZERO;
        }
    }

    static boolean isEmpty() {
        return unitCount() == 0;
    }

    static boolean wasUpsellOffered() {
        return upsellOffered;
    }

    static void markUpsellOffered() {
        upsellOffered = true;
    }

    /** Empties the order. */
    static synchronized void clear() {
        upsellOffered = false;

        try {
            ITableCursor current = cursor();

            current.clearOrderList();
            current.flush();
        } catch (Exception gone) {
            // Nothing to clear.
        }
    }

    /**
     * Forgets the cursor entirely, so the next use creates a new one.
     */
    static synchronized void forget() {
        cursor = null;
        upsellOffered = false;
    }

    private static List<SeznamLine> lines() {
        try {
            return SeznamLine.read(cursor());
        } catch (Exception gone) {
            return new ArrayList<>();
        }
    }

    /**
     * One article on the order.
     */
    public static final class Item {

        public final String code;
        public final String name;
        public final int quantity;

        /** The total after discounts. */
        public final BigDecimal total;

        Item(String code, String name, int quantity, BigDecimal total) {
            this.code = code;
            this.name = name;
            this.quantity = quantity;
            this.total = total;
        }
    }
}

/*
 * Works out which parts of a table's lines are already held as sent to Valrinia, and refuses edits
 * that would reduce them. sentPerLine spreads the held quantity for each item key over the
 * matching lines in list order. The cursor-based helpers answer per-line questions from that
 * array. change runs an edit, compares line quantities before and after it, and restores the
 * earlier lines when a held quantity would shrink. Quantities are doubles compared within SLACK.
 */
package si.valrinia.POS_local.order_finishing;

import android.content.Context;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Locks edits to lines already sent to Valrinia. Without the MIZE_SYNC licence, every check
 * reports nothing sent, so no edit is blocked.
 */
public final class SentLines {
    public static final String LINE_LOCKED =
            "Postavka je že poslana v Valrinia. Spremenite ali odstranite jo lahko samo na blagajni Valrinia.";
    public static final String TABLE_LOCKED =
            "Na mizi so postavke, ki so že poslane v Valrinia. Mizo lahko izpraznite samo na blagajni Valrinia.";
    public static final String MOVE_LOCKED =
            "Miza je poslana v Valrinia. Prestavite jo na blagajni Valrinia.";

    /**
     * Tolerance for double comparisons. A held or remaining amount up to 0.005 counts as nothing.
     */
    private static final double SLACK = 0.005;

    private SentLines() {}

    /**
     * Returns one value per line, and lines with no match keep 0. For example, held {A:3} with two
     * A lines of quantity 2 gives [2, 1], because the first line uses up 2 of the 3. Separator and
     * null rows are skipped. Null lines give an empty array.
     */
    public static double[] sentPerLine(List<Row> lines, Map<String, Double> held) {
        double[] sent = new double[lines == null ? 0 : lines.size()];
        if (lines == null || held == null || held.isEmpty()) {
            return sent;
        }
        Map<String, Double> remaining = new HashMap<>(held);
        for (int i = 0; i < lines.size(); i++) {
            Row row = lines.get(i);
            if (row == null || OrderLines.isSeparator(row)) {
                continue;
            }
            String key = NarociloSent.key(row);
            Double left = remaining.get(key);
            if (left == null || left <= SLACK) {
                continue;
            }
            double quantity = NarociloSent.quantity(row);
            double here = Math.min(quantity, left);
            sent[i] = here;
            remaining.put(key, left - here);
        }
        return sent;
    }

    /**
     * Only held quantities that were present before the edit are protected. For example, with held
     * A=3 and A=5 before, dropping A to 3 is allowed, but dropping it to 2 returns true because 2
     * < 3 - SLACK.
     */
    public static boolean takesSomethingSent(List<Row> before, List<Row> after, Map<String, Double> held) {
        if (held == null || held.isEmpty()) {
            return false;
        }
        Map<String, Double> was = NarociloSent.quantities(before);
        Map<String, Double> now = NarociloSent.quantities(after);
        for (Map.Entry<String, Double> entry : held.entrySet()) {
            double sent = entry.getValue() == null ? 0 : entry.getValue();
            double covered = Math.min(sent, valueOf(was, entry.getKey()));
            if (covered > SLACK && valueOf(now, entry.getKey()) < covered - SLACK) {
                return true;
            }
        }
        return false;
    }

    private static double valueOf(Map<String, Double> quantities, String key) {
        Double value = quantities.get(key);
        return value == null ? 0 : value;
    }

    private static boolean licensed() {
        return Licence.allows(LicensedModule.MIZE_SYNC);
    }

    public static boolean anySent(ITableCursor cursor) {
        if (cursor == null || !licensed()) {
            return false;
        }
        for (Double quantity : NarociloSent.held(cursor.getTableIndex()).values()) {
            if (quantity != null && quantity > SLACK) {
                return true;
            }
        }
        return false;
    }

    public static double[] sentPerLine(ITableCursor cursor) {
        List<Row> lines = cursor == null ? null : cursor.getOrderList();
        if (lines == null || !licensed()) {
            return new double[lines == null ? 0 : lines.size()];
        }
        return sentPerLine(lines, NarociloSent.held(cursor.getTableIndex()));
    }

    /**
     * Recomputes the whole per-line array on each call. An out-of-range index returns 0 rather
     * than throwing.
     */
    public static double sentAt(ITableCursor cursor, int index) {
        if (cursor == null || !licensed()) {
            return 0;
        }
        List<Row> lines = cursor.getOrderList();
        if (lines == null || index < 0 || index >= lines.size()) {
            return 0;
        }
        return sentPerLine(lines, NarociloSent.held(cursor.getTableIndex()))[index];
    }

    public static boolean isSent(ITableCursor cursor, int index) {
        return sentAt(cursor, index) > SLACK;
    }

    /**
     * Rounds HALF_UP to two decimals, so a held 1.234 gives 1.23. Anything within SLACK gives
     * zero.
     */
    public static BigDecimal lowestQuantityAt(ITableCursor cursor, int index) {
        double sent = sentAt(cursor, index);
        if (sent <= SLACK) {
            return BigDecimal.ZERO;
        }
        return BigDecimal.valueOf(sent).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Returns false without running the edit when the cursor is null. Without the licence or with
     * nothing held, the edit runs unchecked.
     */
    public static boolean change(ITableCursor cursor, Runnable change) {
        if (cursor == null) {
            return false;
        }
        Map<String, Double> held = licensed() ? NarociloSent.held(cursor.getTableIndex()) : new HashMap<>();
        if (held.isEmpty()) {
            change.run();
            return true;
        }
        // Deep copies are needed because the edit may change the row objects in place, and the
        // comparison needs their earlier quantities.
        List<Row> before = new ArrayList<>();
        for (Row row : cursor.getOrderList()) {
            before.add(row == null ? null : row.deepCopy());
        }
        change.run();
        if (!takesSomethingSent(before, cursor.getOrderList(), held)) {
            return true;
        }
        // Restores the list in place and flushes the cursor, so the rejected edit does not stay in
        // the cursor's order list.
        List<Row> live = cursor.getOrderList();
        live.clear();
        live.addAll(before);
        cursor.flush();
        return false;
    }

    public static void sayLineLocked(Context context) {
        say(context, LINE_LOCKED);
    }

    public static void sayTableLocked(Context context) {
        say(context, TABLE_LOCKED);
    }

    public static void sayMoveLocked(Context context) {
        say(context, MOVE_LOCKED);
    }

    /**
     * A null context is ignored, so callers without a context lose only the message.
     */
    private static void say(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}

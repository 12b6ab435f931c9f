package si.valrinia.POS_local.order_finishing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.valrinia_sync.MizaLineKey;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.Cents;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.Quantity;

/**
 * Remembers, per table on the device, which quantities of each line of a "Naročilo" have already
 * been sent to MIZA, so that a later synchronization sends only what is new or what has grown.
 * The record is cleared with {@link #forget(int)}.
 */
public final class NarociloSent {

    /**
     * Both "T<table>" (quantities sent) and "T<table>_AT" (pending stamp) are stored under this
     * file name.
     */
    private static final String FILE = "VALRINIA_SYNC_SENT";
    // A stored record of any other version is ignored.
    private static final int VERSION = 2;

    private NarociloSent() {
    }

    /** What has to be added to MIZA, reconciled against what has already been sent. */
    public static List<Row> toSend(List<Row> current, Map<String, Double> alreadySent) {

        List<Row> out = new ArrayList<>();
        if (current == null) return out;

        // A copy, so the caller's map is not changed. Rows with the same key draw it down in list
        // order.
        Map<String, Double> remaining = alreadySent == null ? new HashMap<>() : new HashMap<>(alreadySent);

        for (Row row : current) {

            if (row == null || OrderLines.isSeparator(row)) continue;

            String key = key(row);
            double quantity = quantity(row);
            // Example: sent {A:3}, rows A=2 and A=2. The first row leaves 1 remaining; the second
            // is sent with quantity 1.
            double done = remaining.containsKey(key) ? remaining.get(key) : 0D;

            if (done >= quantity) {
                // This line has been sent already: draw down what is recorded as sent.
                remaining.put(key, done - quantity);
            } else {
                // Whatever is left for this key is used up by this row, so later rows with the
                // same key are sent whole.
                remaining.put(key, 0D);
                if (done <= 0D) {
                    // Nothing of this article has been sent yet, so send the whole row.
                    out.add(row.deepCopy());
                } else {
                    // Send only the part that has not been sent yet.
                    Row diff = row.deepCopy();
                    // Column 7 holds the quantity; the difference keeps the row's decimal comma if
                    // it had one.
                    OrderLines.set(diff, 7, format(quantity - done, OrderLines.get(row, 7)));
                    out.add(diff);
                }
            }
        }

        return out;
    }

    /** The quantity of each article on the current list, keyed the way MIZA recognizes a line. */
    public static Map<String, Double> quantities(List<Row> current) {
        // Rows sharing a key are summed, so A=1 and A=2 give A=3. Keys keep their first-seen
        // order.
        Map<String, Double> recorded = new LinkedHashMap<>();
        if (current == null) return recorded;
        for (Row row : current) {
            if (row == null || OrderLines.isSeparator(row)) continue;
            String key = key(row);
            double have = recorded.containsKey(key) ? recorded.get(key) : 0D;
            recorded.put(key, have + quantity(row));
        }
        return recorded;
    }

    /** What has been sent before together with what is being sent now. */
    public static Map<String, Double> plus(Map<String, Double> sent, List<Row> adding) {
        // A copy, so sent is not changed. Keys found only in adding are appended after the
        // existing ones.
        Map<String, Double> total = sent == null ? new LinkedHashMap<>() : new LinkedHashMap<>(sent);
        for (Map.Entry<String, Double> adds : quantities(adding).entrySet()) {
            double have = total.containsKey(adds.getKey()) ? total.get(adds.getKey()) : 0D;
            total.put(adds.getKey(), have + adds.getValue());
        }
        return total;
    }

    /** The key under which MIZA recognizes the article of a line. */
    static String key(Row row) {
        return MizaLineKey.of(row);
    }

    /**
     * Copies of the lines as they are sent to Valrinia: every non-separator line gets its net
     * price in column 2 and "0" in column 9.
     */
    public static List<Row> asSentToValrinia(List<Row> lines) {
        List<Row> document = new ArrayList<>();
        if (lines == null) return document;
        for (Row line : lines) {
            if (line == null) continue;
            Row out = line.deepCopy();
            if (!OrderLines.isSeparator(out)) {
                // price without tax
                OrderLines.set(out, 2, Cents.format(MizaLineKey.netCents(line)));
                OrderLines.set(out, 9, "0");
            }
            document.add(out);
        }
        return document;
    }

    static double quantity(Row row) {
        return MizaLineKey.number(OrderLines.get(row, 7));
    }

    static String format(double value, String like) {
        // NaN and infinity are written as text because BigDecimal.valueOf throws
        // NumberFormatException for them.
        String text = (Double.isNaN(value) || Double.isInfinite(value)) ? String.valueOf(value)
                : Quantity.stored(BigDecimal.valueOf(value));
        // If the sample value uses a decimal comma, the point in the result becomes a comma too.
        return like != null && like.contains(",") ? text.replace('.', ',') : text;
    }

    public static Map<String, Double> held(int table) {
        String json = GPersistentString.Get(FILE, key(table));
        if (json == null || json.isEmpty()) return new LinkedHashMap<>();
        // Unparsable JSON gives an empty map, the same as no record, so every line counts as
        // unsent.
        try {
            Record record = GsonProvider.get().fromJson(json, Record.class);
            // Records of another version are ignored.
            if (record == null || record.v != VERSION || record.lines == null) {
                return new LinkedHashMap<>();
            }
            return record.lines;
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    public static void remember(int table, Map<String, Double> lines) {
        Record record = new Record();
        record.v = VERSION;
        // A null map is stored as an empty one.
        record.lines = new LinkedHashMap<>(lines == null ? new LinkedHashMap<>() : lines);
        GPersistentString.Set(FILE, key(table), GsonProvider.get().toJson(record));
    }

    public static void forget(int table) {
        // held reads an empty string as "nothing sent". The pending stamp is cleared as well.
        GPersistentString.Set(FILE, key(table), "");
        settled(table);
    }

    /**
     * The stamp left by {@link #markPending(int, String)} for the table; empty or {@code null}
     * when nothing is pending.
     */
    public static String pendingSince(int table) {
        return GPersistentString.Get(FILE, key(table) + "_AT");
    }

    /** Marks the table as pending with the given stamp, or "?" when there is none. */
    public static void markPending(int table, String stamp) {
        // "?" makes a table marked without a stamp still read as non-empty in pendingSince.
        GPersistentString.Set(FILE, key(table) + "_AT", stamp == null || stamp.isEmpty() ? "?" : stamp);
    }

    public static void settled(int table) {
        GPersistentString.Set(FILE, key(table) + "_AT", "");
    }

    private static String key(int table) {
        return "T" + table;
    }

    private static class Record {
        int v;
        /**
         * Stored by field name. Renaming a field, like changing VERSION, makes held return empty
         * for existing records.
         */
        LinkedHashMap<String, Double> lines;
    }
}

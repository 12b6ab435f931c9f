/*
 * Follows a table billed on this device from the close request to its release. billed adds a
 * request to the queue, marks the table closing, records the request's file name and clears the
 * table's done mark, then starts a background upload. upload writes the queued requests as JSON
 * files into FOLDER. carriedOut lists that folder and marks a table done once its uploaded file
 * has vanished. releaseClosed then drops done tables that Valrinia no longer lists as open. All
 * four values are persistent strings that are read, changed and rewritten whole.
 */
package si.valrinia.POS_local.valrinia_sync;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

/**
 * Tracks tables billed here until Valrinia has closed them. QUEUE holds requests not yet uploaded,
 * TABLES the tables still closing, FILES table=file of each table's latest request, DONE the
 * closing tables whose request was taken. All writes go through LOCK.
 */
public final class MizaClosing {

    /**
     * Server folder that receives request files and that carriedOut lists to see which ones were
     * taken.
     */
    public static final String FOLDER = "Mize_zapiranje";

    private static final String FILE = "VALRINIA_SYNC_CLOSING";
    private static final String QUEUE = "QUEUE";
    private static final String TABLES = "TABLES";
    private static final String FILES = "FILES";
    private static final String DONE = "DONE";
    /**
     * Serializes each read-modify-write of the persisted values. Without it, a background upload
     * and a new billing could each save a stale queue over the other's.
     */
    private static final Object LOCK = new Object();

    private MizaClosing() {
    }

    /**
     * Catches Throwable, so no failure while queuing, errors included, reaches the billing code
     * that calls this.
     */
    public static void billed(ITableCursor tableCursor, OrderViewModel order) {
        try {
            doBilled(tableCursor, order);
        } catch (Throwable ex) {
            Log.w("ValriniaSync", "close request not queued", ex);
        }
    }

    private static void doBilled(ITableCursor tableCursor, OrderViewModel order) {
        if (tableCursor == null) {
            return;
        }
        if (!ValriniaSyncSettings.isEnabled()) {
            return;
        }
        // Tables for which SentLines reports nothing sent get no request at all.
        if (!SentLines.anySent(tableCursor)) {
            return;
        }
        int table = tableCursor.getTableIndex();
        FursFiscalData furs = GPersistentFursData.GetOrNull();
        // Built outside the lock. Device id and tax number are empty when no fiscal data is
        // stored. The order list is copied into a new ArrayList before use.
        MizaCloseRequest request = MizaCloseRequest.of(
                table,
                furs == null ? "" : furs.getElectronicDeviceId(),
                furs == null ? "" : furs.getTaxnum(),
                invoiceOf(order),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                ValriniaSyncSettings.lastReadAt(),
                new ArrayList<>(tableCursor.getOrderList()));
        // Queue, closing set, waiting file and done set are updated together under one lock, so
        // carriedOut never sees a closing table without its file.
        synchronized (LOCK) {
            List<MizaCloseRequest> queue = queue();
            queue.add(request);
            saveQueue(queue);
            Set<Integer> closing = closingTables();
            closing.add(table);
            GPersistentString.Set(FILE, TABLES, ValriniaSyncSettings.formatTables(closing));
            Map<Integer, String> waiting = waitingFiles();
            // Billing a table again replaces its older file name, so only the latest request is
            // watched.
            waiting.put(table, fileName(request));
            saveWaiting(waiting);
            Set<Integer> done = doneTables();
            // Clearing done makes a table billed again wait for its new request to be taken, even
            // if the previous one already was.
            done.remove(table);
            GPersistentString.Set(FILE, DONE, ValriniaSyncSettings.formatTables(done));
        }
        Log.i("ValriniaSync", "miza " + table + ": billed here, close request queued");
        // Each billing starts its own thread. upload holds LOCK throughout, so overlapping threads
        // run one after another, and a later one finds the queue already empty.
        new Thread(MizaClosing::upload, "MizaClosing").start();
    }

    /**
     * Reads the persisted set without LOCK, so it sees whichever full value was last saved.
     */
    public static boolean isClosing(int tableIndex) {
        return closingTables().contains(tableIndex);
    }

    public static Set<Integer> closingTables() {
        return ValriniaSyncSettings.parseTables(GPersistentString.Get(FILE, TABLES));
    }

    /**
     * Takes the tables Valrinia lists as open. A table leaves the closing set once it is done and
     * no longer open.
     */
    public static void releaseClosed(Set<Integer> openInValrinia) {
        synchronized (LOCK) {
            Set<Integer> closing = closingTables();
            // Nothing to release, so the persisted values stay untouched.
            if (closing.isEmpty()) {
                return;
            }
            Set<Integer> done = doneTables();
            Set<Integer> now = release(closing, done, openInValrinia);
            for (Integer table : closing) {
                if (!now.contains(table)) {
                    Log.i("ValriniaSync", "miza " + table + ": closed in Valrinia");
                }
            }
            GPersistentString.Set(FILE, TABLES, ValriniaSyncSettings.formatTables(now));
            GPersistentString.Set(FILE, DONE, ValriniaSyncSettings.formatTables(done));
        }
    }

    // A table stops closing once its request was taken and Valrinia no longer lists it as open.
    static Set<Integer> release(Set<Integer> closing, Set<Integer> done, Set<Integer> openInValrinia) {
        // Example: closing {3,5,7}, done {5,7} and open {7} give {3,7}. Table 3 is not done yet, 5
        // is done and not open, and 7 is still open.
        Set<Integer> still = new TreeSet<>();
        for (Integer table : closing) {
            boolean open = openInValrinia != null && openInValrinia.contains(table);
            if (open || !done.contains(table)) {
                still.add(table);
            }
        }
        // Trims the caller's done set in place to the tables still closing; releaseClosed then
        // saves the trimmed set.
        done.retainAll(still);
        return still;
    }

    /**
     * Errors are logged at debug level only, since the check runs again on a later call.
     */
    public static void carriedOut() {
        try {
            doCarriedOut();
        } catch (Exception ex) {
            Log.d("ValriniaSync", "close requests not checked: " + ex.getMessage());
        }
    }

    // A request file that has disappeared from the server folder was taken by Valrinia.
    private static void doCarriedOut() throws Exception {
        if (closingTables().isEmpty()) {
            return;
        }
        IDataAccessor data = DataAccessorSingleton.getInstance();
        if (data == null) {
            return;
        }
        // onServer stays null when no file is waiting, and the second block reads null as having
        // no listing.
        Set<String> onServer = null;
        Set<String> uploaded = new HashSet<>();
        synchronized (LOCK) {
            if (!waitingFiles().isEmpty()) {
                onServer = new HashSet<>(names(data.Search(FOLDER, ".json")));
                // Only files already uploaded when the listing was taken can be judged by it.
                uploaded.addAll(waitingFiles().values());
                for (MizaCloseRequest request : queue()) {
                    uploaded.remove(fileName(request));
                }
            }
        }
        // The lock was released between the blocks, so state is read again here. A table billed in
        // between keeps waiting because its new file is not in uploaded.
        synchronized (LOCK) {
            Map<Integer, String> waiting = waitingFiles();
            Set<Integer> done = doneTables();
            boolean changed = false;
            for (Integer table : closingTables()) {
                String file = waiting.get(table);
                if (file == null) {
                    // A closing table with no recorded file counts as done at once. add returns
                    // false when the table is already present, so changed flips only on a real
                    // change.
                    changed |= done.add(table);
                    continue;
                }
                // Without a listing, while its file is still listed, or if its file was not
                // uploaded when listed, the table keeps waiting.
                if (onServer == null || onServer.contains(file) || !uploaded.contains(file)) {
                    continue;
                }
                waiting.remove(table);
                done.add(table);
                changed = true;
                Log.i("ValriniaSync", "miza " + table + ": close request taken");
            }
            if (changed) {
                saveWaiting(waiting);
                GPersistentString.Set(FILE, DONE, ValriniaSyncSettings.formatTables(done));
            }
        }
    }

    private static Set<Integer> doneTables() {
        return ValriniaSyncSettings.parseTables(GPersistentString.Get(FILE, DONE));
    }

    private static List<String> names(List<String> found) {
        return found == null ? new ArrayList<>() : found;
    }

    /**
     * Parses "table=file" pairs. An entry with no '=', one starting with '=', or one with a
     * non-numeric table is skipped. For example, "4=a.json,x=b.json,=c" gives {4=a.json}.
     */
    private static Map<Integer, String> waitingFiles() {
        Map<Integer, String> waiting = new TreeMap<>();
        String stored = GPersistentString.Get(FILE, FILES);
        if (stored == null) {
            return waiting;
        }
        for (String part : stored.split(",")) {
            int sign = part.indexOf('=');
            if (sign <= 0) {
                continue;
            }
            try {
                int table = Integer.parseInt(part.substring(0, sign).trim());
                String file = part.substring(sign + 1).trim();
                waiting.put(table, file);
            } catch (NumberFormatException ignored) {
            }
        }
        return waiting;
    }

    /**
     * Entries with an empty file name are not written. An empty map is saved as an empty string,
     * which waitingFiles reads back as empty.
     */
    private static void saveWaiting(Map<Integer, String> waiting) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Integer, String> entry : waiting.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        GPersistentString.Set(FILE, FILES, text.toString());
    }

    /**
     * Uploads queued requests in order and stops at the first failure, so later requests wait
     * behind it. With three queued and the second failing, only the first leaves the queue.
     */
    public static void upload() {
        synchronized (LOCK) {
            List<MizaCloseRequest> queue = queue();
            if (queue.isEmpty()) {
                return;
            }
            IDataAccessor data = DataAccessorSingleton.getInstance();
            if (data == null) {
                return;
            }
            List<MizaCloseRequest> left = new ArrayList<>(queue);
            for (MizaCloseRequest request : queue) {
                try {
                    data.UploadWithOverwrite("/" + FOLDER + "/" + fileName(request),
                            GsonProvider.get().toJson(request));
                    // Removes this exact instance from the copy, because the loop cannot change
                    // the list it iterates.
                    left.remove(request);
                    Log.i("ValriniaSync", "miza " + request.tableNumber + ": close request uploaded");
                } catch (Exception ex) {
                    Log.d("ValriniaSync", "close request not uploaded yet: " + ex.getMessage());
                    break;
                }
            }
            saveQueue(left);
        }
    }

    static String fileName(MizaCloseRequest request) {
        // Colons and dashes are dropped and the space becomes a dash, so the stamp reads
        // yyyyMMdd-HHmmss. Table 12 with id prefix "ab12cd34" ends in "-Miza_12-ab12cd34.json".
        String stamp = request.issuedAt.replace(":", "").replace("-", "").replace(" ", "-");
        String shortId = request.id.length() > 8 ? request.id.substring(0, 8) : request.id;
        return stamp + "-Miza_" + request.tableNumber + "-" + shortId + ".json";
    }

    /**
     * Premise, device and invoice number are joined with dashes, and a null part becomes empty.
     * With all three null the result is "--".
     */
    private static String invoiceOf(OrderViewModel order) {
        if (order == null) {
            return "";
        }
        return nullToEmpty(order.getBusinessPremiseId())
                + "-" + nullToEmpty(order.getElectronicDeviceId())
                + "-" + nullToEmpty(order.getInvoiceNumber());
    }

    /**
     * A stored queue that cannot be parsed is treated as empty, and the next saveQueue overwrites
     * it.
     */
    private static List<MizaCloseRequest> queue() {
        String stored = GPersistentString.Get(FILE, QUEUE);
        if (stored == null || stored.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            java.lang.reflect.Type type = new TypeToken<List<MizaCloseRequest>>() {}.getType();
            List<MizaCloseRequest> read = GsonProvider.get().fromJson(stored, type);
            return read == null ? new ArrayList<>() : read;
        } catch (Exception ex) {
            Log.w("ValriniaSync", "close queue unreadable, dropped", ex);
            return new ArrayList<>();
        }
    }

    /**
     * An empty queue is stored as an empty string, which queue() reads back as an empty list.
     */
    private static void saveQueue(List<MizaCloseRequest> queue) {
        GPersistentString.Set(FILE, QUEUE,
                queue == null || queue.isEmpty() ? "" : GsonProvider.get().toJson(queue));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}

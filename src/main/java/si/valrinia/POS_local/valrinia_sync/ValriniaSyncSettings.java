/*
 * Keeps the sync switch, the last seen open tables and the last read time as persistent strings
 * under the VALRINIA_SYNC prefix. It also defines the comma-separated table-set format that
 * MizaClosing uses. Sync counts as enabled only when the product is not a kiosk, the licence
 * allows the module, and the stored switch is "1".
 */
package si.valrinia.POS_local.valrinia_sync;

import java.util.Set;
import java.util.TreeSet;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.data.persistent.GPersistentString;

public final class ValriniaSyncSettings {

    public static final String PREFIX = "VALRINIA_SYNC";

    private static final String ENABLED = "VALRINIA_SYNC_ENABLED";
    private static final String LAST_SEEN = "VALRINIA_SYNC_LAST_SEEN_MIZE";
    private static final String LAST_READ_AT = "VALRINIA_SYNC_LAST_READ_AT";

    private ValriniaSyncSettings() {
    }

    public static boolean isEnabled() {
        return availableHere() && isSwitchedOn();
    }

    public static boolean availableHere() {
        return !Product.isKiosk() && Licence.allows(LicensedModule.MIZE_SYNC);
    }

    public static boolean isSwitchedOn() {
        // Any value other than "1", including one never set, means off.
        return "1".equals(GPersistentString.Get(PREFIX, ENABLED));
    }

    public static void setEnabled(boolean enabled) {
        GPersistentString.Set(PREFIX, ENABLED, enabled ? "1" : "0");
    }

    public static Set<Integer> lastSeenOpenMize() {
        return parseTables(GPersistentString.Get(PREFIX, LAST_SEEN));
    }

    public static void setLastSeenOpenMize(Set<Integer> tables) {
        GPersistentString.Set(PREFIX, LAST_SEEN, formatTables(tables));
    }

    public static String lastReadAt() {
        return GPersistentString.Get(PREFIX, LAST_READ_AT);
    }

    public static void setLastReadAt(String readAt) {
        // Null is stored as an empty string.
        GPersistentString.Set(PREFIX, LAST_READ_AT, readAt == null ? "" : readAt);
    }

    /**
     * Returns a sorted set. Blank parts and non-numbers are skipped, and duplicates collapse. For
     * example, " 3, x,,5,3" gives {3,5}.
     */
    static Set<Integer> parseTables(String stored) {
        Set<Integer> tables = new TreeSet<>();
        if (stored == null) {
            return tables;
        }
        for (String part : stored.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                tables.add(Integer.parseInt(trimmed));
            } catch (NumberFormatException ignored) {
            }
        }
        return tables;
    }

    /**
     * Writes tables in ascending order and skips null entries, so {7,2} becomes "2,7". A null or
     * empty set gives "", which parseTables reads back as empty.
     */
    static String formatTables(Set<Integer> tables) {
        if (tables == null || tables.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (Integer table : new TreeSet<>(tables)) {
            if (table == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(table);
        }
        return text.toString();
    }
}

/*
 * Reads and writes per-table settings for the Mize screen. Names and colours come from the store
 * wrapped by PersistentTableIdxToTableParams, keyed by the table index as a string. They go
 * through params, which turns a missing entry or a failing lookup into null, so callers fall back
 * to a default label or the -1 colour. Colours pass through legacy before use and are compared as
 * #RRGGBB strings. Occupancy is stored separately as a JSON map of table index to flag under
 * TABLE_COLOR and is read with Gson.
 */
package si.valrinia.POS_local.till;

import android.graphics.Color;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.elements_fragment.DataFactory;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity.PersistentTableIdxToTableParams;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity.TableParams;

/** Table names, colours and occupancy for the till's Mize screen. */
public final class TillTables {

    private TillTables() {
    }

    public static int count() {
        return DataFactory.tableCount();
    }

    public static String label(int index) {
        TableParams params = params(index);
        // A missing entry, a null name or a whitespace-only name gives the fallback, so index 3
        // gives "Miza 3". A non-blank name is returned untrimmed.
        if (params == null || params.getName() == null || params.getName().trim().isEmpty()) {
            return "Miza " + index;
        }
        return params.getName();
    }

    /** Stored default colour of the table; {@code -1} when none is stored. */
    public static int color(int index) {
        TableParams params = params(index);
        return params == null ? -1 : legacy(params.getDefaultColor());
    }

    /** Stored default colour of the table as a {@code #RRGGBB} string. */
    public static String colorHex(int index) {
        return hex(color(index));
    }

    /** The colours of all other tables that have one, in {@code #RRGGBB} form. */
    public static Set<String> colorsInUseElsewhere(int index) {
        Set<String> used = new HashSet<>();
        // Tables are indexed 0 to count()-1, and the given table is skipped so its own colour is
        // not reported as taken.
        for (int i = 0; i < count(); i++) {
            if (i == index) continue;
            int color = color(i);
            if (color != -1) used.add(hex(color));
        }
        return used;
    }

    /** Maps a few stored colours onto their replacements; others are returned unchanged. */
    private static int legacy(int color) {
        switch (color) {
            case -15226225:
                return Color.parseColor("#2A837F");
            case -6244584:
                return Color.parseColor("#717D2E");
            case -6143505:
                return Color.parseColor("#816BAE");
            case -3051264:
                return Color.parseColor("#977021");
            case -1483574:
                return Color.parseColor("#9F5FA3");
            default:
                return color;
        }
    }

    private static String hex(int color) {
        // The mask drops the alpha byte and keeps the low 24 bits, so colours that differ only in
        // alpha give the same string; -1 gives "#FFFFFF".
        return String.format(Locale.ROOT, "#%06X", 0xFFFFFF & color);
    }

    /** Stores the table's name and colour. */
    public static void rename(int index, String name, int color) {
        // Overwrites any stored name and colour for this index; the colour is stored as given, and
        // legacy is applied only when it is read back through color.
        new PersistentTableIdxToTableParams().Set(String.valueOf(index), new TableParams(name, color));
    }

    /** Table index to whether it is occupied, as stored under {@code TABLE_COLOR}. */
    public static Map<Integer, Boolean> occupancy() {
        HashMap<Integer, Boolean> occupied = new HashMap<>();
        String json = GPersistentString.Get("TABLE_COLOR");
        // A missing value, unparsable JSON and a JSON null all end in an empty map, so callers
        // never get null.
        if (json == null || json.isEmpty()) return occupied;
        try {
            Type type = new TypeToken<HashMap<Integer, Boolean>>() {}.getType();
            HashMap<Integer, Boolean> stored = GsonProvider.get().fromJson(json, type);
            return stored == null ? occupied : stored;
        } catch (Exception e) {
            return occupied;
        }
    }

    public static Set<Integer> occupiedTables() {
        Set<Integer> result = new HashSet<>();
        for (Map.Entry<Integer, Boolean> entry : occupancy().entrySet()) {
            // Null keys and entries whose flag is false or null are left out.
            if (entry.getKey() != null && Boolean.TRUE.equals(entry.getValue())) result.add(entry.getKey());
        }
        return result;
    }

    private static TableParams params(int index) {
        try {
            PersistentTableIdxToTableParams store = new PersistentTableIdxToTableParams();
            return store.Contains(String.valueOf(index)) ? store.Get(String.valueOf(index)) : null;
        } catch (Exception e) {
            return null;
        }
    }
}

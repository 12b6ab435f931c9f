/*
 * Records in SharedPreferences that a provisioning import has happened, plus the CSV of what was
 * imported.
 */
package si.valrinia.POS_local.data.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import si.valrinia.POS_local.GGlobals;

/**
 * Persists the record of a provisioning import, so later launches can tell
 * that the workplace was already set up.
 */
public class GPersistentProvisioning {

    public static final String PREF_PROVISIONING = "PREF_PROVISIONING";

    private static final String KEY_RECORD = "record";
    private static final String KEY_IMPORTED = "imported";

    /**
     * Only the key's presence counts, not the stored boolean.
     */
    synchronized public static boolean RecordExists() {
        return prefs().contains(KEY_RECORD);
    }

    synchronized public static String GetImported() {
        return prefs().getString(KEY_IMPORTED, "");
    }

    /**
     * Both keys go in one edit and are committed together, so RecordExists and GetImported agree.
     */
    synchronized public static void Set(String importedCsv) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putBoolean(KEY_RECORD, true);
        editor.putString(KEY_IMPORTED, importedCsv);
        editor.commit();
    }

    private static SharedPreferences prefs() {
        return GGlobals.APPLICATION_CONTEXT.getSharedPreferences(PREF_PROVISIONING, Context.MODE_PRIVATE);
    }
}

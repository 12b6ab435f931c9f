package si.valrinia.POS_local.data.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import si.valrinia.POS_local.GGlobals;

/**
 * The index of the table the till is working on; 0, the first table, when none was chosen.
 */
public class GPersistentCurrentTable {

    public static final String PREF = "PREF_CURRENT_TABLE";

    synchronized public static int Get() {
        SharedPreferences sharedPrefs = GGlobals.APPLICATION_CONTEXT.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sharedPrefs.getInt(PREF, 0);
    }

    synchronized public static void Set(int table) {
        SharedPreferences sharedPrefs = GGlobals.APPLICATION_CONTEXT.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        sharedPrefs.edit().putInt(PREF, table).apply();
    }

}

/*
 * Stores the app mode as one string in its own SharedPreferences file, keyed by the same name. Get
 * returns whatever was saved. Set writes with commit, so the value is on disk before it returns.
 * Both methods lock on the class.
 */
package si.valrinia.POS_local.data.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import si.valrinia.POS_local.GGlobals;

public class GPersistentAppMode {

    public static final String PREF_APP_MODE = "PREF_APP_MODE";
    public static final String VALRINIA = "valrinia";
    public static final String STANDALONE = "standalone";
    
    /**
     * Returns "" when no mode was ever set, which matches neither VALRINIA nor STANDALONE.
     */
    synchronized public static String Get() {
        SharedPreferences sharedPrefs = GGlobals.APPLICATION_CONTEXT.getSharedPreferences(PREF_APP_MODE, Context.MODE_PRIVATE);
        return sharedPrefs.getString(PREF_APP_MODE, "");
    }

    synchronized public static void Set(String mode) {
        SharedPreferences sharedPrefs = GGlobals.APPLICATION_CONTEXT.getSharedPreferences(PREF_APP_MODE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(PREF_APP_MODE,mode);
        editor.commit();
    }

}

/*
 * Thin wrappers over SharedPreferences strings. The one-name overloads use a preferences file
 * named after the key itself. The two-name overloads let several keys share one file. Reads return
 * "" when nothing is stored.
 */
package si.valrinia.POS_local.data.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import si.valrinia.POS_local.GGlobals;

public class GPersistentString {

    private static final String PREF_APPLICATION_MODE = "PREF_APPLICATION_MODE";

    synchronized public static String Get(String VARIABLE_NAME) {
        SharedPreferences sharedPrefs = GGlobals.APPLICATION_CONTEXT.getSharedPreferences(VARIABLE_NAME, Context.MODE_PRIVATE);
        return sharedPrefs.getString(VARIABLE_NAME, "");
    }

    /**
     * apply writes to disk in the background, but a Get in the same process sees the new value at
     * once.
     */
    synchronized public static void Set(String VARIABLE_NAME, String value) {
        SharedPreferences sharedPrefs = GGlobals.APPLICATION_CONTEXT.getSharedPreferences(VARIABLE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(VARIABLE_NAME,value);
        editor.apply();
    }

    synchronized public static String Get(String FILE_NAME, String VARIABLE_NAME) {
        SharedPreferences sharedPrefs = GGlobals.APPLICATION_CONTEXT.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sharedPrefs.getString(VARIABLE_NAME, "");
    }

    synchronized public static void Set(String FILE_NAME, String VARIABLE_NAME, String value) {
        SharedPreferences sharedPrefs = GGlobals.APPLICATION_CONTEXT.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(VARIABLE_NAME, value);
        editor.apply();
    }

}

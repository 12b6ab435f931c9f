/*
 * Stores the touchscreen item list as one raw string in its own preferences file through
 * GPersistentString.
 */
package si.valrinia.POS_local.data.persistent;

public class GPersistentTouchscreenSifrant {

    public static final String PREF = "PREF_TOUCHSCREEN_SIFRANT";

    synchronized public static String Get() {
        return GPersistentString.Get(PREF);
    }

    synchronized public static void Set(String sifrant) {
        GPersistentString.Set(PREF, sifrant);
    }

}

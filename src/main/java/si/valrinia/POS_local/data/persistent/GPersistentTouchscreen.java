package si.valrinia.POS_local.data.persistent;

/**
 * The raw touchscreen configuration as downloaded from the server. "" when none was downloaded.
 * The edited layout is kept apart, in GPersistentTouchscreenSifrant and the CategoryStore.
 */
public class GPersistentTouchscreen {

    public static final String PREF = "PREF_TOUCHSCREEN";

    synchronized public static String Get() {
        return GPersistentString.Get(PREF);
    }

    synchronized public static void Set(String touchscreen) {
        GPersistentString.Set(PREF, touchscreen);
    }

}

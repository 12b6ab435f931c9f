package si.valrinia.POS_local.common.touchscreen_sifrant;

import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;

/**
 * The "switched to own view" flag for the local touchscreen layout, and the decisions around it.
 *
 * Adopting the server layout or publishing the own one turns the flag off.
 */
public class OwnTouchscreenLayout {
    public static final String PREF = "PREF_TOUCHSCREEN_OWN_LAYOUT";

    /** Outcome of a switch: it either happened, the server had no layout to adopt, or the read failed. */
    public enum Outcome { DONE, NONE_ON_SERVER, FAILED }

    /** Has the user switched this device to its own touchscreen layout? */
    public static boolean isOn() {
        // Only the exact string "1" means on; null or any other stored value reads as off.
        return "1".equals(GPersistentString.Get(PREF));
    }

    /** Mark the own layout ON. */
    public static void turnOn() {
        GPersistentString.Set(PREF, "1");
    }

    /** The stored value, whatever it is (used to restore a held switch to exactly what it was). */
    public static String stored() {
        return GPersistentString.Get(PREF);
    }

    /** Put the flag back to a value obtained from {@link #stored()}: "1" keeps it on, anything else turns it off. */
    public static void restore(String storedValue) {
        // Only "1" or "" is ever written, whatever value is passed in.
        GPersistentString.Set(PREF, "1".equals(storedValue) ? "1" : "");
    }

    /**
     * Adopt the layout found on the server: merge it with the local touchscreen config, save the result
     * as the own layout and turn the flag OFF.
     */
    public static Outcome adoptShared(IDataAccessor accessor) {
        TouchscreenSifrantSync.ServerLayout server = TouchscreenSifrantSync.fetch(accessor);
        // Absence is checked before the read result, so a missing layout reports NONE_ON_SERVER
        // rather than FAILED.
        if (server.isAbsent()) return Outcome.NONE_ON_SERVER;
        if (!server.wasRead()) return Outcome.FAILED;
        TouchscreenSifrant own = TouchscreenSifrantMerger.merge(
                server.layout,
                GPersistentTouchscreen.Get());
        // Saved before the flag is cleared, so if the save throws the flag keeps its old value.
        TouchscreenSifrantStore.save(own);
        GPersistentString.Set(PREF, "");
        return Outcome.DONE;
    }

    /**
     * Publish what is on this device to the server, as the new shared layout, and turn the flag OFF.
     */
    public static Outcome publishOwn(IDataAccessor accessor) {
        // A null accessor fails without touching the flag.
        if (accessor == null) return Outcome.FAILED;
        try {
            // The stored sifrant is uploaded, not the raw touchscreen config. Any exception
            // returns FAILED and leaves the flag unchanged.
            accessor.UploadWithOverwrite("touchscreen_sifrant.json",
                    TouchscreenSifrantStore.serialize(TouchscreenSifrantStore.load()));
        } catch (Exception e) {
            return Outcome.FAILED;
        }
        // Cleared only after the upload succeeded.
        GPersistentString.Set(PREF, "");
        return Outcome.DONE;
    }
}

package si.valrinia.POS_local.common.cards.settings;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * The camera scanner's cool-down between two reads, in ms. The key contains "kamera", so a
 * reimport keeps it.
 */
public final class ScanningSpeed {
    static final String KEY = "kamera_hitrost";
    static final int DEFAULT_MS = 3000;

    private ScanningSpeed() {
    }

    /** Puts the stored value (default 3000 ms) into GGlobals.scaningSpeed. */
    public static void load() {
        int ms = DEFAULT_MS;
        try {
            String stored = GPersistentString.Get(KEY);
            if (stored != null && !stored.isEmpty()) ms = Integer.parseInt(stored.trim());
        } catch (NumberFormatException ignored) {
        }
        GGlobals.scaningSpeed = ms;
    }

    public static void save(int ms) {
        GPersistentString.Set(KEY, String.valueOf(ms));
        GGlobals.scaningSpeed = ms;
    }

    /** "1,5 s" for 1500. */
    public static String describe(int ms) {
        return String.format(java.util.Locale.ROOT, "%.1f s", ms / 1000.0).replace('.', ',');
    }
}

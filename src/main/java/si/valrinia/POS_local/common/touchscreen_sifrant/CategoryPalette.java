package si.valrinia.POS_local.common.touchscreen_sifrant;

import android.graphics.Color;

/**
 * The fixed color palette a category is picked from: twelve pairs.
 *
 * Each swatch is two hexes: the full color (the dot, a chip, the filled tile) and a soft light one
 * (the tinted box around the tiles).  Only the full hex is stored on a category; the light is derived
 * from it.  Twelve legacy hexes resolve to their equivalents here.
 */
public final class CategoryPalette {
    private CategoryPalette() {}

    /** The default color. */
    public static final String DEFAULT = "#454B55";

    private static final int DARK = 0;

    private static final int LIGHT = 1;

    /** full hex -> light hex. */
    private static final String[][] PAIRS = {
            {"#8A3B31", "#E7ABA0"},
            {"#8A5320", "#E8BA8F"},
            {"#75590F", "#DAC16D"},
            {"#5C6215", "#C0C972"},
            {"#2F6B3C", "#A0CE98"},
            {"#1E6B57", "#8ECBB5"},
            {"#1C6470", "#8CC7CE"},
            {"#1F5585", "#96BBDE"},
            {"#35459B", "#ADB4E3"},
            {"#5A3E93", "#C1B0E0"},
            {"#883C76", "#DCACCF"},
            {"#454B55", "#BAC0C8"},
    };

    /** Earlier palette a config may still carry, in order of PAIRS. */
    private static final String[] LEGACY = {
            "#B95B49", "#8D715A", "#977021", "#717D2E",
            "#468261", "#2A837F", "#457CA4", "#5A74B6",
            "#816BAE", "#9F5FA3", "#A46377", "#6E7786",
    };

    /** The twelve selectable full hexes, in palette order, for drawing the swatch circles. */
    public static String[] swatches() {
        // Only the full hexes are returned; light ones are reached through tint().
        String[] out = new String[PAIRS.length];
        for (int i = 0; i < PAIRS.length; i++) {
            out[i] = PAIRS[i][DARK];
        }
        return out;
    }

    /** The canonical swatch for a stored hex: a legacy value maps to its palette equivalent. */
    public static String canonical(String hex) {
        // A null hex resolves to DEFAULT.
        if (hex == null) return DEFAULT;
        String trimmed = hex.trim();
        for (int i = 0; i < LEGACY.length; i++) {
            // LEGACY[i] maps to PAIRS[i], so both arrays must keep the same order and length.
            if (LEGACY[i].equalsIgnoreCase(trimmed)) return PAIRS[i][DARK];
        }
        // A non-legacy hex is returned trimmed but unchecked; parse() handles malformed values.
        return trimmed;
    }

    /** The full color to fill a chip / dot with. */
    public static int fill(String hex) {
        return parse(canonical(hex));
    }

    /**
     * The matching light color, for the tinted box around a page's tiles.  An unknown / hand-written hex
     * has no pair — fall back to it blended toward white.
     */
    public static int tint(String hex) {
        String light = light(hex);
        // An unpaired hex is moved 60% toward white, e.g. channel 0 becomes 153 and channel 100
        // becomes 193.
        return light == null ? blendToWhite(parse(hex), 0.6f) : parse(light);
    }

    /** True only for one of the twelve palette swatches. */
    public static boolean isSwatch(String hex) {
        // The null check matters: canonical(null) is DEFAULT, which has a pair, so null would
        // otherwise count as a swatch.
        return hex != null && light(hex) != null;
    }

    private static String light(String hex) {
        String canonical = canonical(hex);
        for (String[] pair : PAIRS) {
            if (pair[DARK].equalsIgnoreCase(canonical)) return pair[LIGHT];
        }
        return null;
    }

    private static int parse(String hex) {
        try {
            // Any string Color.parseColor rejects falls back to DEFAULT instead of throwing.
            return Color.parseColor(hex == null ? DEFAULT : hex.trim());
        } catch (Exception e) {
            return Color.parseColor(DEFAULT);
        }
    }

    private static int blend(int from, int to, float amount) {
        return Color.rgb(
                channel(Color.red(from), Color.red(to), amount),
                channel(Color.green(from), Color.green(to), amount),
                channel(Color.blue(from), Color.blue(to), amount));
    }

    private static int blendToWhite(int color, float amount) {
        return blend(color, Color.WHITE, amount);
    }

    private static int channel(int from, int to, float amount) {
        // Linear mix per channel, e.g. from 100 toward 255 at 0.6: round(100 + 155 * 0.6) = 193.
        return Math.round(from + (to - from) * amount);
    }
}

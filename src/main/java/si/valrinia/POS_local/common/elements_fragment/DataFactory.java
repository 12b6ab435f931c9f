package si.valrinia.POS_local.common.elements_fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;

public class DataFactory {
    /**
     * Fixed count; it is not read from the stored touchscreen config.
     */
    public static int tableCount() {
        return 32;
    }


    /** The own-layout sifrant categories that should be offered for placement (not hidden, have tiles). */
    public static List<SifrantCategory> visibleItemTypes() {
        List<SifrantCategory> out = new ArrayList<>();
        // load() runs on every call, so each call reflects what is stored at that moment.
        for (SifrantCategory c : TouchscreenSifrantStore.load().getCategories()) {
            // A visible category whose tiles are all hidden is dropped too, so callers never get
            // an empty category.
            if (!c.isHidden() && !visibleTiles(c).isEmpty()) {
                out.add(c);
            }
        }
        return out;
    }

    /** Tiles of a sifrant category that should be offered for placement (visible). */
    public static List<SifrantTile> visibleTiles(SifrantCategory itemType) {
        List<SifrantTile> out = new ArrayList<>();
        for (SifrantTile t : itemType.getTiles()) {
            if (!t.isHidden()) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Flat list of every visible tile across all visible categories.  De-duplicated by article code so
     * the same article never shows up more than once across categories.  Returns an empty list when the
     * sifrant is empty.
     */
    public static List<SifrantTile> allVisibleTiles() {
        List<SifrantTile> out = new ArrayList<>();
        // The first tile with a code wins, in category order then tile order; later ones with the
        // same trimmed code are skipped.
        Set<String> seen = new HashSet<>();
        for (SifrantCategory c : visibleItemTypes()) {
            for (SifrantTile t : visibleTiles(c)) {
                // De-duplicate by article code.  A blank code is never treated as a duplicate (so blank
                // / non-article tiles all show up).  Trim so " 101" and "101" are the same article.
                String code = t.getCode() == null ? "" : t.getCode().trim();
                if (code.isEmpty() || seen.add(code)) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    public static boolean hasTouchscreenLayout() {
        // A touchscreen layout exists when at least one stored category holds tiles.
        for (SifrantCategory c : TouchscreenSifrantStore.load().getCategories()) {
            // Hidden categories and hidden tiles count here, so this can be true while
            // visibleItemTypes() is empty.
            if (!c.getTiles().isEmpty()) return true;
        }
        return false;
    }

    /** The raw touchscreen config as stored on the device. */
    public static String fullTouchscreen() {
        return GPersistentTouchscreen.Get();
    }
}

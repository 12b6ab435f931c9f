package si.valrinia.POS_local.till;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.elements_fragment.DataFactory;

/** The pages of the till, in their fixed order. */
public enum TillScreen {

    /**
     * Declaration order is page order, and ordinal is the pager item id, so reordering changes
     * both.
     */
    MIZE("Mize", R.drawable.grid, true),
    ISKANJE("Iskanje", R.drawable.search, false),
    ARTIKLI("Artikli", R.drawable.cafe, true),
    SEZNAM("Seznam", R.drawable.vector, false);

    private final String label;
    private final int iconRes;
    private final boolean hideable;

    TillScreen(String label, int iconRes, boolean hideable) {
        this.label = label;
        this.iconRes = iconRes;
        this.hideable = hideable;
    }

    public String label() {
        return label;
    }

    public int iconRes() {
        return iconRes;
    }

    public boolean isHideable() {
        return hideable;
    }

    /**
     * Iskanje and Seznam always appear. Mize can be turned off in the settings; Artikli can be
     * turned off too and is also left out when there is no touchscreen layout.
     */
    public static List<TillScreen> visible() {
        List<TillScreen> visible = new ArrayList<>();
        for (TillScreen screen : values()) {
            // Only screens marked hideable are filtered here.
            if (screen == MIZE && TillSettings.hideMize()) continue;
            if (screen == ARTIKLI && (TillSettings.hideArtikli() || !DataFactory.hasTouchscreenLayout())) continue;
            visible.add(screen);
        }
        return visible;
    }

    /** Artikli when it is visible, otherwise Iskanje. */
    public static TillScreen defaultScreen() {
        // Iskanje is never filtered out, so the fallback is always a visible page.
        return visible().contains(ARTIKLI) ? ARTIKLI : ISKANJE;
    }
}

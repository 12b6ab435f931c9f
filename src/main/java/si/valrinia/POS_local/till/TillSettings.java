/*
 * Reads the till's display and behaviour switches from persistent string storage, each under its
 * own till_ key. Boolean switches go through on, which passes the key, the value "true" and a
 * per-switch default to StoredChoice.isOn. The show switches pass on as their default, and the
 * hide and ask switches pass off.
 */
package si.valrinia.POS_local.till;

import si.valrinia.POS_local.common.cards.settings.StoredChoice;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/** The settings the till screens share, all kept under one {@code till_} prefix. */
public final class TillSettings {

    public static final String PREFIX = "till_";
    public static final String CATEGORY_ROWS = "till_category_rows";
    public static final String SHOW_KOLICINA = "till_show_kolicina";
    public static final String SHOW_CENA = "till_show_cena";
    public static final String SHOW_POPUST = "till_show_popust";
    public static final String SHOW_KOMENTAR = "till_show_komentar";
    public static final String HIDE_MIZE = "till_hide_mize";
    public static final String HIDE_ARTIKLI = "till_hide_artikli";
    public static final String ISKANJE_ASK_QUANTITY = "till_iskanje_ask_quantity";
    public static final String ISKANJE_AFTER_ADD = "till_iskanje_after_add";

    private TillSettings() {
    }

    public static int categoryRows() {
        // Only a stored "2" gives two rows; a missing value or any other value gives one.
        return "2".equals(GPersistentString.Get(CATEGORY_ROWS)) ? 2 : 1;
    }

    public static boolean showKolicina() {
        return on(SHOW_KOLICINA, true);
    }

    public static boolean showCena() {
        return on(SHOW_CENA, true);
    }

    public static boolean showPopust() {
        return on(SHOW_POPUST, true);
    }

    public static boolean showKomentar() {
        return on(SHOW_KOMENTAR, true);
    }

    public static boolean hideMize() {
        return on(HIDE_MIZE, false);
    }

    public static boolean hideArtikli() {
        return on(HIDE_ARTIKLI, false);
    }

    public static boolean switchToSeznamAfterAdd() {
        return "seznam".equals(GPersistentString.Get(ISKANJE_AFTER_ADD));
    }

    public static boolean askQuantityAfterAdd() {
        // Asking for a quantity is turned off while the after-add choice is "seznam", so the two
        // after-add behaviours never apply together.
        return on(ISKANJE_ASK_QUANTITY, false) && !switchToSeznamAfterAdd();
    }

    private static boolean on(String key, boolean defaultOn) {
        return StoredChoice.isOn(key, "true", defaultOn);
    }
}

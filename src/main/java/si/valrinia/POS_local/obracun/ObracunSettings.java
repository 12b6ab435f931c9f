package si.valrinia.POS_local.obracun;

import si.valrinia.POS_local.common.cards.settings.StoredChoice;

/** Z report options set under Nastavitve > Dokumenti in obračun. */
public class ObracunSettings {
    /** "Prikaži artikli na obračunu": stored "true"/"false", on when unset. */
    public static boolean showArtikli() {
        return StoredChoice.isOn("obracun_show_artikli", "true", true);
    }
}

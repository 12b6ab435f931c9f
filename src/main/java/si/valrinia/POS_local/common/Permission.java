/*
 * Lists the operator features that can be allowed or withheld, each with a stored key and a
 * Slovene display label.
 */
package si.valrinia.POS_local.common;

/**
 * The features an operator can be granted or have withheld.
 */
public enum Permission {
    STORNO("storno", "Storno računa"),
    NACIN_PLACILA("nacin_placila", "Sprememba načina plačila računa"),
    POPUST("popust", "Popust na postavko"),
    CENA("cena", "Sprememba cene postavke"),
    ZAKLJUCI_BLAGAJNO("zakljuci_blagajno", "Zaključek blagajne (Z obračun)"),
    X_OBRACUN("x_obracun", "X obračun"),
    PERIODICNO_POROCILO("periodicno_porocilo", "Periodično poročilo"),
    NASTAVITVE("nastavitve", "Nastavitve"),
    SIFRANTI("sifranti", "Šifranti (artikli, kategorije, partnerji)"),
    OPERATERJI("operaterji", "Operaterji");

    /** The identifier looked up by {@link #of}. */
    public final String key;

    /** Human-readable name. */
    public final String label;

    Permission(String key, String label) {
        this.key = key;
        this.label = label;
    }

    /**
     * Searches the constants in order for an exact, case-sensitive key match. An unknown key or a
     * null key yields null, so callers must handle no match.
     */
    public static Permission of(String key) {
        for (Permission permission : values()) {
            if (permission.key.equals(key)) {
                return permission;
            }
        }
        return null;
    }
}

package si.valrinia.POS_local.sifranti.sifrantArtiklov.excel;

import java.text.Normalizer;
import java.util.Locale;

/**
 * The columns an article XLSX may carry.
 *
 * <p>Header captions are matched after folding case, diacritics and whitespace;
 * {@code *} is dropped, and everything after {@code (} is ignored.
 */
public enum ArticleColumn {

    /**
     * Accepted names are compared with equals against fold(caption), so they must already be
     * written folded. The display caption need not be.
     */
    CODE("Šifra artikla", "sifra artikla", "sifra"),
    NAME("Naziv", "naziv", "ime artikla", "ime"),
    PRICE("Cena z davkom", "cena z davkom", "cena z ddv", "cena", "mpc"),
    TAX_RATE("Davek", "davek", "ddv", "stopnja ddv", "davcna stopnja"),
    BARCODE("Barkoda", "barkoda", "crtna koda", "ean"),
    UNIT("EM", "em", "enota mere", "enota"),
    CATEGORY("Kategorija", "kategorija");

    public final String caption;
    private final String[] accepted;

    ArticleColumn(String caption, String... accepted) {
        this.caption = caption;
        this.accepted = accepted;
    }

    public static ArticleColumn forCaption(String caption) {
        String folded = fold(caption);
        // A null or blank caption never maps to a column.
        if (folded.isEmpty()) return null;
        // If two columns ever accept the same name, the one declared first wins.
        for (ArticleColumn column : values()) {
            for (String name : column.accepted) {
                if (name.equals(folded)) return column;
            }
        }
        return null;
    }

    /** Lower case, without diacritics or asterisks, trimmed, with whitespace collapsed. */
    static String fold(String caption) {
        if (caption == null) return "";
        String folded = caption;
        // Example: "Cena z DDV (EUR) *" becomes "cena z ddv". The cut at '(' also drops any
        // asterisk after it.
        int paren = folded.indexOf('(');
        if (paren >= 0) folded = folded.substring(0, paren);
        folded = folded.replace("*", "").replace('\u00a0', ' ');
        // NFD splits "Š" into "S" plus a combining mark, and the mark is then removed, so "Šifra"
        // folds to "sifra".
        folded = Normalizer.normalize(folded, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");                               // strip diacritics
        // Locale.ROOT keeps lower-casing independent of the device language.
        folded = folded.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        return folded;
    }
}

package si.valrinia.POS_local.till;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantMerger;
import si.valrinia.POS_local.data.sqlite.migration.Money;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/** The loaded article catalogue, as the till screens read it. */
public final class TillCatalogue {

    private static final String SIFRA = "\u0160ifra artikla";
    private static final String NAZIV = "Naziv";
    private static final String BARKODA = "Barkoda";
    private static final String CENA = "Cena z davkom";

    private TillCatalogue() {
    }

    /** Every article row; empty while no catalogue is loaded. Row 0 of the catalogue is its header. */
    public static List<Row> allArticles() {
        List<Row> articles = new ArrayList<>();
        if (EntryActivity.fetchAndStoreSifrant == null
                || EntryActivity.fetchAndStoreSifrant.sifrantArtiklovDataRows == null
                || GGlobals.sifrantArtiklovHeaderRow == null) return articles;
        for (Row row : EntryActivity.fetchAndStoreSifrant.sifrantArtiklovDataRows) {
            if (row == null || row == GGlobals.sifrantArtiklovHeaderRow) continue;
            articles.add(row);
        }
        return articles;
    }

    /**
     * The articles whose name, code or barcode contains the query, case and č/ć/š/ž/đ folded;
     * a blank query gives every article.
     */
    public static List<Row> search(String query) {
        String wanted = fold(query).trim();
        List<Row> all = allArticles();
        if (wanted.isEmpty()) return all;
        List<Row> found = new ArrayList<>();
        for (Row row : all) {
            String text = fold(value(row, NAZIV) + " " + value(row, SIFRA) + " " + value(row, BARKODA));
            if (text.contains(wanted)) found.add(row);
        }
        return found;
    }

    public static String sifraOfRow(Row row) {
        return value(row, SIFRA).trim();
    }

    public static String nameOf(Row row) {
        return value(row, NAZIV).trim();
    }

    /** The article code for a code or a barcode. */
    public static String sifraOf(String code) {
        if (code == null) return "";
        return TouchscreenSifrantMerger.canonicalCodeOf(code.trim());
    }

    /** The catalogue price with tax of an article (by code or barcode); null when unknown. */
    public static BigDecimal defaultPrice(String code) {
        if (code == null) return null;
        String key = code.trim();
        Row row = GGlobals.articleBySifra == null ? null : GGlobals.articleBySifra.get(key);
        if (row == null && GGlobals.articleByBarkoda != null) row = GGlobals.articleByBarkoda.get(key);
        if (row == null) return null;
        String price = value(row, CENA);
        return price.trim().isEmpty() ? null : Money.parseDecimal(price);
    }

    private static String value(Row row, String column) {
        try {
            String v = OrderListHelper.GetValue_ByColumnName(row, GGlobals.sifrantArtiklovHeaderRow, column);
            return v == null ? "" : v;
        } catch (Exception missing) {
            return "";
        }
    }

    private static String fold(String s) {
        if (s == null) return "";
        String lower = s.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(lower.length());
        for (char c : lower.toCharArray()) {
            switch (c) {
                case 'č': case 'ć': sb.append('c'); break;
                case 'š': sb.append('s'); break;
                case 'ž': sb.append('z'); break;
                case 'đ': sb.append('d'); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

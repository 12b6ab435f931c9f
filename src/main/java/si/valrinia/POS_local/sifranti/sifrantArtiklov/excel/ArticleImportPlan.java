/*
 * Turns the rows read from an article spreadsheet into a plan of additions and changes to the
 * local catalogue, which it only reads through the Catalogue interface. The first non-blank row is
 * taken as the header, and its captions are mapped to columns by ArticleColumn.forCaption. When no
 * caption names a code, name or barcode, only fatal is set. Each later non-blank row is parsed,
 * matched to an existing article, checked and sorted into added, changed or unchanged; a row that
 * fails adds a numbered line to errors and is left out. Instances come only from of, which builds
 * the whole plan at once.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov.excel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleRowMapper;

/**
 * Decides what a spreadsheet of articles would do to the local catalogue, short
 * of doing it.
 *
 * <p>A row is matched on its code first, the barcode second. A row naming
 * neither is new. The name is only taken from the file when the catalogue does
 * not lock it.
 */
public final class ArticleImportPlan {

    /** The tax rates a row may name. */
    static final String[] STATUTORY_TAX_RATES = {"22", "9,5", "5", "0"};

    /** What the import needs to know about the catalogue. */
    public interface Catalogue {
        /**
         * A null result makes the row a new article, which then needs a name, price and tax rate.
         */
        ArticleRecord byCode(String code);
        ArticleRecord byBarcode(String barcode);
        /** Whether the article's name must not be overwritten by the import. */
        boolean nameLocked(ArticleRecord article);
    }

    /**
     * One accepted row: the planned article, the catalogue article it matched, and its category,
     * which is carried only here and never set on the article.
     */
    public static final class Entry {
        /** Spreadsheet row number, for the report. */
        public final int row;
        /** The article as it would stand after the import. */
        public final ArticleRecord article;
        /** {@code null} for a new article. */
        public final ArticleRecord existing;
        /** The category named on the row, or {@code null} when it named none. */
        public final String category;
        Entry(int row, ArticleRecord article, ArticleRecord existing, String category) {
            this.row = row; this.article = article; this.existing = existing; this.category = category;
        }
        public boolean isNew() { return existing == null; }
    }

    /**
     * Set when there is no header row or no usable caption; the three lists then stay empty.
     */
    private String fatal;
    private final List<Entry> added = new ArrayList<>();
    private final List<Entry> changed = new ArrayList<>();
    private final List<Entry> unchanged = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    private ArticleImportPlan() {}

    public static ArticleImportPlan of(List<XlsxRow> rows, Catalogue catalogue) {
        ArticleImportPlan plan = new ArticleImportPlan();
        plan.build(rows, catalogue);
        return plan;
    }

    /** Non-null when the file is unusable as a whole. */
    public String getFatal() { return fatal; }
    public List<Entry> getAdded() { return added; }
    public List<Entry> getChanged() { return changed; }
    public List<Entry> getUnchanged() { return unchanged; }
    /** Every accepted row in file order. */
    public List<Entry> getAll() {
        // Rows are spread over three lists by outcome, so they are merged and sorted back into
        // row-number order.
        List<Entry> out = new ArrayList<>();
        out.addAll(added); out.addAll(changed); out.addAll(unchanged);
        Collections.sort(out, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                return a.row < b.row ? -1 : (a.row == b.row ? 0 : 1);
            }
        });
        return out;
    }
    public List<String> getErrors() { return errors; }

    public boolean hasWork() {
        // Unchanged rows count as work too, so a file that matches the catalogue exactly still
        // reports work.
        return fatal == null && (!added.isEmpty() || !changed.isEmpty() || !unchanged.isEmpty());
    }

    private void build(List<XlsxRow> rows, Catalogue catalogue) {
        // Leading blank rows are skipped, so the header may sit below the sheet's first row.
        int headerIndex = firstNonBlank(rows);
        if (headerIndex < 0) { fatal = "Datoteka je prazna."; return; }
        XlsxRow header = rows.get(headerIndex);

        Map<ArticleColumn, Integer> columns = new EnumMap<ArticleColumn, Integer>(ArticleColumn.class);
        for (int i = 0; i < header.width(); i++) {
            ArticleColumn column = ArticleColumn.forCaption(header.get(i).text);
            // When two captions fold to the same column, the leftmost one wins; unrecognised
            // captions are ignored.
            if (column != null && !columns.containsKey(column)) columns.put(column, i);
        }
        // Only code, name and barcode are required here; a missing price or tax column just leaves
        // those values empty on every row.
        if (!columns.containsKey(ArticleColumn.CODE)
                && !columns.containsKey(ArticleColumn.NAME)
                && !columns.containsKey(ArticleColumn.BARCODE)) {
            fatal = "V prvi vrstici ni naslovov stolpcev. Pričakovani so vsaj "
                    + ArticleColumn.CODE.caption + " ali " + ArticleColumn.NAME.caption
                    + ", ter " + ArticleColumn.PRICE.caption + " in "
                    + ArticleColumn.TAX_RATE.caption + ".";
            return;
        }

        // Shared across all rows, so it is the second row reusing a code or barcode that gets the
        // error, while the first stays in the plan.
        Set<String> seenCodes = new HashSet<String>();
        Set<String> seenBarcodes = new HashSet<String>();
        // Rows after the header are planned one by one; blank rows are skipped.
        for (int i = headerIndex + 1; i < rows.size(); i++) {
            XlsxRow row = rows.get(i);
            if (row.isBlank()) continue;
            // A row error drops only that row, and planning continues with the next.
            try {
                plan(row, columns, catalogue, seenCodes, seenBarcodes);
            } catch (RowError error) {
                errors.add("Vrstica " + row.getNumber() + ": " + error.getMessage());
            }
        }
    }

    private void plan(XlsxRow row, Map<ArticleColumn, Integer> columns, Catalogue catalogue,
                      Set<String> seenCodes, Set<String> seenBarcodes) throws RowError {
        // Absent columns yield an empty cell, so a file with no barcode column behaves as if every
        // barcode were blank.
        String code = identifier(cell(row, columns, ArticleColumn.CODE));
        String barcode = identifier(cell(row, columns, ArticleColumn.BARCODE));
        String name = cell(row, columns, ArticleColumn.NAME).text.trim();
        // Price and tax rate are validated before matching, so a malformed value rejects the row
        // even when it would only update an existing article.
        String price = price(cell(row, columns, ArticleColumn.PRICE));
        String taxRate = taxRate(cell(row, columns, ArticleColumn.TAX_RATE));
        String unit = cell(row, columns, ArticleColumn.UNIT).text.trim();
        String category = cell(row, columns, ArticleColumn.CATEGORY).text.trim();

        // The first non-empty identifier is the one a row matches on, and the one
        // that must not repeat within the file.
        ArticleRecord existing;
        // When a code is present it decides alone: the barcode is then neither checked for repeats
        // nor used for the lookup.
        if (!code.isEmpty()) {
            if (!seenCodes.add(code)) throw new RowError("šifra " + code + " je v datoteki že večkrat.");
            existing = catalogue.byCode(code);
        } else if (!barcode.isEmpty()) {
            if (!seenBarcodes.add(barcode)) throw new RowError("barkoda " + barcode + " je v datoteki že večkrat.");
            existing = catalogue.byBarcode(barcode);
        } else {
            // A row with neither identifier is always planned as a new article.
            existing = null;
        }

        ArticleRecord article;
        if (existing == null) {
            List<String> missing = new ArrayList<String>();
            if (name.isEmpty()) missing.add("naziv");
            if (price.isEmpty()) missing.add("cena");
            if (taxRate.isEmpty()) missing.add("davek");
            // Example: a new row lacking name and price fails with "nov artikel, manjka naziv in
            // cena.".
            if (!missing.isEmpty()) throw new RowError("nov artikel, manjka " + join(missing) + ".");

            // New articles get id 0 and origin "local"; an empty code, barcode or unit is kept as
            // an empty string.
            article = new ArticleRecord();
            article.setId(0L);
            article.setOrigin("local");
            article.setCode(code);
            article.setName(name);
            article.setPrice(price);
            article.setTaxRate(taxRate);
            article.setBarcode(barcode);
            article.setUnit(unit);
            article.setHasPrice(ArticleRowMapper.hasPrice(price));
        } else {
            // Works on a copy, so existing keeps the catalogue's values for differs and for the
            // report.
            article = copy(existing);
            if (!name.isEmpty() && !catalogue.nameLocked(existing)) article.setName(name);
            // The stored price is normalised before comparing, so a price differing only in format
            // is left alone; the tax rate below is compared numerically through sameRate for the
            // same reason.
            if (!price.isEmpty() && !price.equals(ArticleRowMapper.normalisePrice(existing.getPrice()))) {
                article.setPrice(price);
            }
            // Only where the file says something.
            if (!taxRate.isEmpty() && !sameRate(taxRate, existing.getTaxRate())) article.setTaxRate(taxRate);
            // Barcode and unit are overwritten whenever the file gives one; differs then decides
            // whether that was a real change.
            if (!barcode.isEmpty()) article.setBarcode(barcode);
            if (!unit.isEmpty()) article.setUnit(unit);
            // Recomputed from the final price, whether that came from the file or from the
            // existing article.
            article.setHasPrice(ArticleRowMapper.hasPrice(article.getPrice()));
        }

        Entry entry = new Entry(row.getNumber(), article, existing, category.isEmpty() ? null : category);
        // Only the fields in differs decide the outcome, so a row whose only news is its category
        // lands in unchanged.
        if (existing == null) {
            added.add(entry);
        } else if (differs(existing, article)) {
            changed.add(entry);
        } else {
            unchanged.add(entry);
        }
    }

    // Cells and values

    private static int firstNonBlank(List<XlsxRow> rows) {
        for (int i = 0; i < rows.size(); i++) if (!rows.get(i).isBlank()) return i;
        return -1;
    }

    private static XlsxRow.Cell cell(XlsxRow row, Map<ArticleColumn, Integer> columns, ArticleColumn column) {
        Integer index = columns.get(column);
        return index == null ? new XlsxRow.Cell("", false) : row.get(index);
    }

    /** A barcode or code as written, trimmed; never read as a number. */
    private static String identifier(XlsxRow.Cell cell) {
        return cell.text.trim();
    }

    /** The row's price, normalised, or {@code ""} when the cell is blank. */
    static String price(XlsxRow.Cell cell) throws RowError {
        String raw = cell.text.trim();
        if (raw.isEmpty()) return "";
        // A minus sign anywhere in the text rejects the price.
        if (raw.indexOf('-') >= 0) throw new RowError("cena " + raw + " je negativna.");
        String digits;
        if (cell.numeric) {
            // Numeric cells are first rounded half up to two places, so 12.345 becomes 12.35
            // before normalisePrice.
            try { return ArticleRowMapper.normalisePrice(new BigDecimal(raw).setScale(2, RoundingMode.HALF_UP).toPlainString()); }
            catch (NumberFormatException ex) { throw new RowError("cena " + raw + " ni število."); }
        } else if (!hasDigit(raw)) {
            // Text cells only need some digit here; the rest of their format is left to
            // normalisePrice.
            throw new RowError("cena " + raw + " ni število.");
        } else {
            digits = raw;
        }
        return ArticleRowMapper.normalisePrice(digits);
    }

    /** One of the statutory rates, or {@code ""} when the cell names none. */
    static String taxRate(XlsxRow.Cell cell) throws RowError {
        String raw = cell.text.trim();
        if (raw.isEmpty()) return "";
        BigDecimal fraction = number(raw);
        if (fraction == null) throw new RowError("davek " + raw + " ni število.");
        // Values strictly between 0 and 1 are read as shares: 0.22 becomes 22 and 0.095 becomes
        // 9.5, while 1 stays 1 and is rejected below.
        if (fraction.signum() > 0 && fraction.compareTo(BigDecimal.ONE) < 0) {
            fraction = fraction.movePointRight(2);       // wrote the rate as a share
        }
        for (String statutory : STATUTORY_TAX_RATES) {
            // compareTo ignores scale, so "9,50 %" equals 9.5 and the row gets the text "9,5" from
            // the table.
            if (number(statutory).compareTo(fraction) == 0) return statutory;
        }
        throw new RowError("davek " + raw + " ni veljavna stopnja (22, 9,5, 5 ali 0).");
    }

    /**
     * False when either side does not parse, so an unreadable stored rate counts as different and
     * is replaced by the file's rate.
     */
    private static boolean sameRate(String a, String b) {
        BigDecimal left = number(a);
        BigDecimal right = number(b);
        return left != null && right != null && left.compareTo(right) == 0;
    }

    /** Accepts {@code 9,5}, {@code 9.5}, {@code 9,50} and {@code 9,5 %}. */
    private static BigDecimal number(String raw) {
        // Percent signs and all spaces, non-breaking ones included, are removed and the decimal
        // comma becomes a point: "9,5 %" gives 9.5.
        String normal = raw.replace("%", "").replace('\u00a0', ' ').replace(" ", "").replace(',', '.');
        if (normal.isEmpty()) return null;
        try { return new BigDecimal(normal); } catch (NumberFormatException ex) { return null; }
    }

    private static boolean hasDigit(String raw) {
        for (int i = 0; i < raw.length(); i++) if (Character.isDigit(raw.charAt(i))) return true;
        return false;
    }

    private static boolean differs(ArticleRecord before, ArticleRecord after) {
        // Compares with equals the fields the import can set, plus razvrstitev, which it never
        // changes; a null field on before throws.
        return !before.getName().equals(after.getName())
            || !before.getPrice().equals(after.getPrice())
            || !before.getTaxRate().equals(after.getTaxRate())
            || !before.getBarcode().equals(after.getBarcode())
            || !before.getRazvrstitev().equals(after.getRazvrstitev())
            || !before.getUnit().equals(after.getUnit());
    }

    /**
     * Copies every field, id and origin included, so the planned article keeps the identity of the
     * one it matched.
     */
    private static ArticleRecord copy(ArticleRecord source) {
        ArticleRecord copy = new ArticleRecord();
        copy.setId(source.getId());
        copy.setOrd(source.getOrd());
        copy.setCode(source.getCode());
        copy.setName(source.getName());
        copy.setPrice(source.getPrice());
        copy.setBarcode(source.getBarcode());
        copy.setTaxRate(source.getTaxRate());
        copy.setRazvrstitev(source.getRazvrstitev());
        copy.setUnit(source.getUnit());
        copy.setHasPrice(source.getHasPrice());
        copy.setOrigin(source.getOrigin());
        copy.setOverriddenFields(source.getOverriddenFields());
        return copy;
    }

    private static String join(List<String> parts) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            // Commas go between items and "in" before the last: [naziv, cena, davek] gives "naziv,
            // cena in davek".
            if (i > 0) out.append(i == parts.size() - 1 ? " in " : ", ");
            out.append(parts.get(i));
        }
        return out.toString();
    }

    /** Thrown inside one row's planning and turned into its error line. */
    static final class RowError extends Exception {
        /**
         * Checked, so plan must declare it and build catches it row by row.
         */
        RowError(String message) { super(message); }
    }
}

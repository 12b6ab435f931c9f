package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.sifranti.sifrantArtiklov.Column;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.DllData;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * The mapping between article records and the sifrant row stream.
 *
 * The read side ({@link #toRecord}) finds each column by its header
 * caption: an exact match first, then a caption prefix, then (for the
 * code column) a caption suffix.
 *
 * The write side ({@link #toRow}, {@link #headerRow()}, {@link #toSifrant})
 * builds the outgoing sifrant.
 */
public class ArticleRowMapper {
    private static final int DEFAULT_COLUMN_WIDTH = 100;

    public static final String COLUMN_CODE = "Šifra artikla";
    /**
     * The code column caption without its first letter, used as a
     * fallback match.
     */
    public static final String COLUMN_CODE_SUFFIX = "ifra artikla";
    public static final String COLUMN_BARCODE = "Barkoda";
    public static final String COLUMN_NAME = "Naziv";
    public static final String COLUMN_TAX_RATE = "Davek";
    public static final String COLUMN_RAZVRSTITEV = "Razvrstitev";
    public static final String COLUMN_PRICE = "Cena";
    public static final String COLUMN_UNIT = "Enota mere";

    /**
     * The short unit caption; when present as an exact (trimmed) header
     * value it takes precedence over {@link #COLUMN_UNIT}.
     */
    public static final String COLUMN_UNIT_SHORT = "EM";

    private final int codeIndex;
    private final int nameIndex;
    private final int priceIndex;
    private final int barcodeIndex;
    private final int taxRateIndex;
    private final int razvrstitevIndex;
    private final int unitIndex;

    /**
     * @param header the header row. Column positions are resolved from it
     *               by caption; a column whose caption is not found reads
     *               as empty.
     */
    public ArticleRowMapper(Row header) {
        // The code column alone has a third, suffix-based fallback.
        codeIndex = indexOf(header, COLUMN_CODE, COLUMN_CODE_SUFFIX);
        nameIndex = indexOf(header, COLUMN_NAME, null);
        priceIndex = indexOf(header, COLUMN_PRICE, null);
        barcodeIndex = indexOf(header, COLUMN_BARCODE, null);
        taxRateIndex = indexOf(header, COLUMN_TAX_RATE, null);
        razvrstitevIndex = indexOf(header, COLUMN_RAZVRSTITEV, null);
        // "EM" is matched only exactly (trimmed), never by prefix. This keeps any caption that
        // merely starts with "EM" from being taken as the unit column.
        int shortUnit = exactIndexOf(header, COLUMN_UNIT_SHORT);
        unitIndex = shortUnit >= 0
                ? shortUnit : indexOf(header, COLUMN_UNIT, null);
    }

    /**
     * Maps one data row onto an {@link ArticleRecord}.
     *
     * @param row the data row.
     * @param ord the row order the record is stored under.
     * @return the mapped record.
     */
    public ArticleRecord toRecord(Row row, int ord) {
        List<String> values = new ArrayList<>();

        // A null row, or one without columns, maps to a record whose fields are all empty.
        if (row != null && row.columns != null) {
            for (Column column : row.columns) {
                String value = column.getValue();
                values.add(value == null ? "" : value);
            }
        }

        ArticleRecord record = new ArticleRecord();
        record.setOrd(ord);
        record.setCode(value(values, codeIndex));
        record.setName(value(values, nameIndex));
        record.setBarcode(value(values, barcodeIndex));
        record.setTaxRate(value(values, taxRateIndex));
        record.setRazvrstitev(value(values, razvrstitevIndex));
        // Only the unit is trimmed here. The code keeps its spaces, which is why ArticleMerge
        // trims codes for adoption.
        record.setUnit(value(values, unitIndex).trim());
        String price = value(values, priceIndex);
        record.setPrice(price);
        record.setHasPrice(hasPrice(price));

        return record;
    }

    /**
     * True when the price has content other than dots and whitespace.
     */
    public static boolean hasPrice(String price) {
        // For example, "..." and "  " have no price, while "0,00" does, so a zero price still
        // counts.
        return price != null && !price.replace(".", "").trim().isEmpty();
    }

    /**
     * Parses a price in the dot-grouped, comma-decimal spelling
     * ({@code "3.500,00"} is 3500). Returns null for a missing, empty or
     * unparseable price.
     */
    public static Double parsePrice(String price) {
        if (!hasPrice(price)) {
            return null;
        }
        // For example, "3.500,00" becomes "3500,00", then "3500.00", then 3500.0. "1,2,3" becomes
        // "1.2.3", which cannot be parsed and gives null.
        String normalised = price.replace(".", "").replace(',', '.').trim();
        try {
            return Double.valueOf(normalised);
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    /**
     * Normalises a typed price to the dot-grouped, comma-decimal spelling
     * with exactly two fraction digits ("21.000,00").
     *
     * With both separators present the rightmost one is the decimal
     * separator; a lone comma kind is always decimal; dots alone count as
     * a decimal point only when there is a single dot with at most two
     * characters after it. Extra fraction digits are cut off.
     *
     * @param typed the price as entered.
     * @return the normalised spelling, or the empty string when the input
     *         holds no digits.
     */
    public static String normalisePrice(String typed) {
        if (typed == null) {
            return "";
        }
        String cleaned = withoutSpaces(typed);
        if (cleaned.isEmpty()) {
            return "";
        }
        int lastComma = cleaned.lastIndexOf(',');
        int lastDot = cleaned.lastIndexOf('.');
        int decimal = -1;
        // Either order works: "1.234,5" and "1,234.5" both give whole 1234 and fraction 5, which
        // yields "1.234,50".
        if (lastComma >= 0 && lastDot >= 0) {
            decimal = Math.max(lastComma, lastDot);
        } else if (lastComma >= 0) {
            decimal = lastComma;
        } else if (lastDot >= 0) {
            // Purely dots: a single "." with at most two characters
            // after it is a decimal point ("2.45", ".28"); other
            // dotted values are read as grouped whole numbers.
            boolean monosepar = cleaned.indexOf('.') == lastDot;
            // length - lastDot <= 3 means at most two characters follow the dot. "2.45" (4 - 1 =
            // 3) becomes "2,45", while "1.000" (5 - 1 = 4) is grouped and becomes "1.000,00".
            if (monosepar && cleaned.length() - lastDot <= 3) {
                decimal = lastDot;
            }
        }
        String whole = decimal < 0 ? cleaned : cleaned.substring(0, decimal);
        String fraction = decimal < 0 ? "" : cleaned.substring(decimal + 1);
        whole = digitsOf(whole);
        fraction = fraction.replaceAll("[^0-9]", "");
        // Input with no digits at all, such as "abc" or ",", gives "" rather than "0,00".
        if (whole.isEmpty() && fraction.isEmpty()) {
            return "";
        }
        // Extra digits are truncated, not rounded: "2,999" gives "2,99".
        if (fraction.length() > 2) {
            fraction = fraction.substring(0, 2);
        }
        while (fraction.length() < 2) {
            fraction = fraction + "0";
        }
        // A missing whole part is written as 0, so ".28" gives "0,28".
        return (whole.isEmpty() ? "0" : group(whole)) + "," + fraction;
    }

    /** Strips whitespace and no-break spaces. */
    private static String withoutSpaces(String value) {
        StringBuilder stripped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (!Character.isWhitespace(character) && character != '\u00a0') {
                stripped.append(character);
            }
        }
        return stripped.toString();
    }

    /** The ASCII digits of a value, with leading zeros dropped
     * (a single zero stays). */
    private static String digitsOf(String value) {
        StringBuilder digits = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character >= '0' && character <= '9') {
                digits.append(character);
            }
        }
        // Leading zeros are dropped but one zero is kept: "007" gives "7", "000" gives "0".
        while (digits.length() > 1 && digits.charAt(0) == '0') {
            digits.deleteCharAt(0);
        }
        return digits.toString();
    }

    /** Dot-groups a digit-only string in threes from the right. */
    private static String group(String digits) {
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A dot is placed before each remaining multiple of three digits: "1234567" gives
            // "1.234.567", and "123" stays unchanged.
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                grouped.append('.');
            }
            grouped.append(digits.charAt(i));
        }
        return grouped.toString();
    }

    /**
     * The sifrant header row: the first seven captions as Header cells.
     */
    public static Row headerRow() {
        // captions() must hold at least seven entries, and entries 0 to 6 must follow the cell
        // order written by toRow.
        String[] captions = OrderLines.captions();
        Row header = new Row();
        header.columns = new ArrayList<>();
        for (int i = 0; i <= 6; i++) {
            header.columns.add(cell("Header", captions[i]));
        }
        return header;
    }

    /**
     * One sifrant row: code, name, price, barcode, tax rate, razvrstitev
     * and unit.
     *
     * @param article The article table row.
     * @return the sifrant row.
     */
    public static Row toRow(ArticleRecord article) {
        Row row = new Row();
        row.columns = new ArrayList<>();
        row.columns.add(cell("Normal", article.getCode()));
        row.columns.add(cell("Normal", article.getName()));
        row.columns.add(cell("Normal", sifrantPrice(article.getPrice())));
        row.columns.add(cell("Normal", article.getBarcode()));
        row.columns.add(cell("Normal", article.getTaxRate()));
        row.columns.add(cell("Normal", article.getRazvrstitev()));
        row.columns.add(cell("Normal", article.getUnit()));
        return row;
    }

    /**
     * Builds the sifrant: header plus every article row that has a price,
     * with a default width for each column.
     *
     * @param articles The article table rows.
     * @return the sifrant data.
     */
    public static DllData toSifrant(List<ArticleRecord> articles) {
        DllData sifrant = new DllData();
        sifrant.rows = new ArrayList<>();
        sifrant.rows.add(headerRow());

        for (ArticleRecord article : articles) {
            // Price-less rows are left out.
            if (!article.getHasPrice()) {
                continue;
            }
            sifrant.rows.add(toRow(article));
        }

        sifrant.columnWidths = new ArrayList<>();
        // The widths are counted from the header, one per header column.
        for (int i = 0; i < sifrant.rows.get(0).columns.size(); i++) {
            sifrant.columnWidths.add(Integer.valueOf(DEFAULT_COLUMN_WIDTH));
        }

        return sifrant;
    }

    /**
     * The price as written to the sifrant: the grouping dots removed,
     * empty for null.
     */
    public static String sifrantPrice(String price) {
        // Only the grouping dots are removed and the decimal comma stays: "3.500,00" gives
        // "3500,00".
        return price == null ? "" : price.replace(".", "");
    }

    private static Column cell(String type, String value) {
        return new Column(
                "#FFFFFF", false, "#000000", "left", type,
                value == null ? "" : value, "middle");
    }

    private static String value(List<String> values, int index) {
        // An index of -1 (caption not found) or one past the end of a short row both read as "".
        return index >= 0 && index < values.size() ? values.get(index) : "";
    }

    /**
     * Finds the column whose trimmed header value equals the caption.
     *
     * @param header  the header row, may be null.
     * @param caption the searched caption.
     * @return the column index within the row, or -1 when absent.
     */
    private static int exactIndexOf(Row header, String caption) {
        if (header == null || header.columns == null) {
            return -1;
        }

        for (int i = 0; i < header.columns.size(); i++) {
            String value = header.columns.get(i).getValue();
            if (value != null && caption.equals(value.trim())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Finds the column by exact caption, then by caption prefix, then by
     * the optional suffix.
     *
     * @return the column index within the row, or -1 when absent.
     */
    private static int indexOf(
            Row header, String caption, String alternativeSuffix
    ) {
        if (header == null || header.columns == null) {
            return -1;
        }

        for (int i = 0; i < header.columns.size(); i++) {
            // The exact match here is untrimmed, unlike exactIndexOf. When nothing matches
            // exactly, the leftmost column whose caption starts with the caption is taken.
            if (caption.equals(header.columns.get(i).getValue())) {
                return i;
            }
        }

        for (int i = 0; i < header.columns.size(); i++) {
            String value = header.columns.get(i).getValue();
            if (value != null && value.startsWith(caption)) {
                return i;
            }
        }

        if (alternativeSuffix != null) {
            for (int i = 0; i < header.columns.size(); i++) {
                String value = header.columns.get(i).getValue();
                if (value != null && value.endsWith(alternativeSuffix)) {
                    return i;
                }
            }
        }

        return -1;
    }
}

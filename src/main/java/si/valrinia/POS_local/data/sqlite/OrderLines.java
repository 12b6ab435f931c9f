package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Column;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * The shape order lines take when they are presented as grid rows — the same shape the
 * article catalogue uses, with each field at a fixed position.
 */
public final class OrderLines {

    public static final String SEPARATION = "SEPARATION";

    /* Field positions within a row. */
    public static final int CODE = 0;
    public static final int NAME = 1;
    public static final int PRICE = 2;
    public static final int BARCODE = 3;
    public static final int TAX_RATE = 4;
    public static final int CLASSIFICATION = 5;
    public static final int UNIT = 6;
    public static final int QUANTITY = 7;
    public static final int COMMENT = 8;
    public static final int DISCOUNT = 9;
    public static final int COLUMNS = 10;

    public static final String UNIT_CAPTION = "EM";

    private static final String S_CARON = String.valueOf('\u0160');
    private static final String C_CARON = String.valueOf('\u010D');

    private OrderLines() {
    }

    /** The column captions, in the field order above (Slovenian). */
    public static String[] captions() {
        return new String[]{
                S_CARON + "ifra artikla", "Naziv", "Cena z davkom", "Barkoda",
                "Davek", "Razvrstitev", "EM", "Koli" + C_CARON + "ina", "Komentar", "Popust"};
    }

    /**
     * The header row. The global catalogue header is reused when it has the full width,
     * otherwise one is built from the captions.
     */
    public static Row headerRow() {
        Row live = GGlobals.sifrantArtiklovHeaderRow;
        if (live != null && live.columns != null && live.columns.size() >= COLUMNS) {
            return live;
        }

        Row header = new Row();
        header.columns = new ArrayList<>();
        for (String caption : captions()) {
            header.columns.add(cell("Header", caption));
        }
        return header;
    }

    /** A blank line as grid cells. */
    public static Row emptyRow() {
        Row row = new Row();
        row.columns = new ArrayList<>();
        for (int i = 0; i < COLUMNS; i++) {
            row.columns.add(cell("Normal", ""));
        }
        return row;
    }

    /** A separation line: a blank row whose code is {@value #SEPARATION}. */
    public static Row separatorRow() {
        Row row = emptyRow();
        row.columns.get(CODE).setValue(SEPARATION);
        return row;
    }

    public static void set(Row row, int field, String value) {
        row.columns.get(field).setValue(value == null ? "" : value);
    }

    public static String get(Row row, int field) {
        if (row == null || row.columns == null || field >= row.columns.size()) {
            return "";
        }
        String value = row.columns.get(field).getValue();
        return value == null ? "" : value;
    }

    public static boolean isSeparator(Row row) {
        return SEPARATION.equals(get(row, CODE));
    }

    /**
     * Inserts an {@value #UNIT_CAPTION} column at the unit position when the header has none,
     * and a blank cell into every row wide enough for it. Returns whether the column was added.
     */
    public static boolean addUnitColumn(Row headerRow, List<Row> rows) {
        if (headerRow == null || headerRow.columns == null || hasUnit(headerRow)) {
            return false;
        }
        if (headerRow.columns.size() < UNIT) {
            return false;
        }

        headerRow.columns.add(UNIT, cell("Header", UNIT_CAPTION));
        if (rows != null) {
            for (Row row : rows) {
                if (row != null && row.columns != null && row.columns.size() >= UNIT) {
                    row.columns.add(UNIT, cell("Normal", ""));
                }
            }
        }
        return true;
    }

    private static boolean hasUnit(Row headerRow) {
        for (Column column : headerRow.columns) {
            if (UNIT_CAPTION.equals(column.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static Column cell(String type, String value) {
        return new Column("#FFFFFF", false, "#000000", "left", type, value, "middle");
    }
}

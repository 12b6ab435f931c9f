package si.valrinia.POS_local.sifranti.sifrantArtiklov.excel;

import java.util.List;

/** One row of a sheet, cells placed by their column; a cell past the row's end reads empty. */
public class XlsxRow {

    public static class Cell {
        /** Never null; numbers keep Excel's dot-decimal form without an exponent. */
        public final String text;
        public final boolean numeric;

        public Cell(String text, boolean numeric) {
            this.text = text == null ? "" : text;
            this.numeric = numeric;
        }
    }

    private static final Cell EMPTY = new Cell("", false);

    private final int number;
    private final List<Cell> cells;

    public XlsxRow(int number, List<Cell> cells) {
        this.number = number;
        this.cells = cells;
    }

    public int width() {
        return cells.size();
    }

    public Cell get(int index) {
        if (index < 0 || index >= cells.size() || cells.get(index) == null) return EMPTY;
        return cells.get(index);
    }

    public boolean isBlank() {
        for (Cell cell : cells) if (cell != null && !cell.text.trim().isEmpty()) return false;
        return true;
    }

    /** 1-based row number in the sheet. */
    public int getNumber() {
        return number;
    }
}

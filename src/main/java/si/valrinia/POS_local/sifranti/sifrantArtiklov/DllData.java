package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import si.valrinia.POS_local.entry.EntryActivity;

public class DllData {

    @SerializedName("ColumnWidths")
    public ArrayList<Integer> columnWidths;

    @SerializedName("Rows")
    public ArrayList<Row> rows;

    // Each element in ColumnWidths corresponds to the Columns list of a row.
    // In other words: for each cell in the whole sifrantArtiklov there exists its own width. This creates a standardized layout.

    // Stores the rows of sifrantArtiklov into sifrantArtiklovDataRows
    public static void separateHeaderAndDataRowsInSifrantArtiklov() {
        // Both fields then refer to the same list, header row 0 included. A change through either
        // is seen by the other.
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklovDataRows = EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows;
    }

    public static void addQuantityColumnToSifrantArtiklov() {
        // need to add quantity into sifrantArtiklov
        // first column width
        int newQuantityColumnWidth = 100;
        // The width and the header cell are appended together so columnWidths stays parallel to
        // the header's columns. Each call adds another column, and rows must be non-empty.
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.columnWidths.add(newQuantityColumnWidth);
        // then cell itself
        Column quantityHeaderColumn = new Column("#ffffff", false, "#000000", "left", "Header", "Količina", "middle");
        // Only the header row gains a cell. Data rows stay one column shorter until filled
        // elsewhere.
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows.get(0).columns.add(quantityHeaderColumn);
    }

    public static void addCommentColumnToSifrantArtiklov() {
        // need to add comment into sifrantArtiklov
        // first column width
        int newCommentColumnWidth = 100;
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.columnWidths.add(newCommentColumnWidth);
        // then cell itself
        Column commentHeaderColumn = new Column("#ffffff", false, "#000000", "left", "Header", "Komentar", "middle");
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows.get(0).columns.add(commentHeaderColumn);
    }

    public static void addDiscountColumnToSifrantArtiklov() {
        // need to add discount into sifrantArtiklov
        // first column width
        int newDiscountColumnWidth = 100;
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.columnWidths.add(newDiscountColumnWidth);
        // then cell itself
        Column commentHeaderColumn = new Column("#ffffff", false, "#000000", "left", "Header", "Popust", "middle");
        EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows.get(0).columns.add(commentHeaderColumn);
    }
}

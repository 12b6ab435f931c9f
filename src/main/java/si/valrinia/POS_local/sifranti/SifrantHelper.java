package si.valrinia.POS_local.sifranti;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/** Reads a code-list row's cells by the column names of its header row. */
public class SifrantHelper {
    private final Row headerRow;

    public SifrantHelper(Row headerRow) {
        this.headerRow = headerRow;
    }

    /** The cell under the header column named exactly columnName. */
    public String GetValue(Row row, String columnName) {
        return OrderListHelper.GetValue_ByColumnName(row, headerRow, columnName);
    }
}

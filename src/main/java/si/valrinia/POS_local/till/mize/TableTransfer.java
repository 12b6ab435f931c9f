package si.valrinia.POS_local.till.mize;

import java.util.ArrayList;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.pricing.BundlePricer;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/** Moves a table's order onto another table. */
public final class TableTransfer {

    private TableTransfer() {
    }

    /** Appends the lines of {@code from} to {@code to}, then empties {@code from}. */
    public static void move(ITableCursor from, ITableCursor to) throws Exception {
        if (from == null || to == null) throw new Exception("Miza ni odprta.");
        if (from.getTableIndex() == to.getTableIndex()) return;
        ArrayList<Row> lines = new ArrayList<>();
        for (Row row : from.getOrderList()) lines.add(row.deepCopy());
        if (lines.isEmpty()) return;
        to.appendLines(lines);
        // A buyer chosen on the first table goes along when the other table has none.
        if (to.getPartner() == null && from.getPartner() != null) to.setPartner(from.getPartner());
        BundlePricer.rebalance(to);
        to.flush();
        from.clearOrderList();
        from.setPartner(null);
        from.flush();
    }
}

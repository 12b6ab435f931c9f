/*
 * Assembles the order status bar for the current table from the persisted table index, a table
 * cursor and the table-name map. The left side shows the table name or number with a subtitle; the
 * right side shows the order total and item count.
 */
package si.valrinia.POS_local.orders_full.layouts;

import android.content.Context;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity.PersistentTableIdxToTableParams;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity.TableParams;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

public class OrderStatusBar {

    public HorizontalStatusBar create(Context context, int height) throws Exception {
        return create(context, height, null);
    }
    /**
     * height is passed to HorizontalStatusBar as the bar's layout weight.
     */
    public HorizontalStatusBar create(Context context, int height, ITableCursor tableCursor) throws Exception {

        ITableCursor currentCursor;
        int currentTable = GPersistentCurrentTable.Get();

        // Use the global cursor unless one is given
        if (tableCursor == null)
            currentCursor = GGlobals.tableCursorFactoryCreate();
        else
            currentCursor = tableCursor;

        // Both values stay 0 when reading the order list or its sum throws.
        int size = 0;
        double skupniZnesek = 0;
        try {
            size = currentCursor.getOrderList().size();
            skupniZnesek = currentCursor.getSumOfArticlesOnOrderList().doubleValue();
        }
        catch (Exception x) {
            // Keep zero values if the order cannot be read
        }

        // Overwrite with custom name (if mapped)
        String bottom = "" + currentTable;
        PersistentTableIdxToTableParams map = new PersistentTableIdxToTableParams();
        // When the table has a mapped name both lines show it; otherwise table 3 shows "3" over
        // "Seznam 3".
        if (map.Contains("" + currentTable)) {
            TableParams pars = map.Get("" + currentTable);
            bottom = pars.getName();
        }

        // Subtitle, overwritten with custom name (if mapped)
        String subtitle = "Seznam " + currentTable;
        if (map.Contains("" + currentTable)) {
            subtitle = map.Get("" + currentTable).getName();
        }

        // String.format without a locale uses the device default, so 12.5 shows as "12.50 €" or
        // "12,50 €"; the count reads like "4 izdelkov".
        HorizontalStatusBar hsb = new HorizontalStatusBar(context, height)
                .setLeftViewDefault(bottom, subtitle, false)
                .setRightViewDefault("" + String.format("%.2f", skupniZnesek) + " €", size + " izdelkov")
                .createView();

        return hsb;
    }

}

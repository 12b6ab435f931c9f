/*
 * Drives the till's table screen in Robolectric. The test starts an order on an empty table by
 * typing an article code into the barcode field, moves it to another table through the card's
 * popup menu, then renames the target table and gives it a colour from its long-press dialog. Each
 * step reads back both the stored state (current table, per-table cursors, TillTables label and
 * colour) and the text shown on the cards, so screen and data must agree.
 */
package si.valrinia.POS_local.till.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.till.TillSession.click;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.math.BigDecimal;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.till.TillActivity;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.TillScreen;
import si.valrinia.POS_local.till.TillSession;
import si.valrinia.POS_local.till.TillTables;

@RunWith(RobolectricTestRunner.class)
public class MizeFragmentTest {

    @Before
    public void logIn() {
        TillSession.logIn();
    }

    @Test
    public void pickATableRenameAndRecolourItAndMoveItsOrder() throws Exception {
        TillActivity till = TillSession.open().get();
        View dock = till.findViewById(R.id.till_nav_dock);
        click(dock, "Mize");
        View mize = TillSession.page(till, TillScreen.MIZE);

        // Picking an empty table opens the search.
        click(mize, "Miza 2");
        // Picking the card sets the persistent current table, so the barcode text typed next lands
        // on table 2.
        assertEquals(2, GPersistentCurrentTable.Get());
        ((EditText) till.findViewById(R.id.till_barcode_gun)).setText("1");
        // Typing code 1 into the barcode field adds that article; the wait ends once table 2
        // counts as occupied.
        TillSession.await(() -> TillTables.occupiedTables().contains(2));

        // Move the order of Miza 2 to the empty Miza 5.
        click(dock, "Mize");
        click(card(mize, "Miza 2"), "\u21C4");
        PopupMenu tables = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the item whose id is 5, which picks Miza 5
        // as the target; idle then lets the move finish.
        shadowOf(tables).getOnMenuItemClickListener().onMenuItemClick(tables.getMenu().findItem(5));
        TillSession.idle();
        assertEquals(0, cursor(till, 2).getOrderList().size());
        assertEquals(new BigDecimal("1"), TillOrder.quantityOf(cursor(till, 5), "1"));
        // The card counts products, so the one moved article shows as "1 izdelkov".
        assertEquals(1, TillSession.withText(card(mize, "Miza 5"), "1 izdelkov").size());

        // Long press: a new name and colour.
        card(mize, "Miza 5").performLongClick();
        TillSession.idle();
        // The name field is found by the text it starts with, the table's current label.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) TillSession.withText(dialog, "Miza 5").get(0)).setText("Terasa");
        GridLayout swatches = find(dialog);
        // The first swatch of the dialog's colour grid is chosen; button1 is the dialog's positive
        // button, which stores both the name and the colour.
        swatches.getChildAt(0).performClick();
        TillSession.dialogButton(android.R.id.button1);
        assertEquals("Terasa", TillTables.label(5));
        // Checks only that the colour differs from -1, not which colour the first swatch holds.
        assertNotEquals(-1, TillTables.color(5));
        assertEquals(1, TillSession.withText(mize, "Terasa").size());
    }

    /**
     * Returns one table's cursor by number; the type is written out in full because it is not
     * imported here.
     */
    private static si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor
            cursor(TillActivity till, int table) throws Exception {
        return till.getCursor(table);
    }

    /** The card of a table: the holder around its name. */
    private static View card(View mize, String name) {
        // The text view with the name sits two levels below the card, so two getParent calls reach
        // the card; only the first view with that text is used.
        return (View) TillSession.withText(mize, name).get(0).getParent().getParent();
    }

    /**
     * Depth-first search that returns the first GridLayout under view, or null when there is none;
     * the test takes that first grid as the swatch grid.
     */
    private static GridLayout find(View view) {
        if (view instanceof GridLayout) return (GridLayout) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            GridLayout found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}

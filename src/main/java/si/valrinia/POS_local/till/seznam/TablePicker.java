package si.valrinia.POS_local.till.seznam;

import android.view.View;
import android.widget.PopupMenu;

import java.util.Set;
import java.util.function.IntConsumer;

import si.valrinia.POS_local.till.TillTables;

/** A popup list of the tables an order can move to. */
public final class TablePicker {

    private TablePicker() {
    }

    /** Lists every table but {@code fromTable}; the active and the occupied ones are marked. */
    public static void show(View anchor, int activeTable, int fromTable, IntConsumer onPicked) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        Set<Integer> occupied = TillTables.occupiedTables();
        for (int table = 0; table < TillTables.count(); table++) {
            if (table == fromTable) continue;
            String label = TillTables.label(table);
            if (occupied.contains(table)) label += " · zasedena";
            if (table == activeTable) label += " · aktivna";
            popup.getMenu().add(0, table, table, label);
        }
        popup.setOnMenuItemClickListener(item -> {
            onPicked.accept(item.getItemId());
            return true;
        });
        popup.show();
    }
}

package si.valrinia.POS_local.export;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillActivity;

/**
 * Loads a stored order back onto the sales till and opens the till on it.
 */
final class RestoreToTill {

    private RestoreToTill() {
    }

    static void restore(Activity activity, OrderViewModel model) {
        try {
            ITableCursor cursor = GGlobals.tableCursorFactoryCreate();
            // A null order list counts as empty, the same as an empty one.
            if (cursor.getOrderList() != null && !cursor.getOrderList().isEmpty()) {
                // Replacing a non-empty till would silently lose whatever was being
                // ringed up, so refuse rather than overwrite it.
                Toast.makeText(activity,
                        "Seznam v obravnavi mora biti prazen če želite obnoviti izbrani shranjen seznam.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            ArrayList<Row> orderList = model.getOriginalOrderList();
            for (Row row : orderList) {
                cursor.addArticleOnOrderList(row);
            }
            // Flushed once, after every stored row has been added.
            cursor.flush();
            // Keep whatever buyer the stored order had.
            Partner partner = model.getOriginalPartner();
            cursor.setPartner(partner);
            // A null partner or partner name leaves buyerName empty rather than null.
            GGlobals.buyerName = partner != null && partner.getName() != null
                    ? partner.getName() : "";
            // Reset to -1 whatever partner was restored.
            GGlobals.buyerSetIndex = -1;
            activity.startActivity(TillActivity.openOnSeznam(activity));
            // Finishing after starting the till keeps this screen off the back stack.
            activity.finish();
        } catch (Exception e) {
            // Rows added before a failure are not removed here; only the message is shown.
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Sends to Valrinia the lines of a table that have not been sent yet, then records them as held
 * for that table. Execute compares the cursor's lines with the quantities NarociloSent holds for
 * the table. It exports only the difference, with a table marker, through OrderExporter. It then
 * adds those lines to the held record and marks the table pending. When nothing is new, only a
 * toast is shown and the next operation does not run.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.valrinia_sync.ValriniaSyncSettings;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.order_formatting_serialization.Serialization;
import si.valrinia.POS_local.orders_full.exporting.OrderExporter;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Sends to Valrinia only the lines of this table that have not been sent yet, and then records
 * them as held for the table.
 */
public class SendNarociloOperation extends FinishingOperationBase implements IFinishingOperation {
    private ITableCursor cursor;
    private ValriniaOperater izstavljalec;
    /**
     * Runs on the UI thread after a successful send, before the toast. It is skipped when null.
     */
    private Runnable onSent;

    public SendNarociloOperation(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    public void setCursor(ITableCursor cursor) {
        this.cursor = cursor;
    }

    public void setIzstavljalec(ValriniaOperater izstavljalec) {
        this.izstavljalec = izstavljalec;
    }

    public void setOnSent(Runnable onSent) {
        this.onSent = onSent;
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        IDataAccessor accessor = DataAccessorSingleton.getInstance();
        if (accessor == null) {
            // Without a server account nothing is sent and the held record is left as it was.
            throw new Exception("Naprava ni povezana z računom na strežniku.");
        }
        int table = cursor.getTableIndex();
        Map<String, Double> held = NarociloSent.held(table);
        List<Row> sending = NarociloSent.toSend(cursor.getOrderList(), held);
        // An empty difference, for example when every line was already sent, ends the chain here
        // without exporting.
        if (sending.isEmpty()) {
            say("Ni novih artiklov za Valrinia");
            return;
        }

        OrderViewModel model = new OrderViewModelCreator(cursor, izstavljalec).setAllValues("", "");
        model.setContent(prefixed(table, NarociloSent.asSentToValrinia(sending)));
        // The export comes before remember. If it throws, nothing is recorded, so the same lines
        // are offered again on the next send.
        new OrderExporter(accessor).exportOrder(model);

        NarociloSent.remember(table, NarociloSent.plus(held, sending));
        NarociloSent.markPending(table, ValriniaSyncSettings.lastReadAt());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onSent != null) {
                    onSent.run();
                }
                Toast.makeText(activity, "Naročilo je bilo poslano v Valrinia", Toast.LENGTH_SHORT).show();
            }
        });
        if (next != null) {
            // The next operation sees only the lines sent in this call, not the whole table.
            model.setOriginalOrderList(new ArrayList<>(sending));
            next.Execute(data, model);
        }
    }

    /**
     * Builds the content as "[[[" plus the table index plus "]]]", followed by the serialized
     * lines. Table 4 gives "[[[4]]]" and then the order text. A missing partner is passed on as
     * null.
     */
    private String prefixed(int table, List<Row> lines) {
        Partner partner = cursor.getPartner();
        OrderList list = new OrderList(new ArrayList<>(lines), cursor.getHeaderRow());
        return "[[[" + table + "]]]"
                + Serialization.simpleSerializeOrderList(list, partner == null ? null : partner.getRow());
    }

    private void say(String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Fetches the orders behind one Z report and keeps only one document type. An id of 0 selects the
 * store's pending orders, and any other id selects the orders linked to that report. getInvoices
 * keeps "racun" orders and getDobavnice keeps "dobavnica" orders.
 */
package si.valrinia.POS_local.obracun;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;

public class ObracunOrdersRetriever {
    private final Context context;

    public ObracunOrdersRetriever(Context context) {
        // Keeps the application context, so holding this object does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    public List<OrderViewModel> getInvoices(Obracun zobr) {
        return ofType(zobr, "racun");
    }

    public List<OrderViewModel> getDobavnice(Obracun zobr) {
        return ofType(zobr, "dobavnica");
    }

    private List<OrderViewModel> ofType(Obracun zobr, String documentType) {
        OrderStore store = OrderStore.Factory.getStore(context);
        List<OrderViewModel> orders = zobr.getId() == 0
                ? store.getPendingOrders()
                : store.getOrdersOfZReport(zobr.getId());
        List<OrderViewModel> ofType = new ArrayList<>();
        for (OrderViewModel order : orders) {
            // Calling equals on the constant means an order with a null document type is skipped
            // without error.
            if (documentType.equals(order.getDocumentType())) {
                ofType.add(order);
            }
        }
        return ofType;
    }
}

/*
 * Exports the orders given to setOrders on a background thread, while a progress dialog is shown.
 * Each order that exports is marked exported and saved in the order store, and the outcome is
 * reported to the user at the end. setOrders, and setOnSuccess when a callback is wanted, must be
 * called before Execute. Execute ignores its arguments and never calls the next operation.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import java.util.HashMap;
import java.util.List;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.exporting.OrderExporter;

public class Multiexport extends FinishingOperationBase implements IFinishingOperation {

    /**
     * Runs on the export thread, not the UI thread, and only when every selected order exported.
     */
    Runnable callback;
    List<OrderViewModel> selectedOrders;

    public Multiexport(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    public void setOnSuccess(Runnable callback) {
        this.callback = callback;
    }

    public void setOrders(List<OrderViewModel> selectedOrders) {
        this.selectedOrders = selectedOrders;
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
            exportOrders(callback);
    }

    private void exportOrders(Runnable onSuccess) {

        // start thread to export
        Thread exportThread = new Thread(new Runnable() {
            @Override
            public void run() {

                ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "Prosimo počakajte...", "Izvažam dokumente");

                OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());

                try {
                    String nonExportable = "";
                    // A failing order does not stop the loop. The orders after it are still tried,
                    // and its invoice number is collected for the report.
                    for(OrderViewModel order : selectedOrders) {
                        try {
                            OrderExporter exporter = new OrderExporter(DataAccessorSingleton.getInstance());
                            exporter.exportOrder(order);
                            // The exported flag is set and saved only after exportOrder returns
                            // without throwing.
                            order.setExported(true);
                            store.updateOrder(order);
                        } catch(Exception e) {
                            // Example: if invoices 12 and 15 fail, the text becomes "#12, #15, ".
                            nonExportable+="#" + order.getInvoiceNumber() + ", ";
                        }
                    }

                    // Any failed order skips the success callback. Orders exported earlier in the
                    // loop stay marked exported in the store.
                    if(nonExportable.length()>0) {
                        ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                        ApplicationStatusDisplayer.displayError(activity, "Izvoz ni uspel! " + nonExportable);
                        return;
                    }

                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    ApplicationStatusDisplayer.displayError(activity, "Izvoz uspešen! ");
                    onSuccess.run();

                } catch (Exception ex) {

                    // Reached only by exceptions outside the per-order handling, such as a failure
                    // while iterating the list or inside the callback. A connection refusal gets
                    // its own message.
                    if(ex instanceof HttpHostConnectException) {
                        ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                        ApplicationStatusDisplayer.displayError(activity, "Strežnik ni dostopen! Ali ste povezani na internet? " + ex.getMessage());
                    } else {
                        ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                        ApplicationStatusDisplayer.displayError(activity, "Izvoz ni uspel! " + ex.getMessage());
                    }
                }
            }
        });

        exportThread.start();
    }

}

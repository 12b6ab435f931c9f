/*
 * Prints an invoice as a finishing step, doing all the work on the UI thread. run loads a
 * signature when needed, fills storno reference data, formats the invoice 32 columns wide with
 * fiscal data and appends any slip text. It then prints immediately or through the renderer. Only
 * on success does Finish record the print, increase the copy counter, save the order and pass it
 * on. When a failure reaches the failure callback, the next step gets a null model. Execute
 * returns before printing ends, so model and data are kept in fields for Finish.
 */
package si.valrinia.POS_local.order_finishing.printing;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.StornoReference;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.FinishingOperationBase;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;
import si.valrinia.POS_local.order_formatting_serialization.RacunFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

public class PrintOrderOperation extends FinishingOperationBase implements IFinishingOperation {
    FursFiscalData fursFiscalData;
    boolean printImmediately;
    /**
     * Used as the request code when the renderer activity is started for this print.
     */
    public final static int RESULT_CODE_ON_FINISH = 9382;
    OrderViewModel model;
    HashMap<String, String> data;

    public PrintOrderOperation(Activity activity, boolean printImmediately, FursFiscalData fursFiscalData, IFinishingOperation nextOperation){
        super(activity, nextOperation);
        this.printImmediately = printImmediately;
        this.fursFiscalData = fursFiscalData;
    }

    @Override
    public void Execute(final HashMap<String, String> data, final OrderViewModel ovm) throws Exception {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrintOrderOperation.this.run(data, ovm);
            }
        });
    }

    private void run(final HashMap<String, String> data, final OrderViewModel ovm) {
        if(ovm == null) throw new IllegalArgumentException("Order model cannot be null.");

        // These fields hold the latest call's values; a second Execute before a print completes
        // overwrites what Finish will use.
        model = ovm;
        this.data = data;

        loadSignature(ovm);

        StornoReference.fill(activity, ovm);

        ArrayList<String> lines = new ArrayList<>();
        try {
            RacunFormatter formatter = new RacunFormatter(fursFiscalData, 32);
            lines = formatter.Format(ovm);
            // A non-empty slip is appended as one extra line after the formatted invoice.
            if(ovm.getEllySlip() != null && !ovm.getEllySlip().equals("")) {
                lines.add(ovm.getEllySlip());
            }
        } catch (Exception ex) {
            // On a formatting failure only a warning is shown, and the chain does not continue.
            Utility.showWarningDialog(activity, ex.getMessage());
            return;
        }

        PrintImmediatelyOrDelay_Switch printer = new PrintImmediatelyOrDelay_Switch(
            printImmediately,
            activity,
                () -> {
                try {
                    Finish();
                } catch (Exception ex) {
                    // Checked exceptions are wrapped because a Runnable cannot throw them.
                    throw new RuntimeException(ex);
                }
                },
                () -> {
                    try {
                        if(next != null) {
                            // The failure path continues the chain with a null model, so later
                            // operations must handle that.
                            next.Execute(data, null);
                        }
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
        );
        printer.Go(lines);
    }

    /**
     * A signature is loaded only when the order has none, uses the "Dobavnica" payment method and
     * is not a storno invoice.
     */
    private void loadSignature(final OrderViewModel ovm) {
        //signature already present in the order
        if(ovm.getSignature() != null) {
            return;
        }

        //if not dobavnica, signature is not required
        if(!"Dobavnica".equals(ovm.getPaymentMethod())) {
            return;
        }

        //storno invoices are printed without signature
        if(ovm.getIsStornoInvoice()){ return; }

        //ensure the signature is present in the order, so it is included in formatted ticket
        try {
            // Store errors are swallowed, so a missing signature never blocks printing.
            OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
            Bitmap bmp = store.getSignature(ovm.getId());
            ovm.setSignature(bmp);
        } catch (Exception ex) {
            //ignored, printing continues without signature
        }
    }

    /**
     * A null copy counter counts as 0.
     */
    private static int copyMarkOf(OrderViewModel model) {
        Integer printed = model.getStevilkaKopije();
        if(printed == null) { return 0; }
        else return printed;
    }

    private void Finish() throws Exception {
        OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());

        // The print is recorded with the counter value before it is increased. For example, a
        // first print with a null counter records 0, and the counter then becomes the next value.
        if(model.getId() != null) { //print is recorded only for orders that have an id
            store.recordPrint(model.getId(), copyMarkOf(model));
        }

        //save changes to stevilkaKopije if successfully printed
        model.increaseStevilkaKopije();
        // The increased counter is saved only here, so a failed print leaves the stored counter
        // unchanged.
        store.updateOrder(model);

        if(next != null) {
            next.Execute(data, model);
        }
    }
}

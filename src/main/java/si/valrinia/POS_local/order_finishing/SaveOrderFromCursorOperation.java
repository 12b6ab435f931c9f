/*
 * Saves the table's current order as a numbered document and then hands the new model on to the
 * next finishing operation. Execute checks its arguments and calls saveOrder, which builds the
 * model from the cursor and issuer and applies any fiscal data. saveOrder then takes a number from
 * the invoice or delivery-note counter and stores the order. On success, the callbacks and a toast
 * are posted to the UI thread and the next operation runs with the new model. On failure, only an
 * error toast is shown and the chain stops.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.widget.Toast;

import java.util.HashMap;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentDobavnicaNumber;
import si.valrinia.POS_local.data.persistent.GPersistentInvoiceNumber;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

public class SaveOrderFromCursorOperation
                        extends FinishingOperationBase implements IFinishingOperation {
    /**
     * Optional callbacks. Each is skipped when it is null, and both run on the UI thread before
     * the success toast.
     */
    Runnable onSuccessCallback;
    Consumer<OrderViewModel> onSavedOrder;
    String onSuccessMsg;
    /**
     * Issuer and cursor must be set before Execute, because saveOrder passes both to
     * OrderViewModelCreator to build the model.
     */
    ValriniaOperater izstavljalec;
    ITableCursor cursor;
    /**
     * When left null, the premise, device and company tax number are not set on the model.
     */
    FursFiscalData ffd = null;
    public SaveOrderFromCursorOperation(Activity aOrdersTab, IFinishingOperation next) {
        super(aOrdersTab, next);
    }

    public void setIzstavljalec(ValriniaOperater izstavljalec) {
        this.izstavljalec = izstavljalec;
    }
    public void setOnSuccessMsg(String onSuccessMsg) {
        this.onSuccessMsg = onSuccessMsg;
    }
    public void setOnSaveSuccessfulCallback(Runnable callback) {
        this.onSuccessCallback = callback;
    }

    public void setOnSavedOrder(Consumer<OrderViewModel> callback) {
        this.onSavedOrder = callback;
    }
    public void setCursor(ITableCursor cursor) {
        this.cursor = cursor;
    }
    public void SetFursFiscalData(FursFiscalData ffd) {
        this.ffd = ffd;
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("the data argument must not be null");
        }
        if (ovm != null) {
            String err = "This class requires ovm to be null, because it creates an OrderViewModel";
            err += "\n and then passes it down the chain of IFinishingOperation instances!";
            throw new IllegalArgumentException(err);
        }
        // The above checks guarantee the ovm variable will be created in this scope by
        // save order:
        OrderViewModel newOvm;
        // Any failure in saveOrder, including the delivery-note buyer check, is turned into a long
        // toast and is not rethrown, so the caller sees a normal return.
        try {
            newOvm = saveOrder(data);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (onSuccessCallback != null) {
                        onSuccessCallback.run();
                    }
                    if (onSavedOrder != null) {
                        onSavedOrder.accept(newOvm);
                    }
                    Toast.makeText(activity, onSuccessMsg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Shranjevanje seznama neuspešno!" + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            // Returning here keeps the next operation from running without a saved model.
            return;
        }
        // The next operation runs on the calling thread and may start before the posted UI
        // callbacks run. Its exceptions go to the caller, since the order is saved by then.
        if (next != null) {
            next.Execute(data, newOvm);
        }
    }

    private OrderViewModel saveOrder(HashMap<String, String> data) throws Exception {
        OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
        String comment = "";
        // Missing keys default to an empty string, so setAllValues never receives null from an
        // absent key.
        if (data.containsKey("comment")) {
              comment = data.get("comment");
        }
        String paymentMethod = "";
        if (data.containsKey("paymentMethod")) {
            paymentMethod = data.get("paymentMethod");
        }
        OrderViewModel ovm = new OrderViewModelCreator(cursor, izstavljalec)
                .setAllValues(comment, paymentMethod);

        if (ovm.getPaymentMethod().equals("Dobavnica")) {
            // A delivery note needs either a buyer, or both an intro text and a tax number. For
            // example, an empty buyer with intro text "X" and an empty tax number throws.
            if (ovm.getBuyer() == null || ovm.getBuyer().equals("")) {
                if (ovm.getUvodniTekst() == null || ovm.getUvodniTekst().equals("")
                        || ovm.getTxtDavcnaSt() == null || ovm.getTxtDavcnaSt().equals("")) {
                    throw new Exception("Na dobavnici je kupec obvezen podatek!");
                }
            }
        }


        if (ffd != null) {
            ovm.setBusinessPremiseId(ffd.getBusinessPremiseId());
            ovm.setElectronicDeviceId(ffd.getElectronicDeviceId());
            ovm.setCompanyTaxNumber(ffd.getTaxnum());
        }
        // Any payment method other than "Dobavnica" is stored as "racun" and numbered from the
        // invoice counter.
        boolean isDobavnica = ovm.getPaymentMethod().equals("Dobavnica");
        ovm.setDocumentType(isDobavnica ? "dobavnica" : "racun");
            if (!isDobavnica) {
            // The counter is read, the order is saved, and only then is the counter advanced. If
            // saveOrder throws, the number is not used up and the next attempt gets it again.
            ovm.setInvoiceNumber("" + GPersistentInvoiceNumber.Get());
            store.saveOrder(ovm);
            GPersistentInvoiceNumber.Next();
        } else {
            ovm.setInvoiceNumber("" + GPersistentDobavnicaNumber.Get());
            store.saveOrder(ovm);
            GPersistentDobavnicaNumber.Next();
        }
        // The slip is stored after the order save, under the id the model has at that point.
        if (data.containsKey("ellyslip")) {
            String slip = data.get("ellyslip");
            ovm.setEllySlip(slip);
            store.saveEllySlip(ovm.getId(), slip);
        }

        return ovm;
    }
}

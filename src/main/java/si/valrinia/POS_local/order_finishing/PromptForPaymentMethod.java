/*
 * Offers the enabled payment methods in a dropdown and stores the chosen one in the data map under
 * "paymentMethod". It then passes the map on with a null model, so a later step is expected to
 * create the order. Execute only opens the dialog; the chain continues in onClick, using the map
 * that Execute saved. Errors from later steps are shown in an error dialog.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.common.MySimplePositiveDropdownDialog;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.payment_methods.PaymentMethods;

public class PromptForPaymentMethod extends FinishingOperationBase implements IFinishingOperation, MySimplePositiveDropdownDialog.OnPositiveButtonClickListener{
    HashMap<String, String> data;
    public PromptForPaymentMethod(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel order) throws Exception {
        if(data == null)
            throw new IllegalArgumentException("the data argument cannot be null");

        if(order != null)
            throw new IllegalArgumentException("Order must be null. It is assumed that it will be created down the IFinishingOperation chain.");

        this.data = data;
        openKomentarDialog(this.activity);
    }

    @Override
    public void onClick(String paymentMethod) {
        // Relies on the map stored by Execute; a click without a prior Execute fails on the null
        // field.
        data.put("paymentMethod", paymentMethod);
        try {
            next.Execute(this.data, null);
        } catch (Exception ex) {
            Utility.showErrorDialog(activity, "Med izstavljanjem računa je prišlo do napake.", ex);
        }
    }

    private void openKomentarDialog(Activity aOrdersTab) {

        // Only enabled methods are listed, in the order enabledNames returns them.
        String[] items = PaymentMethods.enabledNames().toArray(new String[0]);

        MySimplePositiveDropdownDialog dialog = new  MySimplePositiveDropdownDialog(aOrdersTab,
                "Izberite način plačila:", items, this);
        dialog.show();
    }
}

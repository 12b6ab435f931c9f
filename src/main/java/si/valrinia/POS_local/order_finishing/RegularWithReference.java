/*
 * Works like Regular, but issues an invoice that refers to an earlier one, passed in the data map
 * under "refInvoice". The order model is read from "model" and saved to the order store when the
 * generator invokes its callback. The element has no next step.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.Map;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.InvoiceFoReal;

class RegularWithReference extends FFEBase implements IFiscallizeFlowElement {

    FursFiscalData furs;

    public RegularWithReference(Activity activity, FursFiscalData furs){
        super(activity, null);
        this.furs = furs;
    }

    @Override
    public void Execute(Map<String, Object> data) throws Exception {
        OrderViewModel mdl = (OrderViewModel) data.get("model");
        // Only the presence of the key is checked; a key mapped to null still passes and reaches
        // doWithReference as a null reference.
        if(!data.containsKey("refInvoice"))
            throw new IllegalArgumentException("Cannot commence if refInvoice is not contained in data args");

        OrderViewModel ref = (OrderViewModel) data.get("refInvoice");
        InvoiceFoReal gen = new InvoiceFoReal(
                GGlobals.IS_PRODUCTION,
                furs.getTaxnum(), furs.getBusinessPremiseId(),
                furs.getElectronicDeviceId(),
                (zoi) -> {
                    OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
                    store.updateOrder(mdl);
                });
        gen.doWithReference(activity, mdl, ref);
    }
}

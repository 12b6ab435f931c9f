/*
 * Fiscalizes the order model, found in the data map under "model", as a regular invoice with
 * InvoiceFoReal, using the tax number, premise and device IDs from furs. When the generator
 * invokes its callback with the ZOI, the model is saved back to the order store. The element has
 * no next step, so the flow ends here.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.Map;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.InvoiceFoReal;

class Regular extends FFEBase implements IFiscallizeFlowElement {

    FursFiscalData furs;

    public Regular(Activity activity, FursFiscalData furs){
        super(activity, null);
        this.furs = furs;
    }

    @Override
    public void Execute(Map<String, Object> data) throws Exception {
        OrderViewModel mdl = (OrderViewModel) data.get("model");
        InvoiceFoReal gen = new InvoiceFoReal(
                GGlobals.IS_PRODUCTION,
                furs.getTaxnum(), furs.getBusinessPremiseId(),
                furs.getElectronicDeviceId(),
                (zoi)-> {
                    OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
                    store.updateOrder(mdl);
                }
        );
        gen.regular(activity, mdl);
    }
}

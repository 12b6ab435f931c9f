/*
 * Runs the next flow element first and then upserts the model found under "model". Whatever that
 * element changed on the model is therefore stored, and an exception from it skips the upsert.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.Map;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;

class WithPersisting 
            extends FFEBase implements IFiscallizeFlowElement {
    public WithPersisting(Activity activity, IFiscallizeFlowElement next) {
        super(activity, next);
    }

    @Override
    public void Execute(Map<String, Object> data) throws Exception {
        if (next != null) {
            next.Execute(data);
        }
        OrderViewModel mdl = (OrderViewModel) data.get("model");
        OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
        store.upsertOrder(mdl);
    }
}

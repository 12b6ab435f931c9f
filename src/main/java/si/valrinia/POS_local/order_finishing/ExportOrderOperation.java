/*
 * Exports one order, fiscal receipts through RacunExporter and the rest through OrderExporter,
 * then writes the exported state to the local order store and continues the chain. An export
 * failure goes to onFail and does not stop the chain. A failed store update throws and does stop
 * it.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.exporting.OrderExporter;
import si.valrinia.POS_local.orders_full.exporting.racun.RacunExporter;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

public class ExportOrderOperation extends FinishingOperationBase implements IFinishingOperation {

    boolean fiscal;
    Consumer<Exception> onFail;
    public ExportOrderOperation(Activity activity, boolean fiscal, Consumer<Exception> onFail, IFinishingOperation next) {
        super(activity, next);
        this.fiscal = fiscal;
        this.onFail = onFail;
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel mdl) throws Exception {
        if (mdl == null)
            throw new IllegalArgumentException("OrderViewModel cannot be null.");

        // Test receipts are neither exported nor written to the store, but the chain still
        // continues.
        if (TestIssuing.isTestRacun(mdl)) {
            if (this.next != null)
                this.next.Execute(data, mdl);
            return;
        }

        try {
            if (fiscal) {
                IDataAccessor accessor = DataAccessorSingleton.getInstance();
                // Only the exact lowercase document type dobavnica sets the flag passed to
                // RacunExporter, because the comparison is case-sensitive.
                boolean isDobavnica = "dobavnica".equals(mdl.getDocumentType());
                new RacunExporter(activity, accessor, isDobavnica).Export(mdl);
            }
            else {
                new OrderExporter(DataAccessorSingleton.getInstance()).exportOrder(mdl);
            }

            // Reached only when the exporter returned without throwing.
            mdl.setExported(true);
        } catch (Exception ex) {
            onFail.accept(ex);
        }

        // This reads the model's flag, so an order already marked exported before this step is
        // written again even when this export failed.
        if (mdl.getExported()) {
            try {
                OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
                store.updateOrder(mdl);
            } catch (Exception ex) {
                // The original exception is replaced by this warning, and the next operation is
                // not run.
                throw new Exception("Opozorilo: račun je bil izvožen vendar tega v lokalno bazo ni bilo mogoče vpisati!");
            }
        }

        if (this.next != null)
            this.next.Execute(data, mdl);
    }
}

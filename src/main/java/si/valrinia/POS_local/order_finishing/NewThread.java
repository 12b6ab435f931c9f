/*
 * Runs the rest of the chain on a new thread, so Execute returns at once. An exception from a
 * later step never reaches the caller: it is handed to onError together with the model, on that
 * background thread.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;
import java.util.function.BiConsumer;

import si.valrinia.POS_local.common.OrderViewModel;

public class NewThread extends FinishingOperationBase implements IFinishingOperation {

    BiConsumer onError;

    public NewThread(Activity aOrdersTab, IFinishingOperation next, BiConsumer<OrderViewModel, Exception> onError) {
        super(aOrdersTab, next);
        this.onError = onError;
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    next.Execute(data, ovm);
                } catch (Exception ex) {
                    onError.accept(ovm, ex);
                }
            }
        }).start();
    }
}

/*
 * Ends a chain by handing the model to a consumer. The data map is ignored, and no further
 * operation is called.
 */
package si.valrinia.POS_local.order_finishing;

import java.util.HashMap;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.OrderViewModel;

public class RunnableOperation implements IFinishingOperation {

    Consumer<OrderViewModel> run;

    public RunnableOperation(Consumer<OrderViewModel> run) {
        this.run = run;
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        run.accept(ovm);
    }
}

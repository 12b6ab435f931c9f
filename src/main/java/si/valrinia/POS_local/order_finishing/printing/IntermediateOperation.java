/*
 * Lets a caller insert any step into the finishing chain. Execute passes the data map, the order
 * model and the next operation to the supplied three-argument function and does nothing else. The
 * function therefore decides whether the chain continues and when: unless it calls the next
 * operation itself, finishing stops here.
 */
package si.valrinia.POS_local.order_finishing.printing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.listview.TriConsumer;
import si.valrinia.POS_local.order_finishing.FinishingOperationBase;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;

public class IntermediateOperation extends FinishingOperationBase implements IFinishingOperation {
    TriConsumer<
        HashMap<String, String>,
        OrderViewModel,
        IFinishingOperation
    > outsideDefinedFunction;
    public IntermediateOperation(Activity activity,
                                 TriConsumer<
                                     HashMap<String, String>,
                                     OrderViewModel,
                                     IFinishingOperation
                                 > outsideDefinedFunction,
                                 IFinishingOperation nextOperation
    ){
        super(activity, nextOperation);
        this.outsideDefinedFunction = outsideDefinedFunction;
    }
    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        // Any exception the function throws propagates out of Execute to whoever called this
        // operation.
        outsideDefinedFunction.accept(data, ovm, next);
    }
}

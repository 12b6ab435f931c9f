/*
 * Chooses one of two follow-up operations and runs it with the same data map and order model. Each
 * instance has one predicate: one constructor's predicate tests the order model, the other's tests
 * the data map.
 */
package si.valrinia.POS_local.order_finishing;

import java.util.HashMap;
import java.util.function.Function;

import si.valrinia.POS_local.common.OrderViewModel;

class Branch implements IFinishingOperation {

    IFinishingOperation onTrue;
    IFinishingOperation onFalse;

    /**
     * Only one of condition and conditionData is set. Execute uses condition whenever it is
     * non-null, and otherwise uses conditionData.
     */
    Function<OrderViewModel, Boolean> condition = null;
    Function<HashMap<String,String>,Boolean> conditionData = null;

    /**
     * The false step comes before the true step in both constructors.
     */
    public Branch(Function<OrderViewModel,Boolean> condition, IFinishingOperation onFalse, IFinishingOperation onTrue) {
        this.condition = condition;
        this.onFalse = onFalse;
        this.onTrue = onTrue;
    }

    // The unused flag only tells this overload apart from the other one, whose condition erases to the same type.
    public Branch(Function<HashMap<String,String>, Boolean> condition, IFinishingOperation onFalse, IFinishingOperation onTrue, boolean nothing) {
        this.conditionData = condition;
        this.onFalse = onFalse;
        this.onTrue = onTrue;
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        if (condition == null) {
            if (conditionData.apply(data))
                onTrue.Execute(data, ovm);
            else
                onFalse.Execute(data, ovm);
        } else {
            if (condition.apply(ovm))
                onTrue.Execute(data, ovm);
            else
                onFalse.Execute(data, ovm);
        }
    }
}

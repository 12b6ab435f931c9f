package si.valrinia.POS_local.order_finishing;

import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;

/** One step of a finishing chain; each step hands the data and the order on to its next step. */
public interface IFinishingOperation {
    void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception;
}

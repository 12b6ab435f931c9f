package si.valrinia.POS_local.order_finishing;

import java.util.Map;

/** One element of the fiscalization sub-chain; the data map carries "model" and "refInvoice". */
public interface IFiscallizeFlowElement {
    void Execute(Map<String, Object> data) throws Exception;
}

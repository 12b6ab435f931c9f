package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

/** Holds the activity and the next element of the fiscalization sub-chain. */
abstract class FFEBase {

    protected Activity activity;
    protected IFiscallizeFlowElement next;

    FFEBase(Activity activity, IFiscallizeFlowElement next) {
        this.activity = activity;
        this.next = next;
    }
}

package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

/** Holds the activity a finishing step runs on and the step that follows it. */
public abstract class FinishingOperationBase {

    protected Activity activity;
    protected IFinishingOperation next;

    public FinishingOperationBase(Activity activity, IFinishingOperation next) {
        this.activity = activity;
        this.next = next;
    }
}

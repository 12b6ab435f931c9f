/*
 * Closes the progress dialog on the UI thread, then passes the data map and order model to the
 * next operation.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;

public class CloseProgressDialog extends FinishingOperationBase implements IFinishingOperation {
    public CloseProgressDialog(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        ApplicationStatusDisplayer.progressCloseOnUiThread(this.activity);

        // A null next ends the chain here, so this step can be the last one.
        if (this.next != null)
            this.next.Execute(data, ovm);
    }
}

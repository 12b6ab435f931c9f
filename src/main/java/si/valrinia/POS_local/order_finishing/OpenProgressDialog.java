/*
 * Shows a progress dialog while the rest of the chain runs. The finally block closes it whether
 * next.Execute returns or throws, and the exception still propagates. If a later step moves its
 * work to another thread, the dialog closes as soon as that hand-off returns.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.HashMap;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;

public class OpenProgressDialog extends FinishingOperationBase implements IFinishingOperation {

    public OpenProgressDialog(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        try {
            ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "", "Prosimo počakajte...");
            next.Execute(data, ovm);
        } finally {
            ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
        }
    }
}

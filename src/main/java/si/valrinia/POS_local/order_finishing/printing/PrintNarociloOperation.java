/*
 * Prints an order ticket, formatted 32 characters wide, as a finishing step. The print is posted
 * to the UI thread, and the next operation is called straight away, so the chain does not wait for
 * the print and is not stopped by print errors.
 */
package si.valrinia.POS_local.order_finishing.printing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.FinishingOperationBase;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;
import si.valrinia.POS_local.order_formatting_serialization.NarociloFormatter;

public class PrintNarociloOperation extends FinishingOperationBase implements IFinishingOperation {
    public PrintNarociloOperation(Activity activity, IFinishingOperation nextOperation){
        super(activity, nextOperation);
    }
    @Override
    public void Execute(final HashMap<String, String> data, final OrderViewModel ovm) throws Exception {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                print(ovm);
            }
        });

        if(next != null)
            next.Execute(data, ovm);
    }

    private void print(OrderViewModel ovm) {
        ArrayList<String> lines = null;
        try {
            NarociloFormatter formatter = new NarociloFormatter(32);
            lines = formatter.Format(ovm);
        } catch (Exception ex) {
            // A formatting error shows a dialog and skips the print; the next operation has
            // already been or will be called regardless.
            Utility.showErrorDialog(activity, "Napaka pri tiskanju naročila.", ex);
            return;
        }

        // The print always goes out in the background with an empty success callback and no
        // failure callback, so failures only surface as dialogs.
        PrintImmediatelyOrDelay_Switch printer = new PrintImmediatelyOrDelay_Switch(true, activity, ()->{ return; });
        printer.Go(lines);
    }
}

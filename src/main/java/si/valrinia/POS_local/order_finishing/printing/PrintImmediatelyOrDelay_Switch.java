/*
 * Sends formatted receipt lines either to a background print or to the document-renderer screen,
 * from which the user prints. When a background print fails, reportFailure chooses by exception
 * type and message between falling back to the renderer, a warning, an error dialog, or the
 * optional failure callback. The success callback runs after a background print succeeds, or when
 * the renderer invokes the static hook set just before it opens.
 */
package si.valrinia.POS_local.order_finishing.printing;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import si.valrinia.POS_local.printing.BackgroundPrint;

public class PrintImmediatelyOrDelay_Switch {
    boolean printImmediately;
    Activity activity;
    Runnable onPrintSuccessFunction, onPrintFailFunction;

    public PrintImmediatelyOrDelay_Switch(boolean printImmediately, final Activity activity, final Runnable    onPrintSuccessFunction) {
        this.printImmediately = printImmediately;
        this.activity = activity;
        this.onPrintSuccessFunction = onPrintSuccessFunction;
    }

    /**
     * The failure callback is optional: the three-argument constructor leaves it null, and
     * runFailFunction skips it in that case.
     */
    public PrintImmediatelyOrDelay_Switch(boolean printImmediately, final Activity activity, final Runnable onPrintSuccessFunction, Runnable    onPrintFailFunction) {
        this.printImmediately = printImmediately;
        this.activity = activity;
        this.onPrintSuccessFunction = onPrintSuccessFunction;
        this.onPrintFailFunction = onPrintFailFunction;
    }

    public void Go(ArrayList<String> lines){
        if(printImmediately)
             doPrintImmediately(lines);
        else
            goToDocRendererActivity(lines);
    }

    private void doPrintImmediately(final ArrayList<String> lines){
        BackgroundPrint.go(
            activity,
            lines,
            () -> {
                onPrintSuccessFunction.run();
            },
            (Exception ex) -> {
                reportFailure(lines, ex);
            }
        );
    }

    private void reportFailure(final ArrayList<String> lines, Exception ex) {
        // An IllegalStateException carrying exactly the message compared below opens the renderer
        // screen instead. Any other IllegalStateException only shows its message. In neither
        // branch does the failure callback run.
        if(ex instanceof IllegalStateException) {
            if("Manjka glava računa. Vpišite podatke glave računa!".equals(ex.getMessage())) {
                // Every UI action in this method is guarded by canShowDialog, so nothing is shown
                // when the activity cannot host a dialog.
                if (BackgroundPrint.canShowDialog(activity)) {
                    goToDocRendererActivity(lines);
                }
            } else {
                if (BackgroundPrint.canShowDialog(activity)) {
                    Utility.showWarningDialog(activity, ex.getMessage());
                }
            }
        } else {
            String msg = ex.getMessage();
            // With no message, a generic error dialog is shown. With a message, a warning is shown
            // and the failure callback runs when it is dismissed, or runs at once if no dialog can
            // be shown.
            if(msg == null || msg.isEmpty()) {
                if (BackgroundPrint.canShowDialog(activity)) {
                    Utility.showErrorDialog(activity, "Pri tiskanju je prišlo do napake.", ex);
                }
            } else {
                if (BackgroundPrint.canShowDialog(activity)) {
                    Utility.showWarningDialog(activity, msg, () -> {
                        runFailFunction();
                    });
                } else {
                    runFailFunction();
                }
            }
        }
    }

    private void runFailFunction() {
        if(onPrintFailFunction != null) {
            onPrintFailFunction.run();
        }
    }

    private void goToDocRendererActivity(final ArrayList<String> lines){
        try {
            Intent intent = new Intent(activity, ADocumentRenderer.class);
            intent.putStringArrayListExtra("contentToPrint", lines);

            // The hook is a single static field, so a later call replaces any callback still
            // pending. It is cleared in finally, so it runs at most once and stops holding this
            // activity.
            ADocumentRenderer.onPrintSuccessFunction = new Runnable() {
                @Override
                public void run() {
                    try {
                        onPrintSuccessFunction.run();
                    } catch (Exception ex) {
                        Utility.showWarningDialog(activity, ex.getMessage());
                    } finally {
                        ADocumentRenderer.onPrintSuccessFunction = null;
                    }
                }
            };

            // The constant is passed as the request code, so the activity's result handling can
            // recognise the renderer's return.
            activity.startActivityForResult(intent, PrintOrderOperation.RESULT_CODE_ON_FINISH);
        } catch(Exception ex){
            Utility.showErrorDialog(activity, "Pri tiskanju računa je prišlo do napake: ", ex);
        }
    }
}

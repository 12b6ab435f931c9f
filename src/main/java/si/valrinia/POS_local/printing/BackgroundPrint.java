package si.valrinia.POS_local.printing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.printing.printer.PaxPrinter;
import si.valrinia.POS_local.printing.printer.PrinterType;
import si.valrinia.POS_local.printing.printer.ThermalPrinter2;
import si.valrinia.POS_local.printing.printer.sunmi.SunmiPrinter;

/**
 * Runs a print job off the UI thread, behind a "Tiskam..." dialog.
 *
 * The callbacks run on the UI thread. Failure is passed on as the exception
 * that was thrown, unwrapped.
 */
public final class BackgroundPrint {

    private BackgroundPrint() {
    }

    public static void go(Activity activity,
                          ArrayList<String> lines,
                          Runnable onSuccess,
                          Consumer<Exception> onFailure) {
        print(activity, lines, true, onSuccess, onFailure);
    }

    /**
     * Prints {@code lines} exactly as given — without the company head, footer or
     * timestamp that frame every slip. Same "Tiskam..." behaviour as {@link #go}.
     */
    public static void goUncomposed(Activity activity,
                                    ArrayList<String> lines,
                                    Runnable onSuccess,
                                    Consumer<Exception> onFailure) {
        print(activity, lines, false, onSuccess, onFailure);
    }

    private static void print(Activity activity,
                              ArrayList<String> lines,
                              boolean compose,
                              Runnable onSuccess,
                              Consumer<Exception> onFailure) {
        // Called from the UI thread, runOnUiThread opens the dialog at once. The later close is
        // queued behind it, so it cannot run before the open.
        openProgress(activity);
        final Consumer<Exception> failureHandler = onFailure;
        new Thread(new Runnable() {
            public void run() {
                // A null outcome means success. Every Exception from composing or printing,
                // including the missing-head IllegalStateException, ends up here unwrapped.
                Exception outcome = null;
                try {
                    // Composing reads the persisted document head and footer, so it
                    // also runs here, off the UI thread.
                    ArrayList<String> payload = compose
                            ? new DocumentComposerWrapper().compose(lines)
                            : lines;
                    // PAX and Sunmi are checked first. Any other device prints on the thermal
                    // printer.
                    if (PrinterType.isPax()) {
                        PaxPrinter.getInstance().print(activity.getApplicationContext(), payload);
                    } else if (PrinterType.isSunmi()) {
                        SunmiPrinter.getInstance().print(payload);
                    } else {
                        ThermalPrinter2.getInstance().print(payload);
                    }
                } catch (Exception e) {
                    outcome = e;
                }
                final Exception finalOutcome = outcome;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The progress dialog is closed before either callback, so a failure
                        // dialog does not sit under it.
                        closeProgress();
                        if (finalOutcome == null) {
                            // This runs even if the activity has finished meanwhile. Only the
                            // failure path in ADocumentRenderer checks canShowDialog.
                            onSuccess.run();
                        } else {
                            failureHandler.accept(finalOutcome);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Whether the activity can still show a dialog: the print thread can
     * outlive the screen.
     */
    public static boolean canShowDialog(Activity activity) {
        // The print thread can finish after the activity is finishing or destroyed, and a dialog
        // shown then would fail.
        return activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    private static void openProgress(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!canShowDialog(activity)) {
                    return;
                }
                try {
                    ApplicationStatusDisplayer.progressOpen(activity, "", "Tiskam...");
                } catch (Exception ignored) {
                    // The print itself must not fail because the dialog could not open.
                }
            }
        });
    }

    private static void closeProgress() {
        try {
            ApplicationStatusDisplayer.progressClose();
        } catch (Exception ignored) {
            // The dialog may not be there to close.
        }
    }
}

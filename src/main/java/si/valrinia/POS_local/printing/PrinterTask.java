/*
 * Runs a blocking unit of work on a new thread while a progress dialog is shown, then closes the
 * dialog and reports the result on the UI thread. The caller supplies the work together with
 * success and failure callbacks, and exactly one of the two callbacks runs for each call.
 */
package si.valrinia.POS_local.printing;

import android.app.Activity;

import java.util.function.Consumer;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;

public final class PrinterTask {

    private PrinterTask() {
    }

    public static void go(Activity activity, String message, Work work, Runnable onSuccess,
                          Consumer<Exception> onFailure) {
        openProgress(activity, message);
        new Thread(() -> {
            Exception failure = null;
            try {
                work.run();
            } catch (Exception ex) {
                failure = ex;
            }
            // Copied into a local that is never reassigned, so the UI-thread lambda can capture
            // it; failure itself is reassigned inside the catch.
            Exception outcome = failure;
            activity.runOnUiThread(() -> {
                closeProgress();
                if (outcome == null) {
                    onSuccess.run();
                } else {
                    onFailure.accept(outcome);
                }
            });
        }).start();
    }

    private static void openProgress(Activity activity, String message) {
        activity.runOnUiThread(() -> {
            // When no dialog can be shown, only the progress display is skipped; the work still
            // runs and closeProgress is still attempted.
            if (!BackgroundPrint.canShowDialog(activity)) {
                return;
            }
            try {
                ApplicationStatusDisplayer.progressOpen(activity, "", message);
            } catch (Exception ignored) {
            }
        });
    }

    private static void closeProgress() {
        try {
            ApplicationStatusDisplayer.progressClose();
        } catch (Exception ignored) {
        }
    }

    public interface Work {
        void run() throws Exception;
    }
}

/*
 * Shows a three-button dialog asking whether the stored orders should be erased. For Delete all or
 * Keep, it then runs the caller's clearData consumer on a background thread and, if that succeeds,
 * calls onComplete. Both of those answers take the same clear-then-import path and differ only in
 * the boolean passed. Cancel and dismissing the dialog only close the progress dialog.
 */
package si.valrinia.POS_local.entry;

import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;

/**
 * Asks the operator whether the locally stored orders should be erased before
 * re-importing the master data.
 */
public class ReimportOrdersPrompt {
    private final EntryActivity activity;

    public ReimportOrdersPrompt(EntryActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns as soon as the dialog is shown. clearData receives true for Delete all and false for
     * Keep, and onComplete is later called from the worker thread, not the UI thread.
     */
    public void ask(java.util.function.Consumer<Boolean> clearData,
                                                  java.util.concurrent.Callable<Integer> onComplete) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Ali pobrišem lokalno shranjena naročila?")
                .setPositiveButton("Pobriši vse",
                        (d, which) -> clearThenImport(clearData, true, onComplete))
                .setNegativeButton("Ohrani",
                        (d, which) -> clearThenImport(clearData, false, onComplete))
                .setNeutralButton("Prekliči",
                        (d, which) -> ApplicationStatusDisplayer.progressClose())
                .setOnCancelListener(d -> ApplicationStatusDisplayer.progressClose())
                .create();
        // The colours are set in the show listener because AlertDialog creates its buttons only
        // when shown, so getButton would return null earlier.
        dialog.setOnShowListener(d -> {
            Button deleteAll = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            deleteAll.setTextColor(GGlobals.RED);
            Button keep = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            keep.setTextColor(GGlobals.BLUE);
        });
        dialog.show();
    }

    /**
     * Shows the progress dialog and, off the UI thread, clears the stored data
     * (and the orders when asked) before running the import.
     */
    private void clearThenImport(java.util.function.Consumer<Boolean> clearData, boolean deleteOrders,
                                 java.util.concurrent.Callable<Integer> onComplete) {
        // Any progress dialog that is already open is closed before the deleting one is opened.
        ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
        ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "Nalagam", "Brišem stare podatke.");
        // Clearing and importing run on a new thread. If clearing throws, the error is shown and
        // the return skips onComplete.
        new Thread(() -> {
            try {
                clearData.accept(deleteOrders);
                ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
            } catch (Exception ex) {
                ApplicationStatusDisplayer.progressClose();
                ApplicationStatusDisplayer.displayError(activity,
                        "Problem pri uvažanju. Ali ste povezani na internet?" + ex.getMessage());
                return;
            }
            // The Integer result of onComplete is ignored, and any exception it throws is shown.
            try {
                onComplete.call();
            } catch (Exception ex) {
                ApplicationStatusDisplayer.displayError(activity,
                        "Problem pri uvažanju. Ali ste povezani na internet?" + ex.getMessage());
            }
        }).start();
    }
}

/*
 * Asks the user to confirm before stored data is wiped for a fresh import, then runs the wipe on a
 * background thread behind a progress display. On success the supplied onComplete callback runs;
 * if the wipe throws, an error is shown and onComplete is skipped. The dialog's yes/no buttons get
 * the app's blue and red colours once it is shown.
 */
package si.valrinia.POS_local.entry;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.Callable;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;

public class AlertDialogBeforeSharedPreferences {

    /**
     * The entry activity that owns the dialog, also used as the context for the progress and error
     * displays.
     */
    EntryActivity activity;

    public AlertDialogBeforeSharedPreferences(EntryActivity activity) {
        this.activity = activity;
    }

    /**
     * deleteAllDataCall runs off the UI thread, so it must not touch views directly; onComplete is
     * also called on that background thread and only after the wipe finishes without throwing.
     */
    public void alertDialogWarnUser_Before_ClearSharedPreferences(final Runnable deleteAllDataCall, final Callable<Integer> onComplete) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:{
                        // Any progress display already open is closed first, so the deletion
                        // message replaces it rather than stacking on it.
                        ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                        ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "Nalagam", "Brišem stare podatke.");
                        new Thread (new Runnable() {
                            @Override
                            public void run () {
                                try {
                                    deleteAllDataCall.run();
                                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                                }
                                catch (Exception ex) {
                                    ApplicationStatusDisplayer.progressClose();
                                    ApplicationStatusDisplayer.displayError(activity, "Problem pri uvažanju. Ali ste povezani na internet?" + ex.getMessage());
                                    return;
                                }
                                try {
                                    // Exceptions thrown by onComplete are swallowed and nothing is
                                    // reported.
                                    onComplete.call();
                                }
                                catch (Exception ignore) {}
                            }
                        }).start();
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        //No button clicked
                        ApplicationStatusDisplayer.progressClose();
                        break;
                    }
                    // Only positive and negative buttons are set, so other button codes fall
                    // through with no effect.
                    default: {
                        break;
                    }
                }
            }
        };

        final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setMessage("Ob ponovnem uvozu podatkov bodo izbrisani obstoječi neizvoženi in neshranjeni seznami. Ali nadaljujem?")
                .setPositiveButton("DA", dialogClickListener)
                .setNegativeButton("NE", dialogClickListener)
                .create();
        // The buttons are looked up only when the dialog is shown, because AlertDialog creates
        // them on show; doing it earlier would return null.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button mButtonY = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                mButtonY.setTextColor(GGlobals.BLUE);
                Button mButtonN = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                mButtonN.setTextColor(GGlobals.RED);
            }
        });
        alertDialog.show();
    }
}

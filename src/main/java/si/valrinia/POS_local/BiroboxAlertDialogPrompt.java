/*
 * Shows a yes/no confirmation dialog and, on confirmation, runs a caller-supplied task on a
 * background thread behind a progress dialog. Any exception is reported as an error built from
 * failPrompt plus the exception message. ApplicationStatusDisplayer opens and closes the progress
 * dialog around the task.
 */
package si.valrinia.POS_local;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.Callable;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;

public class BiroboxAlertDialogPrompt
{
    /**
     * The integer returned by onYes is ignored; only whether it throws matters. failPrompt is
     * joined directly to ex.getMessage() with nothing in between.
     */
    public void show(final Activity activity, String prompt, final String loadingPromptTitle, final String loadingPrompt, final String failPrompt, final Callable<Integer> onYes)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                        ApplicationStatusDisplayer.progressOpenOnUiThread(activity, loadingPromptTitle, loadingPrompt);
                        // The task runs off the UI thread. The progress dialog is closed on both
                        // the success and the failure path, so the loading dialog does not outlive
                        // the task.
                        new Thread(new Runnable() {
                            @Override
                            public void run()
                            {
                                try {
                                    onYes.call();
                                    ApplicationStatusDisplayer.progressClose();
                                }catch (Exception ex){
                                    ApplicationStatusDisplayer.progressClose();
                                    ApplicationStatusDisplayer.displayError(activity, failPrompt + ex.getMessage());
                                }
                            }
                        }).start();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        ApplicationStatusDisplayer.progressClose();
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog alertDialog = builder.setMessage(prompt).setPositiveButton("DA", dialogClickListener)
                .setNegativeButton("NE", dialogClickListener).create();

        // Button colors are set in the show listener because AlertDialog.getButton returns the
        // buttons only once the dialog has been shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button yes = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                yes.setTextColor(GGlobals.BLUE);
                Button no = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                no.setTextColor(GGlobals.RED);
            }
        });

        alertDialog.show();
    }
}

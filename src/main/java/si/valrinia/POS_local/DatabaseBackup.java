/*
 * Runs database backup and restore on background threads for an activity, wrapping each in a
 * progress dialog, recording the outcome through EventLog and reporting the result on the UI
 * thread. Backup goes through DataBackup. The three restore entry points (named backup, File,
 * content Uri) differ only in the work they run and the labels they log. All three share one
 * private restore routine that handles progress, logging and the success or failure dialog.
 */
package si.valrinia.POS_local;

import android.app.Activity;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.DocumentName;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.DataBackup;
import si.valrinia.POS_local.data.LocalRestore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.logging.EventLog;

public class DatabaseBackup {
    /**
     * Host activity used for dialogs, for posting to the UI thread, and as the context passed to
     * DataBackup and LocalRestore.
     */
    Activity activity;

    public DatabaseBackup(Activity _activity) { activity = _activity; }

    /**
     * Passes a null onError, so failures fall back to the default error dialog.
     */
    public void backupDatabase(final Runnable onSuccess) {
        backupDatabase(onSuccess, null);
    }

    /**
     * onSuccess runs on the worker thread after the progress dialog is closed, while onError is
     * posted to the UI thread. With no onError, Utility.showErrorDialog reports the exception
     * instead. Either way the outcome is logged first, with the exception message on failure.
     */
    public void backupDatabase(final Runnable onSuccess, final Runnable onError) {
        final DataBackup backup = new DataBackup(activity, DataAccessorSingleton.getInstance());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The progress dialog is reset here and is closed on both the success and the
                    // failure path before any callback runs.
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "Nalagam", "Arhiviram...");
                    backup.Backup();
                    EventLog.backup("Birobox", "", true, null);
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    if (onSuccess != null)
                        onSuccess.run();
                } catch (final Exception ex) {
                    EventLog.backup("Birobox", "", false, ex.getMessage());
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    if (onError != null)
                        activity.runOnUiThread(onError);
                    else
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utility.showErrorDialog(activity, "Arhiviranje podakov neuspešno!", ex);
                            }
                        });
                }
            }
        }).start();
    }

    public void restoreDatabase(final String backupName)
    {
        restore("Restavriram arhiv...", "Birobox", backupName, new RestoreWork() {
            public void run() throws Exception {
                new DataBackup(activity, DataAccessorSingleton.getInstance()).Restore(backupName);
            }
        });
    }

    public void restoreFromFile(final File file)
    {
        restore("Obnavljam iz datoteke...", "lokalno", file.getName(), new RestoreWork() {
            public void run() throws Exception {
                LocalRestore.restore(activity, file);
            }
        });
    }

    public void restoreFromUri(final Uri uri) {
        // The logged name comes from DocumentName.of and is resolved on the calling thread before
        // the worker starts.
        restore("Obnavljam iz datoteke...", "lokalno", DocumentName.of(activity, uri), new RestoreWork() {
            public void run() throws Exception {
                LocalRestore.restore(activity, uri);
            }
        });
    }

    /**
     * Unlike Runnable, this lets restore work throw checked exceptions, which restore catches and
     * reports.
     */
    private interface RestoreWork { void run() throws Exception; }

    /**
     * source and what only label the EventLog entry; work does the actual restore. On success the
     * user sees a non-cancelable dialog asking them to restart the app before going on. On failure
     * a warning dialog shows the exception message.
     */
    private void restore(final String progressMessage, final String source, final String what, final RestoreWork work) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "Nalagam", progressMessage);
                    work.run();
                    EventLog.restore(source, what, true, null);
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView messageTextView = new TextView(activity);
                            messageTextView.setText("Uspešno restavrirana baza. Prosimo da pred nadaljevanjem uporabe ponovno zaženete aplikacijo.");
                            messageTextView.setPadding(40, 40, 40, 40);
                            new AlertDialog.Builder(activity)
                                    .setTitle("Opozorilo")
                                    .setView(messageTextView)
                                    .setCancelable(false)
                                    .create().show();
                        }
                    });
                } catch (final Exception ex) {
                    EventLog.restore(source, what, false, ex.getMessage());
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showWarningDialog(activity, "Neuspešno restavriranje baze: " + ex.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}

/*
 * Builds the contact-support dialog and runs the send. The user types a description, may tick the
 * backup checkbox, and sees the database size. On send, an empty description gets a warning.
 * Otherwise the request is logged and handed to SupportMail, either at once with no attachment or
 * after a backup archive is built on a worker thread. If the backup fails, a second dialog offers
 * to send the message without it.
 */
package si.valrinia.POS_local.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.data.BackupShare;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.logging.EventLog;

/**
 * The "Kontaktiraj podporo" dialog: a description of the problem and a
 * checkbox offering to attach the register's backup archive.
 */
public final class SupportRequestDialog {

    private static final int LINES = 5; // taller from the start, but still grows
    private static final String HINT = "Opišite težavo...";
    private static final String TITLE = "Kontaktiraj podporo";
    private static final String ATTACH = "Priloži varnostno kopijo";
    private static final String EMPTY = "Najprej opišite težavo.";
    private static final String BACKUP_FAILED =
            "Varnostne kopije ni bilo mogoče ustvariti, zato je ni mogoče priložiti.";

    private SupportRequestDialog() {
    }

    /** Opens the dialog, optionally ZIPs the backup in the background, then sends. */
    public static void show(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);

        // The multi-line flag lets Enter add new lines, and the gravity keeps the text at the top
        // of the taller box.
        final EditText message = new EditText(activity);
        message.setHint(HINT);
        message.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        message.setMinLines(LINES);
        message.setGravity(Gravity.TOP | Gravity.START);
        layout.addView(message);

        final CheckBox attach = new CheckBox(activity);
        attach.setText(ATTACH);
        layout.addView(attach);

        // The user sees before sending how large the database is.
        TextView size = new TextView(activity);
        // The database size is read once, when the dialog opens, and is not refreshed afterwards.
        size.setText("Velikost baze: " + BackupShare.kilobytes(BackupShare.databaseBytes(activity)) + " kB");
        size.setTextSize(12);
        size.setTextColor(ContextCompat.getColor(activity, R.color.tina_middlegrey));
        layout.addView(size);

        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle(TITLE)
                .setView(layout)
                .setPositiveButton("Pošlji", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed first, so a description made only of spaces counts
                        // as empty in send.
                        send(activity, message.getText().toString().trim(), attach.isChecked());
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /**
     * Checks the text, then takes either the direct path or the backup path. The support event is
     * logged before the mail client opens, with a flag saying whether a backup is attached.
     */
    private static void send(Activity activity, String message, boolean withBackup) {
        if (message.isEmpty()) {
            Utility.showWarningDialog(activity, EMPTY);
            return;
        }

        if (!withBackup) {
            EventLog.support(message, false);
            // A null archive makes SupportMail open a mailto compose screen.
            SupportMail.send(activity, message, null);
            return;
        }

        zipAndSend(activity, message);
    }

    private static void zipAndSend(final Activity activity, final String message) {
        // The progress display opens on the calling UI thread before the worker starts. It is
        // closed on the UI thread on both the success and the failure path.
        ApplicationStatusDisplayer.progressOpen(activity,
                "Varnostna kopija", "Pripravljam ...");

        // The backup runs off the UI thread, so building the archive does not freeze the screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File archive = null;
                Exception error = null;
                try {
                    archive = BackupShare.createBackup(activity);
                } catch (Exception ex) {
                    error = ex;
                }

                // Copied into final locals because the inner Runnable can only capture final
                // variables.
                final File created = archive;
                final Exception failure = error;

                // Returns to the UI thread, where the progress display, the dialogs and the
                // activity start are handled.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationStatusDisplayer.progressClose();

                        if (failure != null) {
                            // Offer the message without the backup rather than
                            // lose it over an attachment.
                            offerWithoutBackup(activity, message, failure);
                            return;
                        }

                        // The event is logged with true only after the archive exists.
                        EventLog.support(message, true);
                        SupportMail.send(activity, message, created);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows why the backup failed and lets the user send the plain message, which is logged as
     * having no attachment.
     */
    private static void offerWithoutBackup(final Activity activity, final String message,
                                           Exception error) {
        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle("Varnostna kopija")
                .setMessage(BACKUP_FAILED + "\n\n" + reason(error))
                .setPositiveButton("Pošlji brez priloge", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventLog.support(message, false);
                        SupportMail.send(activity, message, null);
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /**
     * Gives the text shown under the failure message: the exception's message, or its simple class
     * name when the message is null. For example, a NullPointerException with no message shows
     * "NullPointerException".
     */
    private static String reason(Throwable error) {
        if (error == null) {
            return "";
        }
        String message = error.getMessage();
        return message == null ? error.getClass().getSimpleName() : message;
    }
}

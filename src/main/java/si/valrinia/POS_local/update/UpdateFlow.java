/*
 * Checks for a newer app build and, if one exists, offers to download and install it. The two
 * static entry points differ only in the loud flag. The check runs on a worker thread: start
 * fetches the manifest through UpdateChecker, promptToDownload asks the user, and beginDownload
 * checks the install permission, shows a progress dialog, downloads on a second worker thread,
 * then logs the event and passes the APK to ApkInstaller. The worker threads hand all UI work to
 * onUi, which drops it once the activity is null or finishing.
 */
package si.valrinia.POS_local.update;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import si.valrinia.POS_local.logging.EventLog;

public class UpdateFlow {

    private final Activity activity;
    /**
     * True only for the manual check. It controls the opening toast, the "already up to date"
     * dialog and the fetch-error dialog. Download and install errors are shown either way.
     */
    private final boolean loud;

    private UpdateFlow(Activity activity, boolean loud) {
        this.activity = activity;
        this.loud = loud;
    }

    public static void checkManually(Activity activity) {
        new UpdateFlow(activity, true).start();
    }

    public static void checkOnLogin(Activity activity) {
        new UpdateFlow(activity, false).start();
    }

    private void start() {
        if (loud) toast("Preverjam različico...");

        // The manifest is fetched on a plain worker thread, and the result is posted back through
        // onUi.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final UpdateManifest manifest;
                try {
                    manifest = UpdateChecker.fetch();
                } catch (Exception ex) {
                    // On the silent login path a failed fetch is dropped without any message.
                    if (loud) onUi(() -> error("Preverjanje ni uspelo", ex.getMessage()));
                    return;
                }
                onUi(() -> {
                    // An available update is offered whatever the loud flag is, so the login check
                    // still prompts. Only the "up to date" message depends on loud.
                    if (UpdateChecker.isNewer(manifest)) promptToDownload(manifest);
                    else if (loud)
                        info("Različica je posodobljena",
                                "Uporabljate najnovejšo različico (" + UpdateChecker.currentVersionName() + ").");
                });
            }
        }).start();
    }

    private void promptToDownload(final UpdateManifest manifest) {
        // The dialog may be built some time after the check started, so the activity is checked
        // again here.
        if (gone()) return;
        String message = "Na voljo je nova različica " + manifest.getVersion()
                + ".\nTrenutno uporabljate " + UpdateChecker.currentVersionName()
                + ".\n\nAli jo želite prenesti in namestiti?";
        new AlertDialog.Builder(activity)
                .setTitle("Posodobitev aplikacije")
                .setMessage(message)
                .setPositiveButton("Prenesi", (dialog, which) -> beginDownload(manifest))
                .setNegativeButton("Pozneje", null)
                .show();
    }

    private void beginDownload(final UpdateManifest manifest) {
        if (gone()) return;

        // Without install permission nothing is downloaded. The dialog only opens settings, and
        // the user must press Prenesi again afterwards because the flow is not resumed.
        if (!ApkInstaller.canInstall(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Dovoljenje za namestitev")
                    .setMessage("Za posodobitev mora aplikacija imeti dovoljenje za nameščanje. "
                            + "Vklopite ga v nastavitvah, nato znova pritisnite Prenesi.")
                    .setPositiveButton("Nastavitve", (dialog, which) ->
                            ApkInstaller.openUnknownSourcesSettings(activity))
                    .setNegativeButton("Prekliči", null)
                    .show();
            return;
        }

        final ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // The bar stays indeterminate until the first percent callback arrives. The max of 100
        // lets a percent be used as the progress value directly.
        bar.setIndeterminate(true);
        final TextView label = new TextView(activity);
        label.setText("Prenašam posodobitev...");
        label.setPadding(0, 0, 0, 24);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(60, 50, 60, 20);
        layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        layout.addView(label);
        layout.addView(bar);

        // The dialog is not cancelable, so it closes only through dismiss on the worker's success
        // or failure path.
        final AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Posodobitev")
                .setView(layout)
                .setCancelable(false)
                .create();
        progress.show();

        final UpdateManifest downloadManifest = manifest;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The progress callback runs on the download thread, so each percent update is
                    // posted to the UI thread.
                    File apk = ApkDownloader.download(activity, downloadManifest, percent -> onUi(() -> {
                        bar.setIndeterminate(false);
                        bar.setProgress(percent);
                        label.setText("Prenašam posodobitev... " + percent + "%");
                    }));
                    // EventLog is written before install is attempted, so a logged start does not
                    // mean the install succeeded. Install errors get their own title, separate
                    // from download errors.
                    onUi(() -> {
                        dismiss(progress);
                        try {
                            EventLog.updateStarted(UpdateChecker.currentVersionName(), downloadManifest.getVersion());
                            ApkInstaller.install(activity, apk);
                        } catch (Exception installEx) {
                            error("Namestitev ni uspela", installEx.getMessage());
                        }
                    });
                } catch (Exception ex) {
                    onUi(() -> {
                        dismiss(progress);
                        error("Prenos ni uspel", ex.getMessage());
                    });
                }
            }
        }).start();
    }

    private boolean gone() {
        return activity == null || activity.isFinishing();
    }

    /**
     * gone is checked twice: once before posting, and again when the runnable runs, because the
     * activity can finish in between.
     */
    private void onUi(final Runnable action) {
        if (gone()) return;
        activity.runOnUiThread(() -> {
            if (gone()) return;
            action.run();
        });
    }

    /**
     * Exceptions from dismiss are ignored, so a window that is already torn down does not stop the
     * install or error step that follows.
     */
    private void dismiss(AlertDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    private void info(String title, String message) {
        if (gone()) return;
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("Ok", null).show();
    }

    /**
     * A null or empty exception message is replaced with a generic Slovenian error text.
     */
    private void error(String title, String message) {
        info(title, (message == null || message.isEmpty()) ? "Prišlo je do napake." : message);
    }

    private void toast(String message) {
        if (gone()) return;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}

package si.valrinia.POS_local.entry;

import android.app.Activity;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.KeyDoesntExistException;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.error_handling.Utility;

/// Verifies the licence before the register becomes usable: downloads the licence file,
/// decides whether to use what was downloaded or the licence saved on the device, refuses the register
/// when there is no usable licence at all, and otherwise hands it to the expiry check that warns before the
/// licence runs out.
public class LicenceCheck {

    /// The key under which a downloaded licence is saved on the device.
    public static final String CACHE_KEY = "licenca";

    /**
     * A relative name handed to DownloadFile. A missing file counts as no licence issued.
     */
    private static final String LICENCE_FILE = "license.txt";

    private static final String NOT_ISSUED_MESSAGE =
        "Na žalost nimate veljavne licence. Prosimo kontaktirajte podporo Valrinia.";

    private static final String UNREACHABLE_MESSAGE =
        "Licence ni bilo mogoče preveriti in na napravi ni shranjene. Preverite internetno povezavo in poskusite znova.";

    /// Warn the operator a given number of days ahead of the end of the licence.
    private static final int WARN_N_DAYS_BEFORE = 10;

    /// How long to wait for the download of the licence file when there is a saved licence to fall back on.
    private static final int WAIT_SECONDS = 10;

    private final Activity activity;

    private final IDataAccessor accessor;

    public LicenceCheck(Activity activity, IDataAccessor accessor) {
        this.activity = activity;
        this.accessor = accessor;
    }

    /// Checks the licence on a background thread and runs onGranted on the UI thread when it is valid;
    /// otherwise closes the progress display and shows an error dialog.
    public void check(final Runnable onGranted) {
        // The check runs off the UI thread because the download may block without a time limit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    decideAndValidate(onGranted);
                } catch (final Exception ex) {
                    // Every exception ends here, including the refusal messages and the expiry
                    // thrown by the validator. Its message becomes the dialog text, so these
                    // messages are shown to the operator.
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showErrorDialog(activity, ex.getMessage(), ex);
                        }
                    });
                }
            }
        }).start();
    }

    private void decideAndValidate(Runnable onGranted) throws Exception {
        String cached = GPersistentString.Get(CACHE_KEY);
        boolean hasCache = cached != null && !cached.trim().isEmpty();
        // The download is awaited without a limit only when there is no saved licence to fall back on.
        LicencePolicy.Decision decision = LicencePolicy.decide(download(hasCache), cached);
        if (decision.outcome == LicencePolicy.Outcome.NOT_ISSUED) {
            throw new Exception(NOT_ISSUED_MESSAGE);
        }
        if (decision.outcome == LicencePolicy.Outcome.UNREACHABLE) {
            throw new Exception(UNREACHABLE_MESSAGE);
        }
        // Only a freshly downloaded licence is saved.
        if (decision.outcome == LicencePolicy.Outcome.FROM_SERVER) {
            GPersistentString.Set(CACHE_KEY, decision.licence);
        }
        // Only the date on the first line is passed on to the expiry check.
        LicenceFile file = LicenceFile.parse(decision.licence);
        new LicenseValidator(activity, WARN_N_DAYS_BEFORE).validateLicense(file.date, new Runnable() {
            @Override
            public void run() {
                // onGranted must run on the UI thread.
                activity.runOnUiThread(onGranted);
            }
        });
    }

    /// Downloads the licence file on its own thread. When a saved licence exists the wait is limited to
    /// WAIT_SECONDS; otherwise it waits until the download ends. Returns null when the download failed or
    /// did not finish in time.
    private String download(boolean mayFallBack) {
        // Arrays let the anonymous worker hand back its result. answered marks whether the worker
        // has finished, and until then the result is null, whatever the worker writes later.
        final String[] answer = new String[1];
        final boolean[] answered = new boolean[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String licence = downloadBlocking();
                // Both values are written and read under the same lock, so a reader never sees
                // answered set without the licence.
                synchronized (answer) {
                    answer[0] = licence;
                    answered[0] = true;
                }
            }
        });
        // A daemon thread, so a download still hanging after the timeout does not keep the process
        // alive.
        worker.setDaemon(true);
        worker.start();
        try {
            if (mayFallBack) {
                worker.join(WAIT_SECONDS * 1000L);
            } else {
                worker.join();
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag. The result below is null unless the worker had already
            // finished.
            Thread.currentThread().interrupt();
        }
        synchronized (answer) {
            return answered[0] ? answer[0] : null;
        }
    }

    /// Returns the licence, an empty string when the server has none, and null when the download failed.
    private String downloadBlocking() {
        try {
            String licence = accessor.DownloadFile(LICENCE_FILE);
            // A null from DownloadFile is treated like a missing file, which gives NOT_ISSUED
            // unless a licence is saved.
            return licence != null ? licence : "";
        } catch (KeyDoesntExistException notThere) {
            // A missing file means no licence was issued.
            return "";
        } catch (Exception unreachable) {
            // Any other failure gives null, and decide turns that into UNREACHABLE when nothing is
            // saved.
            return null;
        }
    }

}

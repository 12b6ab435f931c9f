package si.valrinia.POS_local.entry;

import android.app.Activity;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.KeyDoesntExistException;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.error_handling.Utility;

/**
 * "User clicked activate" → Valrinia access check → LicenceCheck → persisted credential or
 * an error dialog. Runs off the UI thread; error dialogs are posted back on it.
 */
public class Activation {

    public interface OnActivated {
        void run();
    }

    private static final String PROBE_TERM = "Art_";
    private static final String WRONG_CREDENTIALS_MESSAGE =
            "Davčna številka ali geslo ni pravilno. Preverite vnos in poskusite znova.";
    private static final String UNREACHABLE_MESSAGE =
            "Do Birokrata ni bilo mogoče dostopati. Preverite internetno povezavo in poskusite znova.";

    private final Activity activity;

    public Activation(Activity activity) {
        this.activity = activity;
    }

    /**
     * The credential is persisted only after the probe and the licence check both pass, and
     * onActivated runs after it is stored.
     */
    public void go(final String dataAccessCredential, final OnActivated onActivated) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IDataAccessor accessor = SessionAccessor.open(dataAccessCredential);
                    // A probe search whose results are discarded; it only tells whether
                    // the credential belongs to a known account.
                    assertAccountExists(accessor);
                    new LicenceCheck(activity, accessor).check(new Runnable() {
                        @Override
                        public void run() {
                            GPersistentApiKey.Set(dataAccessCredential);
                            onActivated.run();
                        }
                    });
                } catch (UnknownAccountException ex) {
                    // Only the probe's "root" case gets the wrong-credentials text. Failures from
                    // SessionAccessor.open, LicenceCheck or elsewhere all show the unreachable
                    // message.
                    fail(WRONG_CREDENTIALS_MESSAGE, ex);
                } catch (Exception ex) {
                    fail(UNREACHABLE_MESSAGE, ex);
                }
            }
        }).start();
    }

    /**
     * Throws UnknownAccountException when the probe search reports a missing
     * "root" key; every other failure is ignored here.
     */
    private static void assertAccountExists(IDataAccessor accessor) throws UnknownAccountException {
        try {
            // Activation continues unless a KeyDoesntExistException message mentions "root". A
            // KeyDoesntExistException without it, or any other exception, falls through silently.
            accessor.Search("", PROBE_TERM);
        } catch (KeyDoesntExistException ex) {
            String message = ex.getMessage();
            if (message != null && message.contains("root")) {
                throw new UnknownAccountException(message);
            }
        } catch (Exception ignored) {
        }
    }

    private void fail(final String message, final Exception ex) {
        // The dialog has to be shown on the UI thread, while go() reports from its worker thread.
        ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utility.showErrorDialog(activity, message, ex);
            }
        });
    }
}

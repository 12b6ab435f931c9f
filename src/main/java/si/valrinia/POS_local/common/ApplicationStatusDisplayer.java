/*
 * Static helpers that show and close one shared progress dialog, show timed waits, and post error
 * toasts, all from any thread. PROGRESS is the single shared dialog handle: opening a dialog first
 * closes the one before it, and closing clears the handle. The "OnUiThread" variants and fakeWait
 * post their work through Activity.runOnUiThread, because the plain progressOpen and progressClose
 * create and dismiss views and must run on the UI thread.
 */
package si.valrinia.POS_local.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

public class ApplicationStatusDisplayer {

	// It must be callable from anywhere, so always use Activity.runOnUiThread()!
	private static ProgressDialog PROGRESS = null;


    /**
     * The title and msg parameters are captured by the posted Runnable, so the dialog is built
     * later on the UI thread rather than right away.
     */
    public static void progressOpenOnUiThread(final Activity activity, String title, String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressOpen(activity, title, msg);
            }
        });
    }
    public static ProgressDialog progressOpen(Activity activity, String title, String msg) {
        // Closes any dialog still open so that PROGRESS never loses track of a dialog that is
        // showing.
        progressClose();
        PROGRESS = new ProgressDialog(activity);
        PROGRESS.setTitle(title);
        PROGRESS.setMessage(msg);
        // The dialog cannot be cancelled and has no progress value, so it stays on screen until
        // progressClose runs.
        PROGRESS.setCancelable(false);
        PROGRESS.setIndeterminate(true);
        PROGRESS.show();
        return PROGRESS;
    }

    public static ProgressDialog prosimoPocakajte(Activity activity, String msg) {
        return progressOpen(activity, "Prosimo počakajte...", msg);
    }

    /**
     * Opens a dialog with an empty title, sleeps waitms on a new background thread, and then
     * closes it. For example, waitms = 1500 keeps the dialog up for about 1.5 s. If the sleep is
     * interrupted, the catch branch still closes the dialog.
     */
    public static void fakeWait(final Activity activity, String msg, final int waitms) {
        progressOpenOnUiThread(activity, "", msg);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(waitms);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressCloseOnUiThread(activity);
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressCloseOnUiThread(activity);
                        }
                    });
                }
            }
        }).start();
    }

    public interface Callback {
        void onFinish();
    }
    /**
     * Works like the three-argument fakeWait, but on the UI thread it first runs callback (when it
     * is not null) and only then closes the dialog, on both the normal path and the exception
     * path.
     */
    public static void fakeWait(final Activity activity, String msg, final int waitms, final Callback callback) {
        progressOpenOnUiThread(activity, "", msg);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(waitms);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(callback!=null) callback.onFinish();
                            progressCloseOnUiThread(activity);
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(callback!=null) callback.onFinish();
                            progressCloseOnUiThread(activity);
                        }
                    });
                }
            }
        }).start();
    }
	public static void progressCloseOnUiThread(Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressClose();
			}
		});
	}
	/**
	 * Setting PROGRESS to null after dismiss makes further calls do nothing until the next
	 * progressOpen.
	 */
	public static void progressClose() {
		if(PROGRESS!=null) {
			PROGRESS.dismiss();
			PROGRESS=null;
		}
	}

	/**
	 * Posts the toast to the UI thread, so callers on background threads can report errors
	 * directly.
	 */
	public static void displayError(final Activity activity, final String error) {
		// It must be callable from anywhere!
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        });
	}

}

/*
 * Polls a text field every 200 ms on a background thread and hands any text found there to the
 * listener, for a scanner that types into the field like a keyboard. Each initiate call interrupts
 * the previous thread, whose sleep then throws and ends its loop, so only the newest activity and
 * field are polled. All view access is posted to the UI thread; the background thread only sleeps
 * and checks the activity's lifecycle.
 */
package si.valrinia.POS_local.barcode_scanning;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

/**
 * Polls an EditText for text typed by a hardware barcode gun (external keyboard wedge).
 */
public class BarcodeGun {

    /**
     * Shared by every call, so a later initiate can find and stop the poller started by an earlier
     * one.
     */
    static Thread looper = null;

    public static void initiate(Activity activity, int id, OnBarcode listener){
        if(looper!=null)
            looper.interrupt();

        looper = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!Thread.currentThread().isInterrupted()){
                    try {
                        Thread.sleep(200);
                    } catch (Exception ignore) {
                        // interrupted by a newer initiate(): stop polling
                        return;
                    }
                    // the activity is finishing or gone: stop polling and let it be released
                    if (activity.isFinishing() || activity.isDestroyed())
                        return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final EditText txt=(EditText)activity
                                        .findViewById(id);
                                if(txt==null) return;
                                View focus = activity.getCurrentFocus();
                                // Takes focus only when nothing else holds it, so scanner
                                // keystrokes land here without pulling focus from another field
                                // the user is typing in.
                                if (focus == null || focus == txt) {
                                    txt.requestFocus();
                                }
                                String stri = txt.getText()
                                        .toString();
                                if(!stri.equals("")){
                                    // Cleared before the listener runs, so a code is delivered
                                    // once even if the listener throws.
                                    txt.setText("");
                                    listener.onBarcode(stri);
                                }
                            } catch (Exception e) {
                                Log.d("BARCODE_MY", e.getMessage() + "");
                            }
                        }
                    });
                }
            }
        });
        looper.start();

    }
}

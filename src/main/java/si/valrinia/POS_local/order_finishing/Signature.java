/*
 * Asks for a signature on the UI thread and, once it is confirmed, stores it with the order and
 * runs the next operation on a background thread. Execute only posts the dialog and returns at
 * once, so the caller does not wait for the signature or for the rest of the chain. If the dialog
 * is never confirmed, the next operation never runs.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.signature.SignatureDialog;

public class Signature implements IFinishingOperation {
    private Activity activity;
    private IFinishingOperation next;

    public Signature(Activity activity, IFinishingOperation next) {
        this.activity = activity;
        this.next = next;
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exceptions from the rest of the chain cannot reach Execute's caller, because
                // they happen later inside the confirm listener.
                showSignatureDialog(data, ovm);
            }
        });
    }

    private void showSignatureDialog(HashMap<String, String> data, OrderViewModel ovm) {
        SignatureDialog signatureDialog = new SignatureDialog(activity);

        signatureDialog.show(new SignatureDialog.OnSignatureConfirmedListener() {

            @Override
            public void onConfirmed(Bitmap bitmap) {
                // The bitmap is set on the model and also saved under the model's id, so the order
                // must already have its id here.
                ovm.setSignature(bitmap);

                OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());
                store.saveSignature(ovm.getId(), bitmap);

                // The next operation runs on its own HandlerThread, off the UI thread. Its
                // exceptions are shown on the UI thread.
                HandlerThread handlerThread = new HandlerThread("NetworkHandlerThread");
                // A new thread is started for each confirmation and quits once its single task is
                // done.
                handlerThread.start();
                Handler handler = new Handler(handlerThread.getLooper());

                handler.post(() -> {
                    try {
                        next.Execute(data, ovm);
                    } catch (Exception e) {
                        activity.runOnUiThread(() -> Utility.showErrorDialog(activity, "Prišlo je do napake pri izstavitvi računa", e));
                    } finally {
                        handlerThread.quitSafely();
                    }
                });
            }
        });

    }
}

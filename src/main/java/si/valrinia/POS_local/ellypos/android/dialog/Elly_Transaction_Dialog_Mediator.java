/*
 * Coordinates one payment between background threads and the dialog. start runs
 * EllyPaymentFlow.startPayment on a new thread; startPolling then loops on another thread,
 * checking the status every POLLING_INTERVAL ms until it reaches a final status, the timeout runs
 * out or the payment is cancelled. Status checks go through pollAndProcess, which onForeground can
 * also trigger, so two threads may poll at once. For that reason onSuccess and onFailure are
 * synchronized and guarded by flags, so each result callback is delivered at most once and always
 * on the UI thread. The volatile flags isPolling and cancelled are how cancel and the handlers
 * stop the loops.
 */
package si.valrinia.POS_local.ellypos.android.dialog;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import si.valrinia.POS_local.ellypos.EllyPaymentStatusModel;
import si.valrinia.POS_local.ellypos.PaymentPoll;
import si.valrinia.POS_local.ellypos.android.EllyPaymentFlow;

public class Elly_Transaction_Dialog_Mediator {
    /**
     * In milliseconds.
     */
    private static final int POLLING_INTERVAL = 1000;



    Activity activity;
    EllyPosDialogRenderer dialog;

    Consumer<EllyPaymentStatusModel> onSuccess;
    Consumer<EllyPaymentStatusModel> onNotSuccess;

    EllyPaymentFlow flow;

    private volatile boolean isPolling;
    /**
     * Guard flags, read and written only inside the synchronized result handlers.
     */
    boolean entered = false;
    boolean enteredFailure = false;

    private volatile boolean cancelled = false;

    private final long timeoutMillis;
    /**
     * Set when polling begins, so time spent in startPayment does not count toward the timeout;
     * e.g. with 60000 ms and a 5-second start, the timeout fires about 65 seconds after OK is
     * pressed.
     */
    private long startTime;



    public Elly_Transaction_Dialog_Mediator(Activity activity, EllyPosDialogRenderer dialog, EllyPaymentFlow flow,
                                            long timeoutMillis,
                                            Consumer<EllyPaymentStatusModel> onSuccess,
                                            Consumer<EllyPaymentStatusModel> onNotSuccess) {
        this.activity = activity;
        this.dialog = dialog;
        this.flow = flow;
        this.timeoutMillis = timeoutMillis;

        this.onSuccess = onSuccess;
        this.onNotSuccess = onNotSuccess;
    }

    // Starts the payment on a background thread and then begins polling its status.
    public void start(double znesek) {
        new Thread(() -> {

            // --- startPayment ---

            try {
                flow.startPayment(znesek);
            }
            catch (Exception ex) {
                Log.e("EllyPosMediator", "startPayment failed", ex);
                // After a cancel the dialog is already closed, so the error is only logged;
                // otherwise polling never starts and the dialog keeps showing the error until the
                // user cancels.
                if (!cancelled)
                {
                    runOnUiThread(() -> {
                        this.dialog.errorTextView.setText(ex.getMessage());
                    });
                }

                return;
            }

            // Check if user cancelled while startPayment was running
            if (cancelled) {
                flow.abandon();
                return;
            }


            // --- start polling ---

            startPolling();
        }).start();
    }

    public void onForeground() {
        // Runs a single check only while polling is active; its exceptions are ignored because the
        // loop keeps polling anyway.
        if (!isPolling) return;
        new Thread(() -> {

            try {
                pollAndProcess();
            }
            catch (Exception e) { }

        }).start();
    }


    private void startPolling() {
        this.isPolling = true;
        this.startTime = System.currentTimeMillis();
        Thread pollThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        while (isPolling) {

                            try
                            {
                               // The timeout is checked before each sleep, and pollAndProcess
                               // checks it again.
                               if (System.currentTimeMillis() - startTime > timeoutMillis) {
                                 onTimeout();
                                 return;
                               }

                               Thread.sleep(POLLING_INTERVAL);
                               // Checking again after the sleep keeps a cancel made during the
                               // sleep from sending one more status request.
                               if (!isPolling) return;
                               if (pollAndProcess()) return;
                            }
                            catch (InterruptedException ex)
                            {
                               // An interrupt does not end the loop; only clearing isPolling does.
                               ex.printStackTrace();
                            }
                            catch (Exception ex)
                            {
                               // Other errors, such as network failures, are logged and retried
                               // after an extra interval, so a failing check waits about two
                               // intervals.
                               Log.w("EllyPosMediator", "Poll failed: " + ex.getMessage());
                               try { Thread.sleep(POLLING_INTERVAL); } catch (InterruptedException e) { }
                            }
                        }
                     }
                  });

        pollThread.start();
    }

    // Returns true if polling should stop (terminal status reached)
    //Produces false if polling should continue

    private boolean pollAndProcess() throws IOException, ExecutionException, InterruptedException {

        //Check timeout first
        if (System.currentTimeMillis() - startTime > timeoutMillis) {
            onTimeout();
            return true;
        }

        //checkState iz flowa vrne status, ki označuje če jetransakcija končana, ali če zaenkrat še ni.
        //ker je flow predpostavljen da je že startan, bo poll mediator avtomatsko iz njega dobil status.
        EllyPaymentStatusModel ellyStatus = flow.checkState();

        // Null means the flow has no service or model yet, and the payment is treated as failed.
        if (ellyStatus == null) {
            Log.e("EllyPosMediator", "Payment status unavailable \u2014 aborting poll");
            onFailure(null);
            return true;
        }

        String status = ellyStatus.getStatus();

        if (PaymentPoll.succeeded(status)) {
            onSuccess(ellyStatus);
            return true;
        }

        if (PaymentPoll.failed(status)) {
            onFailure(ellyStatus);
            return true;
        }

        // Any status that is neither a success nor a failure keeps polling.
        return false;
    }

    // Call this if user closes the dialog (e.g. dialog.setOnCancelListener)
    public void cancel() {
        // cancelled is set first so the start thread sees it; abandon runs on a new thread because
        // cancel is called from the UI thread and abandon makes a service request.
        this.cancelled = true;
        this.isPolling = false;
        new Thread(() -> flow.abandon()).start();
    }

    void onTimeout() {
        // Abandons the payment on the calling background thread, then makes OK visible again so
        // the user can start a new flow through EllyPos. isPolling is cleared only when the UI
        // runnable runs, after the poll loop has already returned.
        flow.abandon();

        // Safe: we're already on a background thread, so hop to UI thread once
        runOnUiThread(() -> {
            dialog.statusTextView.setText("Payment process timed out");
            dialog.progressBar.setVisibility(View.GONE);
            dialog.getPositiveButton().setEnabled(true);
            dialog.getPositiveButton().setVisibility(View.VISIBLE);

            isPolling = false;
        });
    }

    synchronized void onSuccess(EllyPaymentStatusModel status) {
        // Guard: only handle once (in case poll fires twice before isPolling=false takes effect)
        if (entered) return;
        entered = true;
        // Cleared right away so the poll loop exits at its next check.
        this.isPolling = false;

        // Switch to UI thread once for all UI updates + callbacks
        runOnUiThread(() -> {
            dialog.progressBar.setVisibility(View.GONE);
            onSuccess.accept(status);
        });
    }

    synchronized void onFailure(EllyPaymentStatusModel status) {
        if (enteredFailure) return;
        this.enteredFailure = true;
        this.isPolling = false;

        runOnUiThread(() -> {
            dialog.progressBar.setVisibility(View.GONE);
            onNotSuccess.accept(status);
        });
    }

    void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        });
    }


}

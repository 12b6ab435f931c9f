/*
 * Wraps an EllyTransactionFlow behind a start, poll and abandon interface. startPayment runs the
 * inner flow's start sequence once. After that, callers call checkState repeatedly until the
 * returned status is final, and abandon asks the inner flow to cancel its current payment. The
 * constructor builds the inner flow from the given config and event callback and prepares success
 * and failure consumers in package-visible fields.
 */
package si.valrinia.POS_local.ellypos.android;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import si.valrinia.POS_local.ellypos.EllyConfigModel;
import si.valrinia.POS_local.ellypos.EllyPaymentStatusModel;

public class EllyPaymentFlow {

    Consumer<EllyPaymentStatusModel> onTransactionSuccess;
    Consumer<EllyPaymentStatusModel> onTransactionFailure;

    private boolean externalPaymentStarted = false;
    private int error = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    EllyTransactionFlow flow;

    public EllyPaymentFlow(EllyConfigModel ellyConfig, Consumer<String> onEvent) {
        flow = new EllyTransactionFlow(ellyConfig, onEvent);

        // The status is passed to the save hook first, then the error counter is reset to zero.
        this.onTransactionSuccess = (s) -> {
            saveTransactionToDatabase(s);
            this.error = 0;
        };

        this.onTransactionFailure = (s) -> {
            // Passing null removes every pending callback and message posted to the main-thread
            // handler.
            this.handler.removeCallbacksAndMessages(null);
        };
    }

    //ta method bo zagnal cel flow.
    public void startPayment(double znesek) throws Exception, IOException, ExecutionException, InterruptedException {
        flow.newTransactionFlow(znesek);
        // The flag is set only when newTransactionFlow returns without throwing.
        externalPaymentStarted = true;
    }

    //po klicu tega medioda x večkrat, flow sčasoma zaključi, in v enem momentu s successful/failed ti main vrže current Transaction information.
    public EllyPaymentStatusModel checkState() throws IOException, ExecutionException, InterruptedException {
        return existingTransactionFlow();
    }

    public void abandon() {
        flow.abandon();
    }

    private EllyPaymentStatusModel existingTransactionFlow() throws IOException, ExecutionException, InterruptedException {
        
        // Returns null until the service and the sale or void model exist, e.g. when polled before
        // startPayment finished; the mediator treats null as a failure.
        if (flow.isEverythingNull()) return null;

        EllyPaymentStatusModel ellyStatus = flow.getPaymentInfo();

        return ellyStatus;
        
    }


    private void saveTransactionToDatabase(EllyPaymentStatusModel s) {
        //ce hoces v bazo to naredi shranem
    }



    // Test hook; always disabled.
    private boolean andersenTest() {
        return false;

    }


    private void pause(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }




}

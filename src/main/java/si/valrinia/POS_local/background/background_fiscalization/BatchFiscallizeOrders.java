/*
 * Fiscalizes a list of orders as one batch and waits for all of them before telling the user how
 * it went. Each order runs through one chain: NewThread wrapping FiscallizeOperation, then
 * ExportOrderOperation unless data is kept on the device, then a callback that records success. A
 * second callback records failure. Both callbacks count down a shared latch sized to the list, so
 * fiscallizeOrders blocks until every order has reported. The closing dialog's button passes
 * success or failure to the consumer's listener, if one was given.
 */
package si.valrinia.POS_local.background.background_fiscalization;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.order_finishing.ExportOrderOperation;
import si.valrinia.POS_local.order_finishing.FiscallizeOperation;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;
import si.valrinia.POS_local.order_finishing.NewThread;
import si.valrinia.POS_local.order_finishing.RunnableOperation;

public class BatchFiscallizeOrders {

    /**
     * Null when built with the one-argument constructor; the closing dialog then notifies nobody.
     */
    FiscalizationEventConsumer fiscalizationEventConsumer;
    Activity activity;

    public BatchFiscallizeOrders(Activity activity){
        this.activity=activity;
    }

    public BatchFiscallizeOrders(Activity activity,FiscalizationEventConsumer fiscalizationEventConsumer){
        this.activity=activity;
        this.fiscalizationEventConsumer=fiscalizationEventConsumer;
    }

    public void fiscallizeOrders(List<OrderViewModel> unfiscalizedOrders) {
        // One slot per order, found through indexOf: 0 means untouched, 1 means succeeded and -1
        // means failed. With three orders where only the second fails, the list ends as [1, -1,
        // 1].
        ArrayList<Integer> outcome =new ArrayList<>(Collections.nCopies(unfiscalizedOrders.size(),0));
        // Counted down once per reported order, from either callback or from the catch below.
        // await returns only after there have been as many count-downs as orders.
        CountDownLatch latch =new CountDownLatch(unfiscalizedOrders.size());

        IFinishingOperation recordTheOutcome =new RunnableOperation((o)->{
            int index =unfiscalizedOrders.indexOf(o);
            if (index!=-1){
                outcome.set(index,1);//success
            }
            latch.countDown();
        });

        // When data is not kept on the device, the export step comes after fiscalization, so
        // success is recorded only at the end of that step.
        IFinishingOperation next=!Provisioning.keepsDataOnDevice() ?
            new ExportOrderOperation(activity,
                    true,
                    e -> {
                    },
                    recordTheOutcome)
            : recordTheOutcome;
        // The two-argument callback handed to NewThread is the failure path: it marks the order -1
        // and releases its latch slot.
        IFinishingOperation fo =new NewThread(activity,
                new FiscallizeOperation(activity,
                        true,
                        next)
                ,(o,e)->{
                    int index =unfiscalizedOrders.indexOf(o);
                    if (index!=-1){
                        outcome.set(index,-1);//unsuccessful
                    }
                    latch.countDown();
        });
        for (int i=0;i<unfiscalizedOrders.size();i++){
            OrderViewModel o=unfiscalizedOrders.get(i);
            try {
                fo.Execute(new HashMap<>(),o);
            } catch (Exception e) {
                try{
                    outcome.set(unfiscalizedOrders.indexOf(o),-1);//unsuccessful
                    latch.countDown();
                }catch(Exception ex){
                    outcome.set(unfiscalizedOrders.indexOf(o),-1);//unsuccessful
                }
            }
        }

        try {
            // Blocks the calling thread until the count reaches zero. On interruption the flag is
            // restored, and the dialogs use whatever outcomes were recorded so far.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        // Any -1 selects the failure dialog. Slots still at 0 do not count as failures.
        if (outcome.contains(-1)){
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setTitle("Pozor")
                    .setMessage("Fiskalizacija nekaterih računov ni uspela.")
                    .setPositiveButton("OK", (dialog, which) -> {
                        dialog.dismiss();
                        if(fiscalizationEventConsumer!=null && fiscalizationEventConsumer.fiscalizationListener!=null){
                            fiscalizationEventConsumer.fiscalizationListener.onFiscalizationFail();
                        }
                    })
                    .show());
        }else{
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setTitle("Pozor")
                    .setMessage("Preostali računi so bili uspešno fiskalizirani.")
                    .setPositiveButton("OK", (dialog, which) -> {
                        dialog.dismiss();
                        if(fiscalizationEventConsumer!=null && fiscalizationEventConsumer.fiscalizationListener!=null){
                            fiscalizationEventConsumer.fiscalizationListener.onFiscalizationSuccess();
                        }
                    })
                    .show());
        }
    }
}

/*
 * Reacts to the result of the unfiscalized-racun check by choosing a dialog and reporting the
 * outcome to an optional listener. CunsumeEvent stores the event and then takes exactly one path:
 * it does nothing in service mode, or shows an error dialog, or shows a blocking dialog for
 * overdue racuni, or lists pending racuni with a button that starts BatchFiscallizeOrders, or
 * reports success at once. The two-argument constructor passes this consumer into the batch, so
 * the batch's closing dialog reaches the same listener. With the one-argument constructor there is
 * no listener at all.
 */
package si.valrinia.POS_local.background.background_fiscalization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.error_handling.Utility;

public class FiscalizationEventConsumer {
    Activity activity;
    /**
     * Kept so the service-mode callback in the critical dialog can still reach the pending list
     * after CunsumeEvent has returned.
     */
    FiscalizationEvent event;
    BatchFiscallizeOrders batchFiscallize;

    public interface FiscalizationEventConsumerListener{
        void onFiscalizationSuccess();
        void onFiscalizationFail();
    }
    /**
     * Read directly by BatchFiscallizeOrders. Null when built with the one-argument constructor,
     * in which case every notification is skipped.
     */
    FiscalizationEventConsumerListener fiscalizationListener;

    public FiscalizationEventConsumer(Activity activity){
        this.activity=activity;
        batchFiscallize=new BatchFiscallizeOrders(activity);
    }

    public FiscalizationEventConsumer(Activity activity,FiscalizationEventConsumerListener fiscalizationListener){
        this.activity=activity;
        batchFiscallize=new BatchFiscallizeOrders(activity,this);
        this.fiscalizationListener=fiscalizationListener;
    }

    public void CunsumeEvent(FiscalizationEvent event){
        this.event=event;
        // In service mode the event is stored, but no dialog is shown and the listener is not
        // called.
        if(ServiceModeDialog.isServiceModeActive){
            return;
        }
        if (event.error!=null){
            Utility.showErrorDialog(activity,"Pri preverjanju fiskaliziranih računov je prišlo do napake. Prosimo kontaktirajte podporo!", event.error);
            if(fiscalizationListener!=null){
                fiscalizationListener.onFiscalizationFail();
            }
            return;
        }
        // Overdue racuni take precedence. The pending list is offered here only when none are
        // overdue, or later through the service-mode path.
        if (!event.overdue.isEmpty()) {
            showCriticalUnfiscalizedInvoicesDialog(activity);
        } else if (!event.unfiscallized.isEmpty()) {
            showNonCriticalUnfiscalizedInvoicesDialog(activity, event.unfiscallized);
        } else {
           if(fiscalizationListener!=null){
                fiscalizationListener.onFiscalizationSuccess();
            }
        }
    }

    private void showCriticalUnfiscalizedInvoicesDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("POZOR")
                .setMessage("Presegli ste FURS omejitev za čas neizvedene fiskalizacije. \nRačun je potrebno fiskalizirati v roku 48 ur od časa izdaje računa. Za servisni način, prosimo pokličite podporo! \nNadaljna uporaba blagajne ni mogoča!")
                .setPositiveButton("PREKLIČI", (dialog, which) -> {
                    Intent intent = new Intent(context, EntryActivity.class);
                    // Restarts at EntryActivity with the current task cleared, so the user cannot
                    // return to the screen that raised this dialog.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                })
                .setNeutralButton("VKLOPI SERVISNI NAČIN", (dialog, which) -> {
                    ServiceModeDialog serviceModeDialog =new ServiceModeDialog();
                    // The callback given to the password dialog shows the pending list if it has
                    // any racuni, reading it from the stored event.
                    serviceModeDialog.showServiceModePasswordDialog(context,dialog,()->{
                        if (!event.unfiscallized.isEmpty()) {
                            showNonCriticalUnfiscalizedInvoicesDialog(activity, event.unfiscallized);
                        }
                    });
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void showNonCriticalUnfiscalizedInvoicesDialog(Context context, List<OrderViewModel> nonCriticalUnfiscalizedOrders) {
        StringBuilder message = new StringBuilder("Imate nefiskalizirane račune:\n\n");
        Date now = new Date();
        // 48 h is 172,800,000 ms, which still fits in an int before it is widened to long.
        long fortyEightHoursInMilliseconds = 48 * 60 * 60 * 1000;

        for (OrderViewModel order : nonCriticalUnfiscalizedOrders) {
            long timeDifference = now.getTime() - order.getDate().getTime();
            long timeLeft = fortyEightHoursInMilliseconds - timeDifference;
            long hoursLeft = TimeUnit.MILLISECONDS.toHours(timeLeft);
            // Minutes beyond the whole hours. For timeLeft = 10,000,000 ms, toHours gives 2 and
            // toMinutes gives 166, and 166 - 120 = 46, so the line shows "2 ur, 46 minut". A racun
            // older than 48 hours gives negative numbers.
            long minutesLeft = TimeUnit.MILLISECONDS.toMinutes(timeLeft) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeLeft));
            message.append(order.getInvoiceNumber()).append(" - še ").append(hoursLeft).append(" ur, ").append(minutesLeft).append(" minut\n");
        }

        message.append("\nProsimo, fiskalizirajte jih čim prej.");

        // "Fiskaliziraj" reports to the listener only through the batch, and only if the batch was
        // built with this consumer. The batch waits for every order, so it runs off the UI thread.
        new AlertDialog.Builder(context)
                .setTitle("Opozorilo")
                .setMessage(message.toString())
                .setPositiveButton("Fiskaliziraj", (dialog, which) -> new Thread(() -> batchFiscallize.fiscallizeOrders(nonCriticalUnfiscalizedOrders)).start())
                .setNegativeButton("Zapri", (dialog, which) -> {
                    dialog.dismiss();
                    // Closing without fiscalizing is reported to the listener as a failure.
                    if(fiscalizationListener!=null){
                        fiscalizationListener.onFiscalizationFail();
                    }
                })
                .create()
                .show();
    }
}

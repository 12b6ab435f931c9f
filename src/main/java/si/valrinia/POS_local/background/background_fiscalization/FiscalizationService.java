/*
 * Background service that, five seconds after each start, sorts stored racuni that lack an EOR by
 * age, posts the result on the default EventBus and stops itself.
 * checkAndHandleUnfiscalizedInvoices can also be called directly. It returns an event holding
 * either the two lists or the exception that stopped the check.
 */
package si.valrinia.POS_local.background.background_fiscalization;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

public class FiscalizationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(()->{
            try {
                // An interruption only shortens the wait; the check still runs.
                Thread.sleep(5 * 1000);
            } catch (Exception e) { }
            FiscalizationEvent event=checkAndHandleUnfiscalizedInvoices(getApplicationContext());
            EventBus.getDefault().post(event);
            stopSelf();
        }).start();
        // The system does not restart the service if it is killed. Each later start command runs a
        // fresh check.
        return START_NOT_STICKY;
    }

    public static FiscalizationEvent checkAndHandleUnfiscalizedInvoices(Context context) {
        try {
            OrderStore store =OrderStore.Factory.getStore(context);
            List<OrderViewModel> tmp = store.getAllOrders();
            List<OrderViewModel> allOrders =new ArrayList<>();
            for (OrderViewModel ovm:tmp){
                // Only documents of type "racun" are checked; every other document type is
                // ignored.
                if("racun".equals(ovm.getDocumentType())){
                    allOrders.add(ovm);
                }
            }
            List<OrderViewModel> criticalUnfiscalizedOrders = new ArrayList<>();
            List<OrderViewModel> nonCriticalUnfiscalizedOrders = new ArrayList<>();
            Date now = new Date();
            long fortyEightHoursInMilliseconds = 48 * 60 * 60 * 1000;

            for (OrderViewModel order : allOrders) {
                if (order.getEor() != null && !order.getEor().isEmpty()) {
                    continue;
                }
                // Test racuni never count, whatever their age.
                if (TestIssuing.isTestRacun(order)){
                    continue;
                }
                long timeDifference = now.getTime() - order.getDate().getTime();
                // Over 48 hours makes a racun critical, but every unfiscalized racun also goes
                // into the second list. A racun 50 hours old lands in both lists; one 10 hours old
                // lands only in the non-critical list.
                if (timeDifference > fortyEightHoursInMilliseconds) {
                    criticalUnfiscalizedOrders.add(order);
                }
                nonCriticalUnfiscalizedOrders.add(order);
            }
            return new FiscalizationEvent(nonCriticalUnfiscalizedOrders, criticalUnfiscalizedOrders);
        }catch (Exception ex){
            // Any exception while reading or sorting, including a racun with no date, yields an
            // event that carries the exception instead of the lists.
            return new FiscalizationEvent(ex);
        }
    }
}

package si.valrinia.POS_local.kiosk;

import android.app.Activity;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;

/**
 * Sends off an order the guest pays for in cash at the counter.
 */
final class KioskCashOrder {

    private KioskCashOrder() {
    }

    /**
     * Takes a number, uploads the order on a background thread and reports back on the UI thread.
     *
     * @param activity the activity asking, where the answer is carried back to
     * @param listener where the answer is taken
     */
    static void send(Activity activity, Listener listener) {
        ApplicationStatusDisplayer.prosimoPocakajte(activity, "Pošiljam naročilo");

        new Thread(() -> {
            try {
                int number = KioskNarocilo.next(KioskSettings.numberRange(), "kioskcfg_last_number");

                OrderViewModel order = KioskNarocilo.upload(number, false, "Gotovina");

                KioskNarocilo.commit("kioskcfg_last_number", number);

                activity.runOnUiThread(() -> {
                    ApplicationStatusDisplayer.progressClose();
                    listener.onSent(number, order);
                });
            } catch (Exception failed) {
                activity.runOnUiThread(() -> {
                    ApplicationStatusDisplayer.progressClose();
                    listener.onFailed(failed);
                });
            }
        }).start();
    }

    interface Listener {

        /** The order was uploaded under this number. */
        void onSent(int number, OrderViewModel order);

        void onFailed(Exception failure);
    }
}

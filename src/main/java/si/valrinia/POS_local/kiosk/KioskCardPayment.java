package si.valrinia.POS_local.kiosk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.order_finishing.FinishingProcedureFactory;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;
import si.valrinia.POS_local.order_formatting_serialization.RacunFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.printing.BackgroundPrint;
import si.valrinia.POS_local.printing.printer.PrinterAvailability;

/**
 * Takes the guest's card payment and, once it is accepted, sends the order to the kitchen, prints the
 * fiscal receipt and then the order confirmation.
 *
 * Whatever happens, the listener hears {@link Listener#onDone} exactly once.
 */
final class KioskCardPayment {

    /** After payment, how long to wait for the rest before giving up. */
    private static final long GIVE_UP_MS = 120000;

    /** The number of times the order is sent to the kitchen before giving up. */
    private static final int KITCHEN_ATTEMPTS = 3;

    interface Listener {

        /**
         * The payment has been accepted.
         */
        void onPaid();

        /**
         * Everything is settled, or has been left as settled as it will get.
         *
         * @param number the order number, 0 if none was taken
         * @param roomForPrinter the printing problem, or null if everything printed
         * @param notice a warning for the staff, or null
         */
        void onDone(int number, String roomForPrinter, String notice);
    }

    private final Activity activity;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean done = new AtomicBoolean(false);

    private volatile int number;
    private volatile String kitchenProblem;
    private FursFiscalData fursFiscalData;

    KioskCardPayment(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Whether cards can be taken at this kiosk: a terminal is configured (or cards are taken without one)
     * and fiscal data is available.
     *
     * @return true if a card payment can begin
     */
    static boolean isAvailable() {
        if (!KioskSettings.cardWithoutTerminal()
                && !EllyPaySettings.startsTerminal(EllyPaySettings.triggerMethod())) {
            return false;
        }

        try {
            return GPersistentFursData.Get("createInvoice") != null;
        } catch (Exception noService) {
            return false;
        }
    }

    /**
     * Starts the payment and everything that follows once it is accepted.
     */
    void start() throws Exception {
        fursFiscalData = GPersistentFursData.Get("createInvoice");

        IFinishingOperation step1 = new FinishingProcedureFactory().kioskCardFlow(activity,
                KioskCart.cursor(), fursFiscalData, KioskSettings.cardWithoutTerminal(),
                (d, o) -> onPaid(), (d, o) -> sendToKitchen(), (d, o) -> printRacun(o), KioskCart::clear,
                (pp) -> end(KioskPrinting.reason(pp), "Račun ni bil izdan: " + KioskPrinting.reason(pp)));

        HashMap<String, String> options = new HashMap<>();
        options.put("paymentMethod", EllyPaySettings.triggerMethod());

        step1.Execute(options, null);
    }

    /**
     * The card is paid; if the rest does not finish in time, the flow ends anyway.
     */
    private void onPaid() {
        listener.onPaid();

        main.postDelayed(() -> end("Račun ni bil natisnjen.", "Račun ni bil izdan do konca."), GIVE_UP_MS);
    }

    private void sendToKitchen() {
        number = KioskNarocilo.next(KioskSettings.numberRange(), "kioskcfg_last_number");

        // The number is taken before the upload attempts.
        KioskNarocilo.commit("kioskcfg_last_number", number);

        // Nothing may be thrown from here: the payment has already taken place.
        Exception problem = null;

        for (int attempt = 0; attempt < KITCHEN_ATTEMPTS; attempt++) {
            try {
                KioskNarocilo.upload(number, true, EllyPaySettings.triggerMethod());
                return;
            } catch (Exception failed) {
                problem = failed;

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException stillPaid) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        kitchenProblem = "Naročilo ni bilo poslano v kuhinjo: " + KioskPrinting.reason(problem);
    }

    private void printRacun(OrderViewModel racun) {
        activity.runOnUiThread(() -> {
            if (!PrinterAvailability.isReady()) {
                end("Tiskalnik ni izbran (Nastavitve > Tiskalniki).", kitchenProblem);
                return;
            }

            // The fiscal receipt, followed by the terminal's slip if there is one.
            final ArrayList<String> lines;

            try {
                lines = new RacunFormatter(fursFiscalData, 32).Format(racun);
                if (racun.getEllySlip() != null && !racun.getEllySlip().isEmpty()) {
                    lines.add(racun.getEllySlip());
                }
            } catch (Exception problem) {
                end(KioskPrinting.reason(problem), kitchenProblem);
                return;
            }

            BackgroundPrint.go(activity, lines, () -> {
                    recordOriginalPrinted(racun);
                    printNarocilo(racun);
                }, (problem) -> end(KioskPrinting.reason(problem), kitchenProblem));
        });
    }

    /**
     * Prints the order confirmation for the guest.
     *
     * @param order the paid order
     */
    private void printNarocilo(OrderViewModel order) {
        final ArrayList<String> lines;

        try {
            lines = KioskConfirmation.forOrder(number, order, true, kitchenProblem == null);
        } catch (Exception problem) {
            end(slipFailed(problem), kitchenProblem);
            return;
        }

        BackgroundPrint.go(activity, lines, () -> end(null, kitchenProblem),
                (problem) -> end(slipFailed(problem), kitchenProblem));
    }

    private static String slipFailed(Exception problem) {
        return "Potrdila naročila ni bilo mogoče natisniti: " + KioskPrinting.reason(problem);
    }

    /**
     * Records that the original receipt was printed and stores the order with its copy count increased.
     */
    private void recordOriginalPrinted(OrderViewModel racun) {
        try {
            OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());

            if (racun.getId() != null) {
                store.recordPrint(racun.getId(), racun.getStevilkaKopije() == null ? 0 : racun.getStevilkaKopije());
            }

            racun.increaseStevilkaKopije();
            store.updateOrder(racun);
        } catch (Exception keepGoing) {
            // Already printed; a failed record does not change that.
        }
    }

    private void end(String roomForPrinter, String notice) {
        if (!done.compareAndSet(false, true)) {
            return;
        }

        main.removeCallbacksAndMessages(null);
        activity.runOnUiThread(() -> listener.onDone(number, roomForPrinter, notice));
    }
}

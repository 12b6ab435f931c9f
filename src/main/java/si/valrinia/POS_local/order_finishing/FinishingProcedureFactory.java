/*
 * Builds the chains of finishing operations used when an order is saved, sent, exported or issued
 * as a receipt. Each builder assembles its chain backwards, starting from the last step and
 * wrapping it in the steps that must come before it. The returned operation is therefore the first
 * step to run. Printer readiness, provisioning and the order total are read when a chain is built,
 * not when it runs. Steps behind a NewThread run off the UI thread, and each NewThread handler
 * posts its failures back to the UI thread.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.List;
import java.util.function.Consumer;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationRetry;
import si.valrinia.POS_local.common.DeactivatedTill;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.ellypos.android.dialog.EllyPos;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.printing.NarociloPrintSettings;
import si.valrinia.POS_local.order_finishing.printing.PrintNarociloOperation;
import si.valrinia.POS_local.order_finishing.printing.PrintOrderOperation;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.printing.printer.PrinterAvailability;

public class FinishingProcedureFactory {

    /**
     * Runs in this order: the empty-cursor guard, a comment prompt unless autoexp is set, saving
     * from the cursor, printing when enabled and the printer is ready, and, with autoexp, a
     * non-fiscal export on a new thread. Without autoexp or printing, saving is the last step.
     */
    public IFinishingOperation regularSaveClickFinishingFlow(Activity aOrdersTab, ITableCursor cursor, Runnable onSaved, boolean autoexp) {
        IFinishingOperation oo = null;

        if (autoexp) {
            IFinishingOperation oo1 = new ExportOrderOperation(aOrdersTab, false,
                    ex -> Utility.showWarningDialog(aOrdersTab, "Export failed!"),
                    null);

            oo = new NewThread(aOrdersTab, oo1,
                    (ovm,ex) -> aOrdersTab.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showErrorDialog(aOrdersTab, "Prišlo je do napake pri shranjevanju", ex);
                        }
                    })
            );
        }

        String onSuccessMsg = "Seznam je bil shranjen";
        if (autoexp)
            onSuccessMsg = "Seznam je bil izvožen";


        // If oo is still null here, printing becomes the last step.
        if (NarociloPrintSettings.printOnSave() && PrinterAvailability.isReady())
            oo = new PrintNarociloOperation(aOrdersTab, oo);

        SaveOrderFromCursorOperation tmp = new SaveOrderFromCursorOperation(aOrdersTab, oo);
        tmp.setIzstavljalec(GGlobals.vpisaniOperater);
        tmp.setOnSuccessMsg(onSuccessMsg);
        tmp.setOnSaveSuccessfulCallback(onSaved);
        tmp.setCursor(cursor);
        oo = tmp;

        // The comment prompt is skipped for automatic export, so an auto-exported list is saved
        // without asking.
        if (!autoexp) {
            oo = new InputKomentar(aOrdersTab, oo);
        }

        EmptyCursorGuard grd = new EmptyCursorGuard(aOrdersTab, oo);
        grd.setCursor(cursor);
        oo = grd;

        return oo;
    }

    /**
     * Runs the empty-cursor guard, then on a new thread sends the order and, if printSent is set,
     * prints it afterwards.
     */
    public IFinishingOperation narociloSendFlow(Activity activity, ITableCursor cursor, Runnable onSent, boolean printSent) {
        SendNarociloOperation send = new SendNarociloOperation(activity,
                printSent ? new PrintNarociloOperation(activity, null) : null);
        send.setCursor(cursor);
        send.setIzstavljalec(GGlobals.vpisaniOperater);
        send.setOnSent(onSent);

        IFinishingOperation oo = new NewThread(activity, send, (ovm, ex) -> activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utility.showErrorDialog(activity, "Naročila ni bilo mogoče poslati v Valrinia", ex);
            }
        }));


        EmptyCursorGuard guard = new EmptyCursorGuard(activity, oo);
        guard.setCursor(cursor);

        return guard;
    }

    /**
     * Ensures the shared data accessor exists, then exports all selected orders through
     * Multiexport, which receives the callback as its success handler.
     */
    public IFinishingOperation narociloExportingActivity(Activity activity, List<OrderViewModel> selectedOrders, Runnable callback) {
        Multiexport mexp = new Multiexport(activity, null);
        mexp.setOnSuccess(callback);
        mexp.setOrders(selectedOrders);

        IFinishingOperation flow = new DataAccessorInstantiatedGuard(activity, mexp);

        return flow;
    }

    /**
     * Runs in this order: guard, payment method prompt, opening the progress dialog, the card
     * terminal when the chosen method needs it, saving, removing separation specs, then on a new
     * thread the issuing branch, the optional export alongside, closing the dialog, and printing
     * when the printer was ready at build time.
     */
    public IFinishingOperation fiscalOrderFinishFlow(Activity activity, ITableCursor cursor, Consumer<OrderViewModel> onSaved,
                                                     FursFiscalData fursFiscalData) throws Exception {

        // With an inactive licence the whole flow becomes one step that only explains the
        // deactivation, so no cursor check or save happens.
        if (!Licence.isActive())
            return (data, ovm) -> DeactivatedTill.explain(activity);

        if (fursFiscalData == null) {
            throw new Exception("Pred kreiranjem dokumentov morate nujno registrirati napravo za fiskalizacijo.");
        }

        IFinishingOperation oo = new CloseProgressDialog(activity,
                PrinterAvailability.isReady() ? new PrintOrderOperation(activity, true, fursFiscalData, null) : null);

        // The export's onFail handler is empty, so export failures are dropped. Only a failed
        // local store update reaches the dialog shown by alongside.
        if (!Provisioning.keepsDataOnDevice())
            oo = alongside(activity, new ExportOrderOperation(activity, true, ex -> {}, null), oo);

        // Branch takes its false step first. A payment method other than Dobavnica is fiscalized,
        // retries pending fiscalizations and then continues to the tail. Dobavnica is not
        // fiscalized: it goes through Signature when the NACINPLACILAVKLOPIPODPIS setting is the
        // string true, and straight to the tail otherwise.
        IFinishingOperation oo1 = new Branch(
                ovm -> ovm.getPaymentMethod().equals("Dobavnica"),
                new FiscallizeOperation(activity, false, thenRetryPending(activity, oo)),
                new Branch(
                        ovm -> GPersistentString.Get("NACINPLACILAVKLOPIPODPIS").equals("true"),
                        oo,
                        new Signature(activity, oo)));

        IFinishingOperation oo2 = new NewThread(activity, oo1, (ovm,ex) -> activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            Utility.showErrorDialog(activity, "Prišlo je do napake pri izstavitvi računa", ex);
            }
        }));

        IFinishingOperation oo3 = new RemoveSeparationSpecs(activity, oo2);

        SaveOrderFromCursorOperation tmp = new SaveOrderFromCursorOperation(activity, oo3);
        tmp.setIzstavljalec(GGlobals.vpisaniOperater);
        tmp.setOnSuccessMsg("Seznam je bil shranjen");
        tmp.setOnSavedOrder(onSaved);
        tmp.setCursor(cursor);
        tmp.SetFursFiscalData(fursFiscalData);
        oo3 = tmp;

        // The trailing true only selects the data-map constructor. The paymentMethod entry is read
        // when this step runs, after PromptForPaymentMethod. The terminal amount, however, is the
        // cursor total at build time.
        IFinishingOperation oo4 = new Branch(data -> EllyPaySettings.startsTerminal(data.get("paymentMethod")),
                oo3,
                new EllyPos(activity, cursor.getSumOfArticlesOnOrderList().doubleValue(), oo3),
                true);

        IFinishingOperation oo5 = new OpenProgressDialog(activity, oo4);
        IFinishingOperation oo6 = new PromptForPaymentMethod(activity, oo5);

        EmptyCursorGuard grd = new EmptyCursorGuard(activity, oo6);
        grd.setCursor(cursor);
        oo6 = grd;

        return oo6;
    }

    /**
     * Finish flow for card payment at the kiosk. Unless the payment is assumed
     * to be done already, the EllyPos terminal is started for the order's total
     * first; afterwards the order is saved, fiscalized and finished on a
     * separate thread.
     *
     * @param beforeSave runs after payment, right before the order is saved.
     * @param onFailure invoked on the UI thread when saving or fiscalization fails.
     */
    public IFinishingOperation kioskCardFlow(Activity activity,
                                             ITableCursor cursor,
                                             FursFiscalData fursFiscalData,
                                             boolean assumePaid,
                                             IFinishingOperation afterPayment,
                                             IFinishingOperation beforeSave,
                                             IFinishingOperation finish,
                                             Runnable onSaved,
                                             Consumer<Exception> onFailure) throws Exception {

        // As in fiscalOrderFinishFlow, an inactive licence replaces the whole flow with a step
        // that only explains the deactivation.
        if (!Licence.isActive())
            return (data, ovm) -> DeactivatedTill.explain(activity);

        if (fursFiscalData == null)
            throw new Exception("Pred kreiranjem dokumentov morate nujno registrirati napravo za fiskalizacijo.");

        // finish may be null, because alongside and thenRetryPending both skip a null next step.
        IFinishingOperation oo = finish;

        if (!Provisioning.keepsDataOnDevice())
            oo = alongside(activity, new ExportOrderOperation(activity, true, ex -> {}, null), oo);

        // Every kiosk order is fiscalized; unlike fiscalOrderFinishFlow, there is no Dobavnica
        // branch.
        IFinishingOperation oo1 = new FiscallizeOperation(activity, false, thenRetryPending(activity, oo));

        SaveOrderFromCursorOperation save = new SaveOrderFromCursorOperation(activity, oo1);
        save.setIzstavljalec(GGlobals.vpisaniOperater);
        save.setOnSuccessMsg("Račun je izdan");
        save.setOnSaveSuccessfulCallback(onSaved);
        save.setCursor(cursor);
        save.SetFursFiscalData(fursFiscalData);

        IFinishingOperation issuing = save;

        // beforeSave runs right before the order is saved
        IFinishingOperation preparedIssuing = (data, ovm) -> {
            beforeSave.Execute(data, ovm);
            issuing.Execute(data, ovm);
        };

        IFinishingOperation issueOnly = new NewThread(activity, preparedIssuing,
                (ovm, ex) -> activity.runOnUiThread(() -> onFailure.accept(ex)));

        // afterPayment must be non-null and runs before the issuing thread starts, on whichever
        // thread invokes this step. If it throws, nothing is saved.
        IFinishingOperation afterPay = (data, ovm) -> {
            afterPayment.Execute(data, ovm);
            issueOnly.Execute(data, ovm);
        };

        IFinishingOperation afterPaymentMethod = afterPay;

        // assumePaid: the payment was already collected, so the terminal is not started
        if (!assumePaid)
            afterPaymentMethod = new EllyPos(activity,
                    cursor.getSumOfArticlesOnOrderList().doubleValue(), afterPay);

        EmptyCursorGuard guard = new EmptyCursorGuard(activity, afterPaymentMethod);
        guard.setCursor(cursor);

        return guard;
    }

    // Starts a step on its own thread and continues with the next one right
    // away; a failure of the detached step is reported on the UI thread.
    private static IFinishingOperation alongside(Activity activity,
                                                 IFinishingOperation background,
                                                 IFinishingOperation next) {
        // The background step and next share the same data map and order model while running at
        // the same time, so neither should rely on changes the other makes.
        IFinishingOperation detached = new NewThread(activity, background, (ovm, ex) ->
                activity.runOnUiThread(() -> Utility.showErrorDialog(activity,
                        "Izvoz računa ni uspel.", ex)));

        return (data, ovm) -> {
            detached.Execute(data, ovm);
            if (next != null)
                next.Execute(data, ovm);
        };
    }

    // Retries pending fiscalizations once this order has received its EOR,
    // then continues with the next step.
    private static IFinishingOperation thenRetryPending(Activity activity, IFinishingOperation next) {
        return (data, ovm) -> {
            // A null or empty EOR, as left by a failed fiscalization that did not throw, skips the
            // retry.
            if (ovm.getEor() != null && !ovm.getEor().isEmpty())
                FiscalizationRetry.retryPending(activity);
            if (next != null)
                next.Execute(data, ovm);
        };
    }
}

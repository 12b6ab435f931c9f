/*
 * Forms one step of the order-finishing chain and takes a card payment on the terminal before
 * passing control on. Execute opens the payment dialog. Pressing OK builds the config from
 * persisted settings and creates an EllyPaymentFlow plus a mediator that starts the payment and
 * polls it in the background. On success the slip text is added to the shared data map under
 * "ellyslip" and the next operation runs with that map; on failure or cancel the chain stops.
 * activeInstance lets activity code forward resume events through onActivityResume.
 */
package si.valrinia.POS_local.ellypos.android.dialog;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.ellypos.EllyConfigModel;
import si.valrinia.POS_local.ellypos.EllyConfigModelImpl;
import si.valrinia.POS_local.ellypos.EllyPaymentStatusModel;
import si.valrinia.POS_local.ellypos.PaymentPoll;
import si.valrinia.POS_local.ellypos.android.EllyPaymentFlow;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.FinishingOperationBase;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;

public class EllyPos extends FinishingOperationBase implements IFinishingOperation {

    /**
     * Set when the dialog opens and cleared on cancel, success and failure.
     */
    public static EllyPos activeInstance = null;
    private HashMap<String, String> data;
    private Activity activity;
    private IFinishingOperation next;
    double amount;

    EllyPosDialogRenderer dialog;
    Elly_Transaction_Dialog_Mediator mediator;
    /**
     * Once true, another OK press shows a warning and closes the dialog instead of starting a new
     * payment.
     */
    boolean paymentFinished = false;



    public EllyPos(Activity activity,double amount,  IFinishingOperation nextFinishingOperation) {
        super(activity, nextFinishingOperation);
        this.activity = activity;
        this.next = nextFinishingOperation;
        this.amount = amount;
        
    }

    @Override
    public void Execute(HashMap<String, String> input_XMLData_and_output_PDFData, OrderViewModel order) throws Exception {

        if (input_XMLData_and_output_PDFData == null) throw new IllegalArgumentException("the data argument cannot be null");
        // The order must be null because a later step in the chain creates it.
        if (order != null) throw new IllegalArgumentException("Order must be null. It is assumed that it will be created down the IFinishingOperation chain.");


        this.data = input_XMLData_and_output_PDFData;
        EllyPos.activeInstance = this;
        dialog = new EllyPosDialogRenderer();
        dialog.openEllyPosDialog(activity, (x) -> onOkClick_StartPayment(x), () -> onCancelClick(), amount);

    }


    private void onCancelClick() {
        EllyPos.activeInstance = null;
        // The mediator exists only after OK was pressed, so cancelling before that just closes the
        // dialog.
        if (this.mediator != null) mediator.cancel();
        dialog.dismiss();
    }

    public void onActivityResume() {
        // While polling is active, this triggers an immediate extra status check.
        if (mediator != null) mediator.onForeground();
    }



    private void onOkClick_StartPayment(double amount) {

        if (!paymentFinished) { //paymentFinished = true, ko je bilo plačilo neuspešno.

            dialog.progressBar.setVisibility(View.VISIBLE);
            dialog.statusTextView.setText("Nadaljuj na POS terminalu!");
            dialog.statusTextView.setVisibility(View.VISIBLE);
            // OK stays hidden while the payment runs; the mediator's timeout handler shows it
            // again so the user can retry.
            dialog.getPositiveButton().setEnabled(false);
            dialog.getPositiveButton().setVisibility(View.GONE);

            EllyPaymentFlow flow = BuildEllyTransactionFlow(String.format("%.2f", amount));

            // TIMEOUT is parsed as integer seconds after trimming; a non-numeric value throws
            // NumberFormatException here, since validateEllySettings only checks that it is
            // non-blank.
            long timeoutMillis = PaymentPoll.timeoutMillis(Integer.parseInt(GPersistentString.Get("TIMEOUT").trim()));

            this.mediator = new Elly_Transaction_Dialog_Mediator(activity, dialog, flow, timeoutMillis,
                    (x) -> onSuccess(x),
                    (x) -> onNotSuccess(x));

            mediator.start(amount);
        } else {
            Utility.showWarningDialog(activity, "Pla\u010dilo ni bilo uspe\u0161no. Prosimo ponovite izstavitev ra\u010duna.");
            dialog.dismiss();
        }

    }




    private void onSuccess(EllyPaymentStatusModel status) {
        EllyPos.activeInstance = null;

        // Clearing the stored id stops the next payment from looking up this completed one.
        GPersistentString.Set("CURR_ELLY_PAYMENT_ID", ""); //Payment je kompleten.

        String slip = status.getSlipCopyTextNarrow();

        this.data.put("ellyslip", slip);
        dialog.dismiss();

        try {
            // The next step gets the same map with the slip added and a null order, matching the
            // contract that Execute enforces.
            next.Execute(this.data, null);
        } catch (Exception e) {
            // The money has already been taken, so an error from later steps is shown rather than
            // rethrown.
            Utility.showWarningDialog(activity, "Pla\u010dilo je bilo uspe\u0161no, ra\u010duna pa ni bilo mogo\u010de izdati: " + e.getMessage());
        }
    }



    private void onNotSuccess(EllyPaymentStatusModel status) {
        EllyPos.activeInstance = null;
        this.paymentFinished = true;
        dialog.dismiss();
        Utility.showWarningDialog(activity, "Pla\u010dilo ni bilo uspe\u0161no. Prosimo ponovite izstavitev ra\u010duna.");

    }




    private EllyPaymentFlow BuildEllyTransactionFlow(String szAmount) {
        EllyConfigModel ellyConfig = new EllyConfigModelImpl();
        ellyConfig.setBaseUrl(GPersistentString.Get("ELLYPOS_URL"));
        ellyConfig.setTerminalIdentifier(GPersistentString.Get("TERMINAL_ID"));
        ellyConfig.setEcrIdentifier(GPersistentString.Get("ECR_ID"));
        ellyConfig.setEcrSecret(GPersistentString.Get("ECR_SECRET"));
        String timeout = GPersistentString.Get("TIMEOUT");
        ellyConfig.setTimeoutSeconds(Integer.parseInt(timeout));
        // Flow errors are written into the dialog's error text on the UI thread, because the
        // callback runs on the mediator's background thread; null messages are ignored.
        return new EllyPaymentFlow(ellyConfig, x -> {
            if(x!=null) activity.runOnUiThread(() -> dialog.errorTextView.setText(x));
        });
    }



}

/*
 * Drives one sale or void against EllyService. newTransactionFlow creates and initializes a fresh
 * service, authenticates, cancels any payment left open by an earlier run, then starts a sale if
 * stornoID is empty or voids stornoID otherwise. The identifier of the issued operation is kept in
 * cmExternalPaymentID so that getPaymentInfo and abandon refer to it later. The persisted key
 * CURR_ELLY_PAYMENT_ID links runs: it is written after a sale starts and is read and cleared at
 * the start of the next run. A failed start reports its detail to onError before raising an
 * IOException.
 */
package si.valrinia.POS_local.ellypos.android;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.ellypos.EllyConfigModel;
import si.valrinia.POS_local.ellypos.EllyPaymentInfoModel;
import si.valrinia.POS_local.ellypos.EllyPaymentInfoModelImpl;
import si.valrinia.POS_local.ellypos.EllyPaymentStatusModel;
import si.valrinia.POS_local.ellypos.EllyPaymentVoidModel;
import si.valrinia.POS_local.ellypos.EllyPaymentVoidModelImpl;
import si.valrinia.POS_local.ellypos.EllyService;
import si.valrinia.POS_local.ellypos.StalePayment;

public class EllyTransactionFlow {
    private EllyService elly;
    private EllyPaymentStatusModel ellyStatus;
    private EllyPaymentInfoModel ellyPay;
    private EllyPaymentVoidModel ellyVoid;
    private EllyConfigModel ellyConfig;

    private String cmExternalPaymentID;
    /**
     * An empty value selects a sale; a non-empty value selects a void of that identifier.
     */
    private String stornoID  = "";

    private boolean externalPaymentStarted = false;
    private String externalPaymentReference  = "";
    private String glValuta = "EUR";

    Consumer<String> onError;


    public EllyTransactionFlow(EllyConfigModel ellyConfig, Consumer<String> onEvent) {
        this.ellyConfig = ellyConfig;
        this.onError = onEvent;
    }

    /**
     * True until the service exists and the model for the current mode exists: ellyPay for a sale,
     * ellyVoid for a void.
     */
    public boolean isEverythingNull() {
        if (elly==null) return true;
        if (this.stornoID.isEmpty()) {
            if (ellyPay==null) return true;
        } else {
            if (this.ellyVoid == null) return true;
        }
        return false;
    }

    public EllyPaymentStatusModel getPaymentInfo() throws IOException, ExecutionException, InterruptedException {
        return this.elly.getPaymentInfo(this.cmExternalPaymentID);
    }

    public void newTransactionFlow(double znesek) throws Exception, ExecutionException, InterruptedException, IOException {
        // Each call builds a new service, so authenticate must follow before any request is sent.
        createEllyService();
        elly.authenticate();
        // Runs before the new request so an open earlier payment on the terminal is cancelled
        // first; if that cancel fails, the thrown exception stops the new payment from starting.
        cancelOldPaymentIfNotSuccess();


        if (this.stornoID.isEmpty()) startPayment(znesek);
        else voidPayment();


        // The id is persisted so that, if this payment never completes, the next run's
        // cancelOldPaymentIfNotSuccess can find it; EllyPos clears it on success.
        if(ellyStatus!=null){
            String id = ellyStatus.getPaymentIdentifier();
            GPersistentString.Set("CURR_ELLY_PAYMENT_ID", id);
            externalPaymentStarted = true;
        }
    }


    /**
     * Every path returns true, so failure is signalled only by throwing.
     */
    private boolean cancelOldPaymentIfNotSuccess() throws Exception {
        String tmp = GPersistentString.Get("CURR_ELLY_PAYMENT_ID");
        if (tmp != null && !tmp.isEmpty()) {

            EllyPaymentStatusModel mdl=null;
            String err="";

            // If the lookup throws or returns null, the stored id is dropped and the new payment
            // goes ahead.
            try {
                mdl=elly.getPaymentInfo(tmp);
            }
            catch(Exception e)  {
                GPersistentString.Set("CURR_ELLY_PAYMENT_ID", "");
                return true;
            }

            if (mdl==null) {
                GPersistentString.Set("CURR_ELLY_PAYMENT_ID", "");
                return true;
            }

            String status = mdl.getStatus();
            // Only an open payment without a pending cancel request is cancelled; a payment in any
            // other status is simply forgotten. A failed cancel throws before the key is cleared,
            // so the next run tries again.
            if (StalePayment.isOpen(status)) {
                if(!StalePayment.isCancelRequested(status)){
                    boolean cancelled = elly.cancelPayment(tmp);

                    if (!cancelled) {
                        err="Error: there was a previous unfinished payment in elly.";
                        err+=" Could not cancel existing payment, therefore I am unable to start new one.";
                        throw new Exception(err);
                    }
                }
            }

            GPersistentString.Set("CURR_ELLY_PAYMENT_ID", "");
            return true;
        }

        return true;
    }









    /**
     * Does nothing until a payment id exists, and cancellation errors are swallowed, so callers
     * get no sign of whether the cancel succeeded.
     */
    public void abandon() {

        if (this.elly == null || this.cmExternalPaymentID==null || this.cmExternalPaymentID.isEmpty()) return;

        try {
            this.elly.cancelPayment(this.cmExternalPaymentID);
        } catch (Exception e) {

        }
    }

    private void createEllyService() {
        elly = new EllyService();
        elly.initialize(ellyConfig);
    }

    private void voidPayment() throws IOException, ExecutionException, InterruptedException {
        ellyVoid = new EllyPaymentVoidModelImpl();
        ellyVoid.setPaymentIdentifier(stornoID);
        ellyVoid.setPaymentIdentifierOriginal(elly.generateIdentifier());
        // A void uses a fixed 15-second timeout, while a sale uses the configured timeout.
        ellyVoid.setTimeoutSeconds(15);

        elly.voidPayment(ellyVoid);

        cmExternalPaymentID = ellyVoid.getPaymentIdentifier();
        elly.getPaymentInfo(cmExternalPaymentID);
    }

    private void startPayment(double znesek) throws IOException, ExecutionException, InterruptedException {

        ellyPay = new EllyPaymentInfoModelImpl();
        ellyPay.setPaymentIdentifier(elly.generateIdentifier());
        ellyPay.setReferenceNumber(externalPaymentReference);
        ellyPay.setTerminalIdentifier(ellyConfig.getTerminalIdentifier());
        ellyPay.setCurrencyCode(this.glValuta);
        ellyPay.setAmount(formatAmount(znesek));
        ellyPay.setTimeoutSeconds(ellyConfig.getTimeoutSeconds());

        // The id is stored before the start request, so abandon can still cancel this payment if
        // the request throws.
        cmExternalPaymentID = ellyPay.getPaymentIdentifier();
        ellyStatus = elly.startPayment(ellyPay);


        // A null status means the start was refused. The detail comes from the last error's HTTP
        // content, may be null, and is passed to onError either way.
        if (ellyStatus == null) {

            String detail = (elly.getLastError() == null) ? null : elly.getLastError().getErrorHttpContent();
            onError.accept(detail);
            throw new IOException(detail != null ? detail : "Payment could not be started.");
            
        }
    }

    private String formatAmount(double amount) {
        // %.2f rounds to two decimals in the default locale, whose separator may be a comma;
        // replacing it gives a dot, e.g. 12.5 becomes "12,50" and then "12.50".
        return String.format("%.2f", amount).replace(",", ".");
    }
}

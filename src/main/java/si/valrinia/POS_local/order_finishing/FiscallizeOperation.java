package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

/**
 * Reports the order to FURS. Only a missing ZOI, or a missing EOR with throwExceptionOnFail set,
 * stops the chain.
 */
public class FiscallizeOperation extends FinishingOperationBase implements IFinishingOperation {

    boolean throwExceptionOnFail;
    boolean quiet;

    public FiscallizeOperation(Activity activity, boolean throwExceptionOnFail, IFinishingOperation next) {
        super(activity, next);
        this.throwExceptionOnFail = throwExceptionOnFail;
    }

    /**
     * Fiscalize without showing a toast when reporting to FURS fails.
     */
    public FiscallizeOperation quietly() {
        // Returns the same instance so that it can be chained onto the constructor.
        this.quiet = true;
        return this;
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel mdl) throws Exception {
        if (mdl == null) {
            throw new IllegalArgumentException("Order model cannot be null.");
        }

        // This check comes before the test-receipt check, so even a test receipt with an EOR is
        // rejected.
        if (mdl.getEor() != null && !mdl.getEor().equals(""))
            throw new IllegalArgumentException("Ne morem fiskalizirati že fiskaliziranega računa!");

        if (TestIssuing.isTestRacun(mdl)) {
            if (this.next != null) {
                this.next.Execute(data, mdl);
            }
            return;
        }

        try {
            // Serializes reporting so the same receipt can never be reported to FURS twice
            synchronized (REPORTING) {
                // Already reported in the meantime: take over the stored result instead of re-reporting
                if (!takeOverIfAlreadyReported(mdl)) {
                    fiskaliziraj(mdl);
                }
            }
        } catch (Exception ex) {
            // The failure is logged and shown (unless quiet) before deciding whether the chain
            // stops.
            Log.w(TAG, "Invoice " + mdl.getInvoiceNumber() + " was not reported to FURS", ex);
            say(message(ex));

            // Fail hard if even ZOI could not be computed.
            if (mdl.getZoi() == null || mdl.getZoi().equals("")) {
                throw new Exception("Fiskalizacija ni uspela in tudi ZOI se ni ustvaril. Prosimo, pokličite podporo nemudoma. ("
                        + reason(ex) + ")", ex);
            }

            // A missing EOR is rethrown only when the caller asked for it.
            if ((mdl.getEor() == null || mdl.getEor().equals("")) 
                    && this.throwExceptionOnFail) {
                throw ex;
            }
        }

        // This is also reached after a failed report with a ZOI present, and the next step then
        // sees an order without an EOR.
        if (this.next != null) {
            this.next.Execute(data, mdl);
        }
    }
    /**
     * Whether the stored copy of this order already has an EOR. In that case
     * the model's FURS fields are copied from the stored row.
     */
    private boolean takeOverIfAlreadyReported(OrderViewModel mdl) {
        // An order without an id has no stored copy, so it is always reported.
        if (mdl.getId() == null)
            return false;

        OrderViewModel stored = OrderStore.Factory
                .getStore(activity.getApplicationContext())
                .getOrderById(mdl.getId());

        if (stored == null || stored.getEor() == null || stored.getEor().isEmpty())
            return false;

        mdl.setZoi(stored.getZoi());
        mdl.setQrCode(stored.getQrCode());
        mdl.setCompanyTaxNumber(stored.getCompanyTaxNumber());
        // The store keeps no FURS XML (stored.getXmlFurs* would throw on it), so the model keeps its own.
        mdl.setEor(stored.getEor());

        return true;
    }
    /** Message shown when FURS cannot be reached. */
    public static final String NO_CONNECTION = "Ni povezave s FURS. Fiskalizirajte kasneje.";

    private static final String TAG = "Fiscalization";

    /**
     * Serializes every call into FURS within the process, so a parallel
     * caller can never report the same receipt twice.
     */
    private static final Object REPORTING = new Object();

    public static String message(Exception ex) {
        return isOffline(ex) ? NO_CONNECTION : "Fiskalizacija ni uspela: " + reason(ex);
    }

    /**
     * Only unreachable-host errors (DNS failure, refused connection, no route,
     * timeout) qualify. A reachable server that rejects the request is an
     * error to be corrected, not a connectivity problem.
     */
    public static boolean isOffline(Throwable failure) {
        // Walks the whole cause chain, so a wrapped timeout also counts as offline. The self-cause
        // check stops an exception that is its own cause from looping.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnknownHostException
                    || cause instanceof ConnectException
                    || cause instanceof NoRouteToHostException
                    || cause instanceof SocketTimeoutException)
                return true;

            if (cause.getCause() == cause)
                break;
        }
        return false;
    }

    private static String reason(Exception ex) {
        String message = ex.getMessage();
        // A blank message falls back to the class name, for example "SocketTimeoutException".
        if (message == null || message.trim().isEmpty())
            message = ex.getClass().getSimpleName();

        // Cut to 120 characters, so a 300-character message shows only its first 120.
        return message.length() > 120 ? message.substring(0, 120) : message;
    }

    private void say(String what) {
        // Without an activity, or after quietly(), nothing is shown and nothing else changes.
        if (activity == null || quiet)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FiscallizeOperation.this.activity, what, Toast.LENGTH_LONG).show();
            }
        });
    }


    private void fiskaliziraj(OrderViewModel mdl) throws Exception {
        FursFiscalData saved = GPersistentFursData.Get("fiscalization");

        // Missing credentials throw here and land in Execute's catch like any other reporting
        // failure.
        if (saved == null) {
            throw new Exception("FURS credentials have not been set! Cannot allow the commencement of the program!");
        }

        HashMap<String,Object> data = new HashMap<>();
        data.put("model", mdl);

        IFiscallizeFlowElement flow = new WithPersisting(this.activity, reportingElement(mdl, saved, data));
        flow.Execute(data);
    }

    private IFiscallizeFlowElement reportingElement(OrderViewModel mdl, FursFiscalData saved,
                                                    HashMap<String, Object> data) throws Exception {
        // Non-storno orders are reported plainly. A storno needs its original, and a missing
        // original throws before anything is reported.
        if (!mdl.getIsStornoInvoice())
            return new Regular(this.activity, saved);

        OrderStore store = OrderStore.Factory
                        .getStore(this.activity.getApplicationContext());

        OrderViewModel original = store.getStornoOriginal(mdl);

        if (original == null)
            throw new Exception("Storna ni mogoče fiskalizirati: prvotnega računa ni bilo mogoče najti.");

        // The original invoice travels in the map under "refInvoice", next to "model".
        data.put("refInvoice", original);
        return new RegularWithReference(this.activity, saved);
    }
}

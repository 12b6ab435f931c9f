/*
 * Runs retry passes on one background thread, triggered by retryPending or by the default-network
 * callback that startWatching registers. Each pass reads the unfiscalized racuni from the order
 * store and fiscalizes them one at a time, chaining an export unless data stays on the device. A
 * pass stops at the first offline error. Racuni refused for any other reason are remembered in
 * givenUp and listed together in one warning at the end of the pass. All state is static, so the
 * callback, the pending-pass flag and givenUp are shared across activities in the process.
 */
package si.valrinia.POS_local.background.background_fiscalization;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.ExportOrderOperation;
import si.valrinia.POS_local.order_finishing.FiscallizeOperation;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

// Retries the fiscalisation of stored racuni that have no EOR yet, whenever
// the connection becomes available again.
public final class FiscalizationRetry {

    private static final String TAG = "FiscalizationRetry";

    /**
     * A single worker thread, so passes never overlap.
     */
    private static final ExecutorService PASSES = Executors.newSingleThreadExecutor();

    /**
     * True from the moment a pass is queued until it starts running, so at most one pass waits
     * behind the running one.
     */
    private static final AtomicBoolean passWaiting = new AtomicBoolean();

    // Racuni refused on retry are not tried again while the process lives,
    // so each refusal is reported only once.
    private static final Set<Integer> givenUp =
            Collections.synchronizedSet(new HashSet<>());

    /**
     * Non-null while a callback is registered. This keeps startWatching from registering twice.
     */
    private static ConnectivityManager.NetworkCallback watching;

    private FiscalizationRetry() {
    }

    // Queues a retry pass; a pass that is already waiting is not queued twice.
    public static void retryPending(Activity activity) {
        if (!GGlobals.useFiscallization) {
            return;
        }
        if (!passWaiting.compareAndSet(false, true)) {
            return;
        }
        PASSES.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared before the pass runs, so a trigger that arrives mid-pass queues one more
                // pass. For example, if two network callbacks fire during a pass, the first queues
                // a pass and the second finds the flag set and returns.
                passWaiting.set(false);
                try {
                    pass(activity);
                } catch (Exception ex) {
                    Log.w(TAG, "Retry pass failed", ex);
                }
            }
        });
    }

    public static void startWatching(Activity activity) {
        if (!GGlobals.useFiscallization || watching != null) {
            return;
        }
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return;
        }
        // Each time a default network becomes available, retryPending queues at most one pass.
        watching = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                retryPending(activity);
            }
        };
        try {
            connectivity.registerDefaultNetworkCallback(watching);
        } catch (Exception ex) {
            Log.w(TAG, "Cannot watch the connection", ex);
            // Reset so that a later startWatching can try to register again.
            watching = null;
        }
    }

    public static void stopWatching(Activity activity) {
        if (watching == null) {
            return;
        }
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            try {
                connectivity.unregisterNetworkCallback(watching);
            } catch (Exception ex) {
                Log.w(TAG, "Cannot stop watching the connection", ex);
            }
        }
        // Cleared even when unregistering failed, so startWatching can register anew.
        watching = null;
    }

    private static void pass(Activity activity) {
        // Nothing to do without open fiscal data
        FursFiscalData furs = GPersistentFursData.GetOrNull();
        if (furs == null || furs.isClosed()) {
            return;
        }
        List<OrderViewModel> pending =
                OrderStore.Factory.getStore(activity.getApplicationContext()).getUnfiscalizedRacuni();
        List<String> failures = new ArrayList<>();
        for (OrderViewModel racun : pending) {
            // Racuni without an id cannot be recorded in givenUp, so they are skipped, as are
            // racuni already given up in this process.
            if (racun.getId() == null || givenUp.contains(racun.getId())) {
                continue;
            }
            // Racuni without a ZOI are skipped
            if (racun.getZoi() == null || racun.getZoi().isEmpty()) {
                continue;
            }
            try {
                // When data is kept on the device, the follow-up operation passed here is null and
                // no export is chained.
                new FiscallizeOperation(activity, true, export(activity))
                        .quietly()
                        .Execute(new HashMap<>(), racun);
            } catch (Exception ex) {
                // An offline error ends the whole pass. This racun and those after it stay pending
                // and are not marked as given up.
                if (FiscallizeOperation.isOffline(ex)) {
                    // The connection is gone; the next pass waits for a new one
                    break;
                }
                Log.w(TAG, "Racun " + racun.getInvoiceNumber() + " was refused on retry", ex);
                givenUp.add(racun.getId());
                // Collected rather than shown at once, so one pass raises at most one warning.
                failures.add(racun.getInvoiceNumber() + ": " +
                        FiscallizeOperation.message(ex));
            }
        }
        if (!failures.isEmpty()) {
            say(activity, failures);
        }
    }

    // The racun is also exported unless the data is kept on the device.
    private static ExportOrderOperation export(Activity activity) {
        return Provisioning.keepsDataOnDevice() ? null : new ExportOrderOperation(activity, true,
                e -> {},
                null);
    }

    private static void say(final Activity activity, final List<String> failures) {
        final StringBuilder message = new StringBuilder();
        message.append("Naknadna fiskalizacija teh računov ni uspela:\n\n");
        for (String failure : failures) {
            message.append(failure).append('\n');
        }
        message.append("\nFiskalizirate jih lahko ročno v pregledu računov.");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may be gone by the time the UI thread runs this. The warning is
                // then dropped, and because these racuni are already in givenUp it is not
                // repeated.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                Utility.showWarningDialog(activity, message.toString());
            }
        });
    }
}

/*
 * Holds one bound connection to the system printer service and wraps its print calls in blocking
 * methods. Each wrapper goes through awaitService. That method returns the bound interface at
 * once, or starts a bind and waits on the instance monitor until a connection callback or
 * failedToBind wakes it or the timeout passes. The fields service and binding are shared between
 * calling threads and the connection callbacks, and they are read and written only under the
 * instance lock. bind calls the platform outside that lock, so isReady and the callbacks do not
 * wait behind bindService.
 */
package si.valrinia.POS_local.printing.printer.sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import si.valrinia.POS_local.GGlobals;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Process-wide connection to the Sunmi system printer service
 * ({@code woyou.aidlservice.jiuiv5}'s {@code IWoyouService}).
 */
public final class SunmiPrinterService {
    private static final String TAG = "SunmiPrinter";
    private static final SunmiPrinterService INSTANCE = new SunmiPrinterService();

    /**
     * Both constants are set on every intent. The package makes the intent explicit, which
     * bindService requires on current Android.
     */
    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    // How long a print call waits for the service connection.
    private static final long BIND_TIMEOUT_MS = 5000L;

    // Guarded by "this". "binding" is true while a bind attempt is in flight.
    private IWoyouService service;
    private boolean binding;

    /**
     * One connection object is reused for every bind. Its callbacks update the shared fields and
     * wake all waiting threads.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            synchronized (SunmiPrinterService.this) {
                // Clearing binding here means later bind calls see a live connection and return at
                // once.
                service = IWoyouService.Stub.asInterface(iBinder);
                binding = false;
                SunmiPrinterService.this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            synchronized (SunmiPrinterService.this) {
                // With service null again, the next awaitService call passes bind's guard and
                // starts a fresh attempt.
                service = null;
                binding = false;
                // Wake whoever is waiting so they see the dropped connection.
                SunmiPrinterService.this.notifyAll();
            }
        }
    };

    private SunmiPrinterService() {}

    public static SunmiPrinterService getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the package manager whether the system printer service is installed.
     */
    public static boolean isPresent() {
        // A missing application context counts as "not installed", and so does any package-manager
        // error.
        Context context = GGlobals.APPLICATION_CONTEXT;
        if (context == null) {
            return false;
        }
        try {
            Intent intent = new Intent(SERVICE_ACTION);
            intent.setPackage(SERVICE_PACKAGE);
            // A non-empty result means at least one installed service matches both the action and
            // the package.
            return !context.getPackageManager()
                    .queryIntentServices(intent, 0).isEmpty();
        } catch (Exception ex) {
            Log.w(TAG, "Could not ask for the printer service: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Does not bind; a false result only means no connection has arrived yet.
     */
    public synchronized boolean isReady() {
        return service != null;
    }

    /**
     * Starts a connection attempt. A no-op while connected or while another
     * attempt is still in flight.
     */
    public void bind() {
        // Without a context nothing is started, and a caller in awaitService waits out its full
        // timeout.
        Context context = GGlobals.APPLICATION_CONTEXT;
        if (context == null) {
            return;
        }
        // Check and set happen in one locked block, so two threads calling at once start only one
        // bindService.
        synchronized (this) {
            if (service != null || binding) {
                return;
            }
            binding = true;
        }

        try {
            Intent intent = new Intent(SERVICE_ACTION);
            intent.setPackage(SERVICE_PACKAGE);
            // The application context ties the binding to the process rather than to any single
            // Activity.
            boolean asked = context.getApplicationContext().bindService(
                    intent, connection, Context.BIND_AUTO_CREATE);
            if (!asked) {
                // A refused or failed request clears binding so a later call can try again, and
                // wakes any waiters so they re-check.
                failedToBind("bindService was refused");
            }
        } catch (Exception ex) {
            failedToBind(ex.getMessage());
        }
    }

    /**
     * The connected service, binding if needed and waiting for it up to
     * BIND_TIMEOUT_MS.
     */
    public IWoyouService awaitService() throws Exception {
        synchronized (this) {
            if (service != null) {
                return service;
            }
        }
        bind();

        // The deadline is fixed once, so wakeups from unrelated notifyAll calls do not extend the
        // total wait. For example, after waking at 1200 ms the thread waits only the remaining
        // 3800 ms.
        long deadline = System.currentTimeMillis() + BIND_TIMEOUT_MS;
        synchronized (this) {
            while (service == null) {
                long left = deadline - System.currentTimeMillis();
                // This check must come before wait, because wait(0) would block with no time
                // limit.
                if (left <= 0) {
                    break;
                }
                wait(left);
            }
            if (service != null) {
                return service;
            }
        }
        // Presence is checked again so the message can tell an unresponsive printer from a missing
        // one.
        throw new Exception(isPresent()
                ? "Tiskalnik SUNMI se ne odziva. Poskusite znova "
                + "ali ponovno zaženite napravo."
                : "Ta naprava nima tiskalnika SUNMI.");
    }

    /**
     * Like the other wrappers, this passes no callback, and any exception from the call reaches
     * the caller unchanged.
     */
    public void sendRaw(byte[] data) throws Exception {
        awaitService().sendRAWData(data, null);
    }

    public void printText(String text) throws Exception {
        awaitService().printText(text, null);
    }

    public void setAlignment(int alignment) throws Exception {
        awaitService().setAlignment(alignment, null);
    }

    public void printBitmap(Bitmap bitmap) throws Exception {
        awaitService().printBitmap(bitmap, null);
    }

    public void lineWrap(int lines) throws Exception {
        awaitService().lineWrap(lines, null);
    }

    /**
     * Resets the printer's settings, waiting for the connection if needed.
     */
    public void initialise() throws Exception {
        awaitService().printerInit(null);
    }

    /**
     * Logs the reason, then clears binding under the lock so a new attempt is allowed.
     */
    private void failedToBind(String reason) {
        Log.w(TAG, "Could not bind the printer service: " + reason);
        synchronized (this) {
            binding = false;
            notifyAll();
        }
    }
}

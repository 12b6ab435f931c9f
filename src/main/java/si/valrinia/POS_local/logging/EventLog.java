package si.valrinia.POS_local.logging;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;

/**
 * Audit log of the till's notable events, one line per event in files/event_log.txt (and logcat).
 * Best effort: writing never throws to the caller.
 */
public final class EventLog {

    private static final String TAG = "EventLog";
    private static final String FILE = "event_log.txt";
    private static final String VERSION_PREF = "event_log_version";

    private EventLog() {
    }

    /** Short id of this device, used in log lines and mail subjects. */
    public static String deviceId() {
        return LogDevice.id();
    }

    /** Logs the app version once after each install or update. */
    public static void noteAppVersion() {
        try {
            String last = GPersistentString.Get(VERSION_PREF, VERSION_PREF);
            if (!BuildConfig.VERSION_NAME.equals(last)) {
                write("verzija", (last.isEmpty() ? "" : last + " -> ") + BuildConfig.VERSION_NAME);
                GPersistentString.Set(VERSION_PREF, VERSION_PREF, BuildConfig.VERSION_NAME);
            }
        } catch (Exception e) {
            Log.w(TAG, "noteAppVersion", e);
        }
    }

    public static void login(String user, boolean ok) {
        write("prijava", user + (ok ? " uspešna" : " neuspešna"));
    }

    public static void backup(String where, String what, boolean ok, String error) {
        write("varnostna kopija", where + " " + what + result(ok, error));
    }

    public static void restore(String source, String what, boolean ok, String error) {
        write("obnova", source + " " + what + result(ok, error));
    }

    public static void updateStarted(String fromVersion, String toVersion) {
        write("posodobitev", fromVersion + " -> " + toVersion);
    }

    public static void support(String message, boolean withBackup) {
        write("podpora", (withBackup ? "s kopijo: " : "") + message);
    }

    public static void fursRegistration(SFurs_BusinessPremiseRequest request, String deviceId,
                                        boolean vatLiable, boolean production, boolean accepted, String detail) {
        write("FURS prijava prostora", "ED " + deviceId + (vatLiable ? ", zavezanec" : "")
                + (production ? ", produkcija" : ", test") + result(accepted, detail));
    }

    public static void fursClosure(SFurs_BusinessPremiseRequest request, String deviceId,
                                   boolean production, boolean accepted, String detail) {
        write("FURS zaprtje prostora", "ED " + deviceId
                + (production ? ", produkcija" : ", test") + result(accepted, detail));
    }

    public static void paymentMethodChanged(String invoiceNumber, String from, String to, Integer zReport) {
        write("način plačila", invoiceNumber + ": " + from + " -> " + to
                + (zReport == null ? "" : " (Z obračun " + zReport + ")"));
    }

    public static void deactivatedTillEntered() {
        write("deaktivirana blagajna", "vstop");
    }

    private static String result(boolean ok, String error) {
        return ok ? ": OK" : ": NAPAKA" + (error == null || error.isEmpty() ? "" : " " + error);
    }

    private static synchronized void write(String event, String detail) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())
                + " | " + event + " | " + detail;
        Log.i(TAG, line);
        try {
            File file = new File(GGlobals.APPLICATION_CONTEXT.getFilesDir(), FILE);
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write((deviceId() + " | " + line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "write", e);
        }
    }
}

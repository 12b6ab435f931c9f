package si.valrinia.POS_local.printing.printer;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.printing.printer.sunmi.SunmiPrinterService;

public final class PrinterType {

    public static final String KEY = "printerTip";

    public static final String AUTO      = "auto";
    public static final String SUNMI     = "sunmi";
    public static final String PAX       = "pax";
    public static final String BLUETOOTH = "bluetooth";
    public static final String TELPO     = "telpo";

    public static final String[] LABELS = {"Samodejno", "SUNMI (vgrajen)", "PAX (vgrajen)", "Bluetooth", "TELPO"};
    public static final String[] VALUES = {AUTO,        SUNMI,             PAX,              BLUETOOTH,   TELPO};

    private PrinterType() {}

    /** Shranjena izbira ali, če je ni, samodejno zaznan tip tiskalnika. */
    public static String resolved() {
        // A stored "auto" or an unknown value falls through to detection.
        String stored = GPersistentString.Get(KEY);
        if (SUNMI.equals(stored) || PAX.equals(stored) || BLUETOOTH.equals(stored) || TELPO.equals(stored)) {
            return stored;
        }

        return detected();
    }

    /** Ali je zaznan ali v nastavitvah izbran Sunmi tiskalnik. */
    public static boolean isSunmi() {
        return SUNMI.equals(resolved());
    }

    /** Ali je zaznan ali v nastavitvah izbran PAX tiskalnik. */
    public static boolean isPax() {
        return PAX.equals(resolved());
    }

    /** Ali je v nastavitvah izbran Telpo tiskalnik. */
    public static boolean isTelpo() {
        // detected() never returns TELPO, so this is true only when Telpo is stored.
        return TELPO.equals(resolved());
    }

    /** Ali se tiska prek Bluetootha (tudi Telpo). */
    public static boolean isBluetooth() {
        // Telpo also prints over Bluetooth.
        String t = resolved();
        return BLUETOOTH.equals(t) || TELPO.equals(t);
    }

    /** Opis izbranega tipa tiskalnika za prikaz. */
    public static String describe() {
        // "auto" is skipped so the label shows what detection found.
        String stored = GPersistentString.Get(KEY);
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].equals(stored) && !AUTO.equals(VALUES[i])) return LABELS[i];
        }
        return "Samodejno: " + nameOf(detected());
    }

    /** Samodejna zaznava: najprej PAX, nato Sunmi, sicer Bluetooth. */
    private static String detected() {
        // Runs again on every call; PAX is checked before Sunmi.
        if (PaxPrinter.isPaxDevice())
            return PAX;
        if (SunmiPrinterService.isPresent())
            return SUNMI;
        return BLUETOOTH;
    }

    private static String nameOf(String value) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].equals(value)) return LABELS[i];
        }
        return value;
    }
}

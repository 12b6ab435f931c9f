package si.valrinia.POS_local.printing.printer;

/**
 * Whether a document can be sent to the printer: a built-in printer (SUNMI, PAX) always can, a
 * Bluetooth printer (also TELPO) only once one has been chosen.
 */
public final class PrinterAvailability {

    private PrinterAvailability() {}

    public static boolean isReady() {
        return !PrinterType.isBluetooth() || PrinterChooser.isSelected();
    }
}

/*
 * Turns a list of formatted receipt lines into calls on the shared printer-service connection. The
 * public print method first checks that the service package is installed and resets the printer.
 * It then hands each line, in list order, to the per-line dispatcher, and afterwards resets again
 * and feeds paper. The dispatcher tries the picture lines first (signature, FURS QR, UPN QR) and
 * the text markers after them, so each line is printed in exactly one way. Each service call can
 * block while the connection is being set up.
 */
package si.valrinia.POS_local.printing.printer.sunmi;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.WriterException;

import java.util.ArrayList;

import si.valrinia.POS_local.order_formatting_serialization.SignatureLine;
import si.valrinia.POS_local.printing.printer.FursQrCodeRenderer;
import si.valrinia.POS_local.printing.printer.UpnQrCode;
import si.valrinia.POS_local.printing.printer.UpnQrCodeRenderer;

/**
 * Prints already-formatted receipt lines on the built-in Sunmi printer.
 * <p>
 * {@link #print} maps the formatter's line markers ("{!{!{" for tall text,
 * "{C{C{" for centred text) onto printer commands, and prints signature,
 * FURS QR and UPN QR lines as pictures instead of as text.
 */
public final class SunmiPrinter {
    private static final String TAG = "SunmiPrinter";

    /**
     * The class keeps no per-instance state, so one shared instance serves every caller.
     */
    private static final SunmiPrinter INSTANCE = new SunmiPrinter();

    // Markers wrapping a whole line that is printed tall or centred.
    private static final String TALL_OPEN = "{!{!{";
    /**
     * A marked line must start with the opener and end with the closer; unwrap then strips exactly
     * five characters from each end, so "{!{!{SKUPAJ}!}!}" prints as "SKUPAJ".
     */
    private static final String TALL_CLOSE = "}!}!}";
    private static final String CENTRE_OPEN = "{C{C{";
    private static final String CENTRE_CLOSE = "}C}C}";

    // ESC ! n: double height on / off.
    private static final byte[] TALL_ON = {0x1B, 0x21, 0x10};
    /**
     * ESC ! sets every print-mode bit at once, so writing zero also clears any other mode that was
     * on.
     */
    private static final byte[] TALL_OFF = {0x1B, 0x21, 0x00};

    // Alignment values passed to the printer service.
    private static final int LEFT = 0;
    private static final int CENTRE = 1;
    private static final int RIGHT = 2;

    /**
     * Number of blank lines fed after the last receipt line.
     */
    private static final int FEED_LINES = 3;

    private SunmiPrinter() {}

    public static SunmiPrinter getInstance() {
        return INSTANCE;
    }

    /**
     * Fails fast with the user-facing message when the service is not installed. Otherwise it
     * waits for the binding, up to the service timeout, and then resets the printer.
     */
    public void openConnection() throws Exception {
        available();
        SunmiPrinterService.getInstance().initialise();
    }

    /**
     * Only reports whether a binding has completed; it never starts one.
     */
    public boolean isConnected() {
        return SunmiPrinterService.getInstance().isReady();
    }

    /**
     * Runs before anything binds, so a device without the service gets the settings hint instead
     * of the timeout message.
     */
    private static void available() throws Exception {
        if (!SunmiPrinterService.isPresent()) {
            throw new Exception("Ta naprava nima tiskalnika SUNMI. Izberite drug tip tiskalnika v nastavitvah.");
        }
    }

    /**
     * An exception from any line stops the loop, and lines already sent stay printed. An empty
     * list still resets the printer and feeds three lines.
     */
    public void print(ArrayList<String> lines) throws Exception {
        available();
        SunmiPrinterService service = SunmiPrinterService.getInstance();
        service.initialise();

        for (String line : lines) {
            print(service, line);
        }

        // Resets the alignment and mode left by the last line before the paper feed.
        service.initialise();
        service.lineWrap(FEED_LINES);
    }

    /**
     * Picture checks come before the marker checks, so a signature or QR line is never printed as
     * text.
     */
    private void print(SunmiPrinterService service, String line) throws Exception {
        if (SignatureLine.isIn(line)) {
            picture(service, SignatureLine.read(line), "podpis");
            return;
        }

        String qrPayload = FursQrCodeRenderer.contentOf(line);
        if (qrPayload != null) {
            // Unlike a UPN failure, a FURS QR render failure throws and ends the whole receipt.
            qrCode(service, qrPayload);
            return;
        }

        String upnQrPayload = UpnQrCode.contentOf(line);
        if (upnQrPayload != null) {
            // A UPN QR code that cannot be drawn is skipped; the rest still prints.
            try {
                picture(service, UpnQrCodeRenderer.render(upnQrPayload), "UPN QR");
            } catch (WriterException ex) {
                Log.w(TAG, "UPN QR could not be drawn: " + ex.getMessage());
            }
            return;
        }

        if (wrapped(line, TALL_OPEN, TALL_CLOSE)) {
            // Tall lines are always left aligned, whatever alignment the previous line set.
            service.setAlignment(LEFT);
            service.sendRaw(TALL_ON);
            service.printText(unwrap(line, TALL_OPEN, TALL_CLOSE) + "\n");
            service.sendRaw(TALL_OFF);
        } else if (wrapped(line, CENTRE_OPEN, CENTRE_CLOSE)) {
            service.setAlignment(CENTRE);
            service.printText(unwrap(line, CENTRE_OPEN, CENTRE_CLOSE) + "\n");
        } else {
            // Example: " 12,50 EUR" prints right aligned with its leading space kept, while "Kava
            // 2x" prints left aligned.
            service.setAlignment(line.startsWith(" ") ? RIGHT : LEFT);
            service.printText(line + "\n");
        }
    }

    /**
     * Turns a render error into a user-facing exception. A null bitmap instead goes on to picture,
     * where it is only logged.
     */
    private void qrCode(SunmiPrinterService service, String content) throws Exception {
        Bitmap bitmap;
        try {
            bitmap = FursQrCodeRenderer.render(content);
        } catch (WriterException ex) {
            throw new Exception("Napaka pri tiskanju QR kode.", ex);
        }
        picture(service, bitmap, "QR koda");
    }

    /**
     * Pictures are always centred. The label is used only in the log message.
     */
    private void picture(SunmiPrinterService service, Bitmap bitmap, String what) throws Exception {
        if (bitmap == null) {
            // A missing picture is skipped, never a hard failure.
            Log.w(TAG, "Nothing to print for " + what);
            return;
        }

        service.setAlignment(CENTRE);
        service.printBitmap(bitmap);
    }

    /**
     * Both markers are required; a line that has only the opener prints as plain text, marker
     * included.
     */
    private static boolean wrapped(String line, String open, String close) {
        return line.startsWith(open) && line.endsWith(close);
    }

    private static String unwrap(String line, String open, String close) {
        return line.substring(open.length(), line.length() - close.length());
    }
}

/*
 * Prints document lines on a Bluetooth ESC/POS printer through the DantSu EscPosPrinter library,
 * using one shared instance whose connection and printer are built when first needed and then
 * reused. Each public entry point first checks the Bluetooth state and the saved printer MAC, then
 * ensureConnected reuses or rebuilds the connection and printer before anything is written. print
 * splits the lines into runs of formatted parser markup, which the library prints, and special
 * lines (double-height text, UPN QR codes), which go out as raw ESC/POS bytes on the same
 * connection. Failures disconnect and clear the shared state, so the next call starts from a fresh
 * connection.
 */
package si.valrinia.POS_local.printing.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.util.Log;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.google.zxing.WriterException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.order_formatting_serialization.SignatureLine;

public class ThermalPrinter2 {
    private static final String TAG = "ThermalPrinter2";
    /**
     * Created by the first getInstance call; the connection state below lives in it from one print
     * to the next.
     */
    private static ThermalPrinter2 instance;

    /**
     * Total number of attempts in print, not extra ones: the loop runs attempt 0 and attempt 1.
     */
    private static final int MAX_PRINT_RETRIES = 2;

    /**
     * Markers around a line that is printed in double height.
     */
    private static final String TALL_OPEN = "{!{!{";
    private static final String TALL_CLOSE = "}!}!}";

    /**
     * ESC/POS alignment and character size commands.
     */
    private static final byte[] ALIGN_CENTRE = {0x1B, 'a', 1};
    private static final byte[] ALIGN_LEFT = {0x1B, 'a', 0};
    /**
     * GS ! n character size: 0x01 doubles the height only and 0x00 restores normal size; printTall
     * puts the pair around each tall line.
     */
    private static final byte[] DOUBLE_HEIGHT = {0x1D, '!', 0x01};
    private static final byte[] NORMAL_SIZE = {0x1D, '!', 0x00};
    /**
     * Raster rows of the UPN QR code sent to the printer in one command.
     */
    private static final int UPN_QR_BAND_ROWS = 128;

    /**
     * Passed both to EscPosPrinter and to fitToWidth, so the markup lines and the printer agree on
     * the line width.
     */
    private static final int CHARACTERS_PER_LINE = 32;

    /**
     * Printer geometry for the EscPosPrinter constructor; a change only takes effect when
     * ensureConnected builds a new printer.
     */
    private static final float PRINTABLE_MM = 48f;
    private static final int BLUETOOTH_DPI = 230;

    /**
     * Code-page id + charset the current {@link #printer} was built with.
     */
    private String printerCodePage;
    DeviceConnection connection;
    EscPosPrinter printer;
    /**
     * MAC the current connection was built for; it is compared with the saved MAC to notice a
     * changed printer, and disconnect clears it.
     */
    private String connectedTarget;

    private ThermalPrinter2() {
    }

    public static ThermalPrinter2 getInstance() {
        if (instance == null) {
            instance = new ThermalPrinter2();
        }
        return instance;
    }

    /**
     * Code-page id and charset name joined by a slash; ensureConnected compares this with
     * printerCodePage to notice a changed setting without reconnecting.
     */
    private static String codePageKey() {
        return PrinterCodePage.escPosId() + "/" + PrinterCodePage.charset().name();
    }

    /**
     * Prints the given document lines, reconnecting and trying again when an
     * attempt fails.
     */
    public void print(ArrayList<String> invoice) throws Exception {
        // Resolved before validation so that every error message can name the printer.
        String deviceDesc = describeTarget();
        // Validation errors are thrown at once and are never retried.
        validate();
        Exception lastException = null;
        for (int attempt = 0; attempt < MAX_PRINT_RETRIES; attempt++) {
            try {
                // After a failed attempt disconnect has cleared the state, so this builds a fresh
                // connection and printer.
                ensureConnected();
                printDocument(invoice);
                return;
            } catch (EscPosEncodingException e) {
                throw new Exception("Napaka pri kodiranju besedila za tiskanje.", e);
            } catch (EscPosBarcodeException e) {
                throw new Exception("Napaka pri tiskanju črtne kode ali QR kode.", e);
            } catch (EscPosParserException e) {
                throw new Exception("Napaka pri obdelavi besedila za tiskanje.", e);
            } catch (Exception e) {
                // Any other failure is taken as a link problem; disconnect drops the state so the
                // next attempt reconnects.
                lastException = e;
                Log.w(TAG, "Print attempt " + (attempt + 1) + " failed: " + e.getMessage());
                disconnect();
            }
        }

        // getMessage may return null, so both a missing exception and a null message become an
        // empty string before the substring checks.
        String errorMessage = lastException != null ? lastException.getMessage() : "";
        if (errorMessage == null) {
            errorMessage = "";
        }
        // Connection exceptions and messages mentioning broken pipe, connection reset, socket or
        // stream get the message asking to check that the printer is on and in range; anything
        // else reports the raw message.
        if (lastException instanceof EscPosConnectionException ||
                errorMessage.toLowerCase().contains("broken pipe") ||
                errorMessage.toLowerCase().contains("connection reset") ||
                errorMessage.toLowerCase().contains("socket") ||
                errorMessage.toLowerCase().contains("stream")) {
            throw new Exception("Povezava s tiskalnikom '" + deviceDesc + "' ni uspela. " +
                    "Preverite, da je tiskalnik vklopljen in v dosegu.", lastException);
        }
        throw new Exception("Napaka pri tiskanju: " + errorMessage, lastException);
    }

    private String target() {
        // Read again on each call, so a changed printer setting is picked up by ensureConnected.
        return GPersistentString.Get("printer");
    }

    private String describeTarget() {
        String printerName = GPersistentString.Get("printer_name");
        // Falls back to the MAC when no display name is saved.
        return (printerName != null && !printerName.isEmpty()) ? printerName
                : GPersistentString.Get("printer");
    }

    private void validate() throws Exception {
        String printerMac = GPersistentString.Get("printer");
        validateBluetoothState(printerMac);
    }

    private void validateBluetoothState(String printerMac) throws Exception {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            throw new Exception("Bluetooth ni podprt na tej napravi.");
        }

        if (!bluetoothAdapter.isEnabled()) {
            throw new Exception("Bluetooth je izklopljen. Prosimo, vklopite Bluetooth.");
        }

        if (printerMac == null || printerMac.isEmpty()) {
            throw new Exception("Tiskalnik ni nastavljen. Izberite tiskalnik v nastavitvah.");
        }

        // Only a SecurityException becomes the permission message; the no-paired-devices exception
        // thrown inside passes through this catch unchanged.
        try {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // Only checks that some device is paired; whether the saved MAC is among them is
            // checked later in createConnectionByMac.
            if (pairedDevices.isEmpty()) {
                throw new Exception("Ni povezanih Bluetooth naprav. Povežite tiskalnik v nastavitvah naprave.");
            }
        } catch (SecurityException e) {
            throw new Exception("Aplikacija nima dovoljenja za Bluetooth. Prosimo, dovolite dostop do Bluetooth-a.", e);
        }
    }

    /**
     * Builds a new connection when there is none or it is to another printer than
     * the saved one, and builds the printer again when the code page has changed.
     */
    private void ensureConnected() throws Exception {
        String target = target();
        // Rebuilds when there is no connection or the saved MAC differs from the one it was built
        // for; disconnect first releases the old link and printer.
        if (connection == null
                || connectedTarget == null
                || !connectedTarget.equals(target)) {
            disconnect();
            connection = createConnection();
            connectedTarget = target;
            // The printer belongs to the old connection, so it is cleared here and rebuilt below.
            printer = null;
        }

        // Example: if the code page setting changes between two prints to the same printer, the
        // connection is kept and only the printer is rebuilt with the new encoding.
        if (printer == null || !codePageKey().equals(printerCodePage)) {
            printerCodePage = codePageKey();
            printer = new EscPosPrinter(connection, BLUETOOTH_DPI, PRINTABLE_MM, CHARACTERS_PER_LINE,
                    PrinterCodePage.encoding());
        }
    }

    private DeviceConnection createConnection() throws Exception {
        String printerMac = GPersistentString.Get("printer");
        String printerName = GPersistentString.Get("printer_name");

        return createConnectionByMac(printerMac, printerName);
    }

    private DeviceConnection createConnectionByMac(String printerMac, String printerName) throws Exception {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only bonded devices are searched, and the saved MAC must equal getAddress exactly as a
        // string.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices == null || pairedDevices.isEmpty()) {
            throw new Exception("Ni sparjenih Bluetooth naprav. Sparite tiskalnik v nastavitvah naprave.");
        }

        BluetoothDevice bluetoothDevice = null;
        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equals(printerMac)) {
                bluetoothDevice = device;
                break;
            }
        }

        if (bluetoothDevice == null) {
            String deviceDesc = (printerName != null && !printerName.isEmpty()) ? printerName : printerMac;
            throw new Exception("Tiskalnik '" + deviceDesc + "' ni med sparjenimi napravami. Sparite ga v nastavitvah naprave ali izberite drug tiskalnik.");
        }

        // This connection uses the SPP UUID and rewrites line spacing to 24 dots, also after each
        // reset.
        return new SppBluetoothConnection(bluetoothDevice);
    }

    public boolean isConnected() {
        // Reports only on the last built connection; it checks neither Bluetooth nor the saved
        // printer.
        return connection != null && connection.isConnected();
    }

    /**
     * Connects ahead of printing; any failure clears the state and is reported as a connection
     * failure for the named printer.
     */
    public void openConnection() throws Exception {
        String deviceDesc = describeTarget();
        validate();

        try {
            ensureConnected();
        } catch (Exception ex) {
            disconnect();
            throw new Exception("Povezava s tiskalnikom '" + deviceDesc + "' ni uspela. " +
                    "Preverite, da je tiskalnik vklopljen in v dosegu.", ex);
        }
    }

    /**
     * Sends the bytes to the printer as they are.
     */
    public void printRaw(byte[] bytes) throws Exception {
        // The bytes bypass the text parser and send pushes them out; a failure is not retried.
        String deviceDesc = describeTarget();
        validate();

        try {
            ensureConnected();
            connection.write(bytes);
            connection.send();
        } catch (Exception ex) {
            disconnect();
            throw new Exception("Povezava s tiskalnikom '" + deviceDesc + "' ni uspela. " +
                    "Preverite, da je tiskalnik vklopljen in v dosegu.", ex);
        }
    }

    /**
     * Closes the printer before its connection, logging and swallowing errors so the cleanup
     * always finishes; clearing connectedTarget forces ensureConnected to rebuild on the next
     * call.
     */
    private void disconnect() {
        if (printer != null) {
            try {
                printer.disconnectPrinter();
            } catch (Exception e) {
                Log.e(TAG, "Error disconnecting printer", e);
            }
            printer = null;
        }
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Error disconnecting connection", e);
            }
            connection = null;
        }
        connectedTarget = null;
    }

    private void printDocument(ArrayList<String> invoice) throws Exception {
        // With UTF-8 tall lines are printed as plain lines; otherwise they and
        // UPN QR codes are sent as raw ESC/POS between runs of formatted text.
        final boolean plainTall = isUtf8(PrinterCodePage.charset());

        // Collects plain lines until a tall or UPN line interrupts them, so formatted and raw
        // output keep the document order.
        ArrayList<String> run = new ArrayList<>();
        for (String line : invoice) {
            // Example: with UTF-8, '{!{!{Total}!}!}' becomes 'Total' and joins the current run as
            // an ordinary line.
            if (plainTall && isTall(line)) {
                line = line.substring(TALL_OPEN.length(), line.length() - TALL_CLOSE.length());
            }
            // Checked after stripping, so a UPN line is found in both modes; contentOf looks for
            // its markers anywhere in the line, including inside the centring markers.
            String upnContent = UpnQrCode.contentOf(line);
            if (isTall(line) || upnContent != null) {
                // The pending run is flushed first; an empty run prints nothing here because last
                // is false.
                printRun(run, false);
                run.clear();
                if (upnContent != null) {
                    printUpnQr(upnContent);
                } else {
                    printTall(line.substring(TALL_OPEN.length(), line.length() - TALL_CLOSE.length()));
                }
            } else {
                run.add(line);
            }
        }
        // Example: lines A, tall T, B without UTF-8 print '[L]A', then raw double-height T, then
        // '[L]B' and a trailing blank line; this final call always prints at least that blank
        // line.
        printRun(run, true);
    }

    /**
     * Prints the UPN QR code as a raster image, sent to the printer in bands.
     * A code that can't be encoded is skipped.
     */
    private void printUpnQr(String content) throws Exception {
        byte[] raster;
        try {
            // A WriterException, for example for content over 411 bytes, skips only the code; the
            // rest of the document still prints.
            raster = UpnQrCode.raster(UpnQrCode.encode(content));
        } catch (WriterException e) {
            Log.w(TAG, "UPN QR could not be prepared for printing: " + e.getMessage());
            return;
        }
        final int rowBytes = UpnQrCode.ROW_BYTES;
        // With the fixed geometry the raster has 404 rows of 48 bytes (384 dots plus a 10-dot
        // quiet zone above and below), so the bands are 128, 128, 128 and 20 rows.
        final int rows = raster.length / rowBytes;
        connection.write(ALIGN_CENTRE);
        for (int start = 0; start < rows; start += UPN_QR_BAND_ROWS) {
            int bandRows = Math.min(UPN_QR_BAND_ROWS, rows - start);
            // GS v 0 raster image header: mode 0, then the width in bytes and the height in rows
            // as low/high byte pairs, for example 48,0 and 128,0 for a full band.
            connection.write(new byte[]{0x1D, 'v', 0x30, 0,
                    (byte) (rowBytes & 0xff), (byte) (rowBytes >> 8),
                    (byte) (bandRows & 0xff), (byte) (bandRows >> 8)});
            // Copies exactly the band's rows; each band is sent before the next one is written.
            connection.write(Arrays.copyOfRange(raster, start * rowBytes, (start + bandRows) * rowBytes));
            connection.send();
        }
        // Restores left alignment so the text after the code is not centred.
        connection.write(ALIGN_LEFT);
        connection.send();
    }

    private static boolean isTall(String line) {
        return line.startsWith(TALL_OPEN) && line.endsWith(TALL_CLOSE);
    }

    private static boolean isUtf8(Charset page) {
        return "UTF-8".equalsIgnoreCase(page.name());
    }

    private void printRun(ArrayList<String> run, final boolean last) throws Exception {
        String text = printInvoiceLine(run);
        if (last) {
            // Empty line after the end of the document
            text += "[L]\n";
        }
        // An empty text skips printFormattedText, so a run without lines prints nothing.
        if (!text.isEmpty()) {
            printer.printFormattedText(text, 0f);
        }
    }

    /**
     * Prints one line in double height with raw ESC/POS commands.
     */
    private void printTall(String line) throws Exception {
        // Raw bytes bypass the text parser, so alignment, size and code-page conversion are set
        // here by hand; NORMAL_SIZE after the newline keeps the following text at normal size.
        Charset page = PrinterCodePage.charset();
        connection.write(ALIGN_LEFT);
        connection.write(DOUBLE_HEIGHT);
        // Converted and encoded in the printer's charset but, unlike printable, not fitted to the
        // line width.
        connection.write(PrinterText.forCodePage(line, page).getBytes(page));
        connection.write(new byte[]{'\n'});
        connection.write(NORMAL_SIZE);
        connection.send();
    }

    /**
     * Builds the parser markup for a run, one entry per line, checking for a signature, a FURS QR
     * code, tall text, centred text and then the alignment in that order.
     */
    String printInvoiceLine(ArrayList<String> invoice) throws EscPosBarcodeException {
        Charset page = PrinterCodePage.charset();
        StringBuilder result = new StringBuilder("");
        for (String invoiceLine : invoice) {
            String tmp;
            // A signature line prints as a centred image; one that can't be read is dropped
            // without leaving a blank line.
            if (SignatureLine.isIn(invoiceLine)) {
                String image = asImageTag(invoiceLine);
                if (image != null) {
                    result.append("[C]").append(image).append("\n");
                }
                continue;
            }
            String qrContent = FursQrCodeRenderer.contentOf(invoiceLine);
            if (qrContent != null) {
                result.append("[C]<img>").append(qrCodeToHexadecimalString(qrContent)).append("</img>\n");
                continue;
            }
            if (invoiceLine.startsWith(TALL_OPEN) && invoiceLine.endsWith(TALL_CLOSE)) {
                // replace removes every occurrence of the markers, not only the outer pair.
                tmp = invoiceLine.replace(TALL_OPEN, "").replace(TALL_CLOSE, "");
                tmp = "<font size='tall'>" + printable(tmp, page) + "</font>\n";
            } else if (invoiceLine.startsWith("{C{C{") && invoiceLine.endsWith("}C}C}")) { // Centred line
                String tmp1 = invoiceLine.replace("{C{C{", "").replace("}C}C}", "");
                tmp = "[C]" + printable(tmp1, page) + "\n";
            } else {
                // Example: ' 12,00' starts with a space, so it becomes '[R]' followed by the
                // fitted line, while 'Item' becomes '[L]Item'.
                if (invoiceLine.startsWith(" ")) { // Space at beginning of line - right-aligned
                    tmp = "[R]" + printable(invoiceLine, page) + "\n";
                } else {
                    tmp = "[L]" + printable(invoiceLine, page) + "\n";
                }
            }
            result.append(tmp);
        }
        return result.toString();
    }

    /**
     * Converts the text to the printer's code page and fits it to the line width.
     */
    private static String printable(String line, Charset page) {
        return PrinterText.fitToWidth(PrinterText.forCodePage(line, page), page, CHARACTERS_PER_LINE);
    }

    /**
     * Returns the signature in the line as an {@code <img>} tag, or {@code null}
     * when there is none or it can't be prepared for printing.
     */
    private String asImageTag(String encodedSignature) {
        try {
            // The current printer is passed on, which ensureConnected has built before any run is
            // printed.
            Bitmap signature = SignatureLine.read(encodedSignature);
            if (signature == null) {
                return null;
            }
            return "<img>"
                    + PrinterTextParserImg.bitmapToHexadecimalString(printer, signature)
                    + "</img>";
        } catch (Exception ex) {
            // Any failure is logged and yields null, so a bad signature never stops the print.
            Log.w(TAG, "Signature could not be prepared for printing: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Renders the FURS QR code as the hexadecimal image of the text parser.
     */
    private String qrCodeToHexadecimalString(String qrCodeContent) throws EscPosBarcodeException {
        try {
            Bitmap bitmap = FursQrCodeRenderer.render(qrCodeContent);
            // Uses the current printer in the same way as asImageTag.
            return PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap, false);
        } catch (WriterException e) {
            // Rethrown as EscPosBarcodeException so print() reports it at once instead of retrying.
            throw new EscPosBarcodeException("Unable to encode QR code");
        }
    }

}

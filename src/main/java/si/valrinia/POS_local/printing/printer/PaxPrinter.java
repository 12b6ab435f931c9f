/*
 * Prints invoice text lines on the built-in printer of a PAX terminal through the NeptuneLite DAL.
 * print obtains and initializes the printer, queues every line through printInvoiceLine and only
 * then starts the job. A non-zero start result becomes an exception carrying a Slovenian message
 * from parseResultMessage. Signature, UPN QR and FURS QR lines are queued as bitmaps. Other lines
 * lose their layout markers, get a newline and are queued as plain text. isPaxDevice needs no
 * instance and only inspects build properties.
 */
package si.valrinia.POS_local.printing.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.google.zxing.WriterException;
import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.util.ArrayList;

import si.valrinia.POS_local.order_formatting_serialization.SignatureLine;
import si.valrinia.POS_local.printing.printer.utils.Utils;

public class PaxPrinter {

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static PaxPrinter instance = null;
    private static final String TAG = "PAX_PRINTER";

    private PaxPrinter() {}

    public static PaxPrinter getInstance() {
        if (instance == null) instance = new PaxPrinter();
        return instance;
    }

    IDAL dal;

    public void print(Context context, ArrayList<String> invoice) throws Exception {
        IPrinter printer = null;

        // DAL lookup failures are only logged here; the null check below turns any of them into a
        // single "printer not available" exception.
        try {
            IDAL dal = NeptuneLiteUser.getInstance().getDal(context);
            printer = dal.getPrinter();
        }catch (Exception ex) {
            Log.e(TAG, "Napaka pri inicializaciji PAX tiskalnika: " + ex.getMessage());
        }

        if (printer == null) {
            throw new Exception("PAX tiskalnik ni na voljo!");
        }


        // Lines are queued between init and start, and nothing is printed until start; start
        // returns 0 on success. A RuntimeException from printInvoiceLine passes through this block
        // unchanged.
        try {
            printer.init();
            Log.d(TAG, "Printer initialized successfully");

            printInvoiceLine(printer, invoice);

            int result = printer.start();
            if (result != 0) {
                Log.e(TAG, "Print failed with code: " + result);
                throw new Exception(parseResultMessage(result));
            }

            Log.d(TAG, "Print job sent successfully.");

        }
        catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Native library not found or incompatible", e);
            throw new Exception("Tiskalnik PAX ni združljiv s to napravo.", e);
        }

    }
    /**
     * Known positive and negative result codes get a specific message; any other code, e.g. 7,
     * gets the generic message with the code appended.
     */
    private String parseResultMessage(int code) {
        switch (code) {
            case   1: return "Tiskalnik je zaseden. Poskusite znova.";
            case   2: return "V tiskalniku ni papirja.";
            case   3: return "Napaka v podatkih za tiskanje.";
            case   4: return "Napaka tiskalnika.";
            case   8: return "Tiskalnik se je pregrel. Počakajte, da se ohladi.";
            case   9: return "Prenizka napetost tiskalnika.";
            case -2: return  "Preveč podatkov za en izpis.";
            case -4: return  "Nabor pisav ni nameščen.";
            case -5: return  "Pokrov tiskalnika je odprt.";
            case -6: return  "Zagozden rezalnik papirja.";
            case -16: return "Tiskanje ni bilo dokončano.";
            default: return "Napaka tiskalnika (koda " + code + ").";
        }
    }
    /**
     * Checks run in a fixed order: signature, then UPN QR, then marker stripping, then FURS QR on
     * the stripped text. Any exception is logged and rethrown, so print does not call start with
     * a partly queued invoice.
     */
    private void printInvoiceLine(IPrinter printer, ArrayList<String> invoiceText) {
        try {

             StringBuilder sb = new StringBuilder("");

            for(String ttext : invoiceText) {

                // Signature lines are printed only as a bitmap; if decoding fails, only a log
                // entry is written and no text of that line is printed.
                if (SignatureLine.isIn(ttext)) {
                    Bitmap bmp = SignatureLine.read(ttext);
                    if (bmp!=null)
                        printer.printBitmap(bmp);
                    else
                        Log.e(TAG, "Failed to decode the signature bitmap.");
                    continue;
                }


                // A UPN QR line that fails to render only logs the error, so that QR is missing
                // from the receipt but the remaining lines still print.
                String upnQrContent = UpnQrCode.contentOf(ttext);
                if (upnQrContent != null) {
                    try {
                        printer.printBitmap(UpnQrCodeRenderer.render(upnQrContent));
                    } catch (WriterException e) {
                        Log.e(TAG, "Failed to generate UPN QR bitmap.", e);
                    }
                    continue;
                }


                String tmp = ttext;

                // At most one marker is stripped, with double height taking priority, and no size
                // or alignment command is sent, so PAX output is always plain. For example
                // "{C{C{Hvala}C}C}" becomes "Hvala\n". The leading-space and default branches
                // produce the same result.
                if (tmp.startsWith("{!{!{") && tmp.endsWith("}!}!}")) {
                    tmp = tmp.replace("{!{!{", "").replace("}!}!}", "") + "\n";
                } else if (tmp.startsWith("{C{C{") && tmp.endsWith("}C}C}")) {
                    tmp = tmp.replace("{C{C{", "").replace("}C}C}", "") + "\n";
                } else if (tmp.startsWith(" ")) {
                    tmp = ttext + "\n";
                } else {
                    tmp = ttext + "\n";
                }
                // FURS QR detection runs on the stripped text with its newline, so the markers
                // never reach contentOf.
                String qrContent = FursQrCodeRenderer.contentOf(tmp);
                if (qrContent != null) {
                    try {
                        printer.printBitmap(FursQrCodeRenderer.render(qrContent));
                    } catch (WriterException e) {
                        Log.e(TAG, "Failed to generate QR code bitmap.", e);
                    }
                } else {
                    // Diacritics are passed through Utils.RemoveSumniks before the text is queued.
                    printer.printStr(Utils.RemoveSumniks(tmp), null);
                }
            }
            // Three blank lines are fed after the last line.
            printer.printStr("\n\n\n", null);
        } catch (Exception ex) {
            Log.e(TAG, "Error while printing invoice line: " + ex.getMessage());
            throw new RuntimeException("Napaka pri pripravi računa za tiskanje.", ex);
        }
    }

    /**
     * Matches "pax" as a substring of the lower-cased brand, model or manufacturer. For example,
     * brand "PAX" gives "pax", which matches.
     */
    public static boolean isPaxDevice() {
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        String manufacturer = Build.MANUFACTURER.toLowerCase();

        Log.d(TAG, "Device info: " + brand + ", " + model + ", " + manufacturer);
        return brand.contains("pax") || model.contains("pax") || manufacturer.contains("pax");
    }
}

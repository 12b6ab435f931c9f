/*
 * Builds a sample invoice for printer testing: a heading and nine lines that each print the same
 * five accented letters. One of those lines relies on the default encoding, and each of the rest
 * names a charset, so a printout shows which code table renders the letters correctly. The method
 * also sets a fixed QR code content and returns the invoice without printing it.
 */
package si.valrinia.POS_local.printing.printer;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class InvoiceTest {
    /**
     * Package-private, so only code in this package can call it.
     */
    DllPOSInvoiceResponse.DllInvoice printInvoiceTest(){
        DllPOSInvoiceResponse.DllInvoice printInvoice = new DllPOSInvoiceResponse.DllInvoice();
        ArrayList<DllPOSInvoiceResponse.DllInvoice.InvoiceLine> testInvoiceLines =
                new ArrayList<>();

        // Lines are padded with spaces so the labels and the letters line up in columns on the
        // printout.
        testInvoiceLines.add(new DllPOSInvoiceResponse.DllInvoice.InvoiceLine("              TEST              ", DllPOSInvoiceResponse.DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL));
        // Uses the two-argument constructor, so this line's charset stays null and
        // getGetCharsetCommand falls back to its three-byte array.
        testInvoiceLines.add(new DllPOSInvoiceResponse.DllInvoice.InvoiceLine("Default:      šđčćž             ", DllPOSInvoiceResponse.DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL));
        testInvoiceLines.add(new DllPOSInvoiceResponse.DllInvoice.InvoiceLine("IBM437:       šđčćž             ", DllPOSInvoiceResponse.DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("IBM437")));
        testInvoiceLines.add(new DllPOSInvoiceResponse.DllInvoice.InvoiceLine("IBM850:       šđčćž             ", DllPOSInvoiceResponse.DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("IBM850")));
        testInvoiceLines.add(new DllPOSInvoiceResponse.DllInvoice.InvoiceLine("IBM860:       šđčćž             ", DllPOSInvoiceResponse.DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("IBM860")));
        // IBM863 has no branch in getGetCharsetCommand, so this line also gets the fallback array
        // instead of a code-table command.
        testInvoiceLines.add(new DllPOSInvoiceResponse.DllInvoice.InvoiceLine("IBM863:       šđčćž             ", DllPOSInvoiceResponse.DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("IBM863")));
        testInvoiceLines.add(new DllPOSInvoiceResponse.DllInvoice.InvoiceLine("windows-1252: šđčćž             ", DllPOSInvoiceResponse.DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("windows-1252")));
        testInvoiceLines.add(new DllPOSInvoiceResponse.DllInvoice.InvoiceLine("windows-1253: šđčćž             ", DllPOSInvoiceResponse.DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("windows-1253")));
        testInvoiceLines.add(new DllPOSInvoiceResponse.DllInvoice.InvoiceLine("IBM852:       šđčćž             ", DllPOSInvoiceResponse.DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("IBM852")));
        testInvoiceLines.add(new DllPOSInvoiceResponse.DllInvoice.InvoiceLine("IBM00858:     šđčćž             ", DllPOSInvoiceResponse.DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("IBM00858")));

        printInvoice.setInvoiceLines(testInvoiceLines);
        // Fixed numeric content that gives the QR step an input; it is not derived from the
        // invoice lines.
        printInvoice.setQrCode("319250611969715048178968355446236339895104977491808291705126");
        return printInvoice;
    }

}

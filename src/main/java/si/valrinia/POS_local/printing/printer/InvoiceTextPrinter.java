/*
 * Sends invoice lines as raw printer command bytes to a Bluetooth thermal printer, through the
 * output stream held by the shared BluetoothConnectionManager. printInvoiceText walks the lines,
 * resets alignment, sets the font through setFontStyle, and then hands each line to
 * printInvoiceLine. printInvoiceLine either applies inline layout markers and transliterates the
 * text with Unidecode, or sends the line's own charset command with text in that charset. Nothing
 * is written unless the manager already has an output stream.
 */
package si.valrinia.POS_local.printing.printer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import me.xuender.unidecode.Unidecode;

import si.valrinia.POS_local.printing.printer.utils.PrinterCommands;

public class InvoiceTextPrinter
{
    /**
     * Shared connection; outputStream is read from it at every write rather than kept here.
     */
    BluetoothConnectionManager bluetoothMng;

    public InvoiceTextPrinter(BluetoothConnectionManager mng)
    {
        bluetoothMng = mng;
    }

    /**
     * Does nothing when there is no output stream. Each non-empty line starts left-aligned and gets
     * its own font style, then its text, then a line feed; an empty line only feeds, so blank spacing is kept. Two
     * extra feeds follow the last line.
     */
    void printInvoiceText(ArrayList<DllPOSInvoiceResponse.DllInvoice.InvoiceLine> invoiceLines) throws IOException
    {
        if (bluetoothMng.outputStream != null) {
            // Clears double height before the first line, so a height mode still active on the
            // printer does not carry into it.
            bluetoothMng.outputStream.write(PrinterCommands.FONT_HEIGHT_DOUBLE_DISABLE);
            bluetoothMng.outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);

            for (DllPOSInvoiceResponse.DllInvoice.InvoiceLine invoiceLine: invoiceLines)
            {
                if (invoiceLine.isNotEmpty())
                {
                    // Alignment is reset for every line because printInvoiceLine may have switched
                    // to right or center alignment for the previous one.
                    bluetoothMng.outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    setFontStyle(invoiceLine);
                    printInvoiceLine(bluetoothMng.outputStream, invoiceLine);
                    bluetoothMng.outputStream.write(PrinterCommands.FEED_LINE);
                }
                else {
                    bluetoothMng.outputStream.write(PrinterCommands.FEED_LINE);
                }
            }
            // Extra space after the invoice thermic printed
            bluetoothMng.outputStream.write(PrinterCommands.FEED_LINE);
            bluetoothMng.outputStream.write(PrinterCommands.FEED_LINE);
        }
    }


    void printInvoiceLine(OutputStream outputStream, DllPOSInvoiceResponse.DllInvoice.InvoiceLine invoiceLine) throws  IOException
    {
        // With no charset, a leading space writes byte 9 (horizontal tab) and then right
        // alignment, the markers are stripped, and the text is transliterated by Unidecode and
        // encoded with the platform default charset. With a charset, none of this marker handling
        // happens.
        if(invoiceLine.getCharset()==null)
        {
            if(invoiceLine.text.startsWith(" ")) {
                outputStream.write(9);
                outputStream.write(PrinterCommands.ESC_ALIGN_RIGHT);
            }

            // The markers are checked one after the other, so nesting works with double height
            // outermost: "{!{!{{C{C{Total}C}C}}!}!}" enables double height, then centers, then
            // prints "Total". replace removes every occurrence, and it changes invoiceLine.text in
            // place, so the line object loses its markers.
            if(invoiceLine.text.startsWith("{!{!{") && invoiceLine.text.endsWith("}!}!}")) {
                invoiceLine.text = invoiceLine.text.replace("{!{!{", "");
                invoiceLine.text = invoiceLine.text.replace("}!}!}", "");
                // Written after setFontStyle, so this overrides a NORMAL font for the line.
                outputStream.write(PrinterCommands.FONT_HEIGHT_DOUBLE_ENABLE);
            }
            if(invoiceLine.text.startsWith("{C{C{") && invoiceLine.text.endsWith("}C}C}")) {
                invoiceLine.text = invoiceLine.text.replace("{C{C{", "");
                invoiceLine.text = invoiceLine.text.replace("}C}C}", "");
                outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
            }

            // Unidecode tiskanega izpisa

            outputStream.write(Unidecode.decode(invoiceLine.getText()).getBytes());
        }
        else
        {
            // The charset command goes first so the printer decodes the following bytes in the
            // same charset used by getBytes.
            outputStream.write(invoiceLine.getGetCharsetCommand());
            outputStream.write(invoiceLine.getText().getBytes(invoiceLine.getCharset()));
        }
    }

    /**
     * Only NORMAL and LARGE write a command; any other font value writes nothing and leaves the
     * previous height mode in place.
     */
    void setFontStyle(DllPOSInvoiceResponse.DllInvoice.InvoiceLine invoiceLine) throws IOException {
        switch (invoiceLine.getFont())
        {
            case NORMAL:
            {
                bluetoothMng.outputStream.write(PrinterCommands.FONT_HEIGHT_DOUBLE_DISABLE);
                break;
            }
            case LARGE:
            {
                bluetoothMng.outputStream.write(PrinterCommands.FONT_HEIGHT_DOUBLE_ENABLE);
                break;
            }
        }
    }
}

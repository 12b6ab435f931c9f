/*
 * Holds the Gson-mapped result of a POS invoice request: an error message and an invoice with its
 * number, QR code content and printable lines. Each line keeps its font as the JSON strings
 * "Normal" or "Large" and converts to and from the InvoiceLineFont enum. A line built in code may
 * also carry a Charset, which getGetCharsetCommand turns into a printer command selecting the
 * matching code table.
 */
package si.valrinia.POS_local.printing.printer;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.Charset;
import java.util.ArrayList;

import si.valrinia.POS_local.printing.printer.utils.PrinterCommands;

public class DllPOSInvoiceResponse extends DllBaseResponse{
    @SerializedName("invoice")
    private DllInvoice invoice;
    @SerializedName("errorMessage")
    private String errorMessage;

    public DllInvoice getInvoice() {
        return invoice;
    }
    /**
     * Returns the errorMessage field as mapped from JSON, which stays null when the response
     * carries none.
     */
    public String  ErrorMessage(){ return errorMessage;  }
    /**
     * Delegates to DllInvoice.toString, so it needs a non-null invoice.
     */
    public String ToString2(){
        return getInvoice().toString();
    }

    public static class DllInvoice {

        /**
         * Mapped from the JSON key "data".
         */
        @SerializedName("data")
        private ArrayList<InvoiceLine> invoiceLines;

        @SerializedName("invoiceNo")
        private String invoiceNumber;

        @SerializedName("qrCode")
        private String qrCode;

        public String getQrCode() {
            return qrCode;
        }

        public void setQrCode(String qrCode) {
            this.qrCode = qrCode;
        }

        public void setInvoiceLines(ArrayList<InvoiceLine> invoiceLines) {
            this.invoiceLines = invoiceLines;
        }

        public ArrayList<InvoiceLine> getInvoiceLines() {
            return invoiceLines;
        }

        public String getInvoiceNumber() {
            return invoiceNumber;
        }

        /**
         * Appends a newline after each line's text: lines "A" and "B" give "A\nB\n", and a list
         * with no lines gives "".
         */
        @Override
        public String toString() {
            StringBuilder bfr = new StringBuilder();
            for (InvoiceLine x: invoiceLines
                 ) {
                bfr.append(x.text + "\n");
            }
            return bfr.toString();
        }

        public static class InvoiceLine {
            @SerializedName("font")
            String font;
            @SerializedName("text")
            String text;

            /**
             * Has no SerializedName key; only the three-argument constructor sets it, so lines
             * from the two-argument constructor keep it null.
             */
            private Charset charset;
            public InvoiceLine(String text, InvoiceLineFont font, Charset charset)
            {
                this.text = text;
                this.charset = charset;
                setFont(font);
            }
            public InvoiceLine(String text, InvoiceLineFont font){
                this.text = text;
                setFont(font);
            }

            /**
             * Stores the enum as the same strings the JSON uses, so getFont can map them back.
             */
            public void setFont(InvoiceLineFont font) {
                switch (font){
                    case NORMAL:
                        this.font = "Normal";
                        break;
                    case LARGE:
                        this.font = "Large";
                        break;
                }
            }

            public String getText() {
                return text;
            }

            /**
             * Any string other than "Normal" or "Large" reads back as NORMAL.
             */
            public InvoiceLineFont getFont() {
                switch (font){
                    case "Normal":
                        return InvoiceLineFont.NORMAL;
                    case "Large":
                        return InvoiceLineFont.LARGE;
                    default:
                        return InvoiceLineFont.NORMAL;
                }
            }

            public Charset getCharset() {
                return charset;
            }
            /**
             * Checks the stored charset against seven charsets in turn and returns the matching
             * PrinterCommands constant; when none matches, including a null charset, it returns a
             * new three-byte array.
             */
            public byte[] getGetCharsetCommand() {
                if(charset == Charset.forName("IBM437"))
                {
                    return PrinterCommands.SELECT_437_CHARACTER_CODE_TABLE;
                }
                else if(charset == Charset.forName("IBM850"))
                    return PrinterCommands.SELECT_850_CHARACTER_CODE_TABLE;
                else if(charset == Charset.forName("IBM860"))
                    return PrinterCommands.SELECT_860_CHARACTER_CODE_TABLE;
                else if (charset == Charset.forName("windows-1252"))
                    return PrinterCommands.SELECT_1252_CHARACTER_CODE_TABLE;
                else if (charset == Charset.forName("windows-1253"))
                    return PrinterCommands.SELECT_1253_CHARACTER_CODE_TABLE;
                else if (charset == Charset.forName("IBM852"))
                    return PrinterCommands.SELECT_852_CHARACTER_CODE_TABLE;
                else if (charset == Charset.forName("IBM00858"))
                    return PrinterCommands.SELECT_858_CHARACTER_CODE_TABLE;
                return new byte[3];
            }
            /**
             * True unless the text is exactly "", so a line made only of spaces counts as not
             * empty.
             */
            public boolean isNotEmpty() {
                return !text.equals("");
            }

            public enum InvoiceLineFont{
                NORMAL,
                LARGE,
            }
        }
    }
}

/*
 * Builds the 60-digit text for a fiscal invoice QR code and converts older 62-digit records to
 * that form. The record is the ZOI as a 39-digit decimal number, the 8-character tax number, a
 * 12-digit timestamp and one control digit, the sum of all preceding digits modulo 10.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

public class SFurs_QRCode {
    private static final int LEGACY_RECORD_LENGTH = 62;
    public static final int RECORD_LENGTH = 60;
    private static final int ZOI_LENGTH = 39;

    private static final int TAX_NUMBER_LENGTH = 8;
    private static final int DATE_LENGTH = 12;

    private String _zoi = "";
    private String _tax_number = "";
    private Date _invoice_date;

    public SFurs_QRCode() { }

    public SFurs_QRCode(String zoi, String tax_number, Date invoice_date) {
        _zoi = zoi;
        _tax_number = tax_number;
        _invoice_date = invoice_date;
    }

    public String getZoi() {
        return _zoi;
    }

    public void setZoi(String zoi) {
        _zoi = zoi;
    }

    public String getTax_number() {
        return _tax_number;
    }

    public void setTax_number(String tax_number) {
        _tax_number = tax_number;
    }

    public Date getInvoice_date() {
        return _invoice_date;
    }

    public void setInvoice_date(Date invoice_date) {
        _invoice_date = invoice_date;
    }

    public String getQRCodeText() {
        // The ZOI is read as hexadecimal and printed in decimal, zero-padded on the left to 39
        // digits; a longer value is not cut.
        String zoi = String.format(Locale.ROOT, "%0" + ZOI_LENGTH + "d", new BigInteger("0" + _zoi, 16));
        String tax_number = _tax_number;
        // Formats as yyMMddHHmmss in the JVM's default time zone, always 12 digits.
        String invoice_date = String.format(Locale.ROOT, "%1$ty%1$tm%1$td%1$tH%1$tM%1$tS", _invoice_date);
        return appendControlCharacter(zoi + tax_number + invoice_date);
    }

    public static String normalize(String record) {
        // Legacy all-digit records carry two extra digits after the tax number;
        // drop them and the old control digit, then compute a new control digit
        if ((record == null) || (record.length() != LEGACY_RECORD_LENGTH))
            return record;

        if (isAllDigits(record)) {
            // In a legacy record the 39 ZOI and 8 tax digits fill indexes 0 to 46, the two extra
            // digits sit at 47 and 48, the date runs from 49 to 60 and the old control digit is at
            // 61; keeping 0..46 and 49..60 yields 59 digits, and the fresh control digit makes 60.
            String payload = record.substring(0, ZOI_LENGTH + TAX_NUMBER_LENGTH) + record.substring(ZOI_LENGTH + TAX_NUMBER_LENGTH + 2,  LEGACY_RECORD_LENGTH - 1);
            return appendControlCharacter(payload);
        } else {
            return record;
        }
    }

    /**
     * Example: payload 1234 sums to 10, so the control digit is 0 and the result is 12340.
     */
    private static String appendControlCharacter(String payload) {
        int checksum = 0;

        for (char c : payload.toCharArray())
            checksum += Character.getNumericValue(c);

        return payload + checksum % 10;
    }

    private static boolean isAllDigits(String value) {
        for (char c : value.toCharArray()) {
            if (c < '0' || c > '9')
                return false;
        }

        return true;
    }
}

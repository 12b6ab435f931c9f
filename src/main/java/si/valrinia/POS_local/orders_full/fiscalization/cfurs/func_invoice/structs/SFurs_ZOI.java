/*
 * Holds the six values that feed the protective mark; they are fixed at construction and exposed
 * through getters. toString joins them with no separators in a set order, so any change to a
 * part's formatting changes the text being signed.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The data that the protective mark (ZOI) signs. toString() is the signed text: tax number, issue
 * time (dd.MM.yyyy HH:mm:ss), invoice number, premise, device and amount with two decimals.
 */
public class SFurs_ZOI {
    private final String tax_number;
    private final Date invoice_date;
    private final String invoice_number;
    private final String business_premise_id;
    private final String electronic_device_id;
    private final double invoice_amount;

    public SFurs_ZOI(String tax_number, Date invoice_date, String invoice_number, String business_premise_id, String electronic_device_id, double invoice_amount) {
        this.tax_number = tax_number;
        this.invoice_date = invoice_date;
        this.invoice_number = invoice_number;
        this.business_premise_id = business_premise_id;
        this.electronic_device_id = electronic_device_id;
        this.invoice_amount = invoice_amount;
    }

    public String getTax_number() {
        return tax_number;
    }

    public Date getInvoice_date() {
        return invoice_date;
    }

    public String getInvoice_number() {
        return invoice_number;
    }

    public String getBusiness_premise_id() {
        return business_premise_id;
    }

    public String getElectronic_device_id() {
        return electronic_device_id;
    }

    public double getInvoice_amount() {
        return invoice_amount;
    }

    @Override
    public String toString() {
        // The date uses the 24-hour clock (HH) in the JVM default time zone. The amount uses
        // Locale.US, so 10.5 becomes 10.50 with a dot. With invoice number 15, premise P1 and
        // device D1, the text after the date reads 15P1D110.50. A null string field is
        // concatenated as the text null.
        return tax_number
                + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(invoice_date)
                + invoice_number
                + business_premise_id
                + electronic_device_id
                + String.format(Locale.US, "%.2f", invoice_amount);
    }
}

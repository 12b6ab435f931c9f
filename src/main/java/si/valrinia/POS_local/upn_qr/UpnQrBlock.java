/*
 * Produces the text lines of a UPN QR payment slip for a receipt, or an empty list when the slip
 * must not or cannot be printed. forRacun checks, in order, the licence, the on switch, the
 * payment-method trigger, storno status and the settings problem. It then builds the payload
 * through UpnQrContent from the invoice total, number, fiscal number, year, due date and
 * recipient. lines splits that payload back into fields and lays them out. Any exception is logged
 * and yields an empty list, so the receipt prints without the block.
 */
package si.valrinia.POS_local.upn_qr;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.printing.printer.UpnQrCode;

public final class UpnQrBlock {

    private static final String TAG = "UpnQrBlock";

    private UpnQrBlock() {}

    public static List<String> forRacun(OrderViewModel mdl, String fiscalNumber, int columns) {
        if (!Licence.allows(LicensedModule.UPN_QR)) return Collections.emptyList();
        if (!UpnQrSettings.isOn()) return Collections.emptyList();
        if (!UpnQrSettings.isTrigger(mdl.getPaymentMethod())) return Collections.emptyList();

        if (mdl.getIsStornoInvoice()) {
            Log.i(TAG, "UPN QR ni natisnjen: storno račun.");
            return Collections.emptyList();
        }

        String priprava = UpnQrSettings.problem();
        if (priprava != null) {
            Log.w(TAG, "UPN QR ni natisnjen: " + priprava + ".");
            return Collections.emptyList();
        }

        try {
            // The year of the invoice date is passed separately and becomes the suffix of the
            // payment reference.
            Date datum = mdl.getDate();

            Calendar leto = Calendar.getInstance();
            leto.setTime(datum);

            String koda = UpnQrContent.of(
                    total(mdl),
                    mdl.getInvoiceNumber(),
                    fiscalNumber,
                    leto.get(Calendar.YEAR),
                    UpnQrContent.dueDate(datum, UpnQrSettings.daysDue()),
                    UpnQrSettings.recipient());

            // The encoded result is not used. The call sits inside the try, so any exception it
            // throws suppresses the block.
            UpnQrCode.encode(koda);
            return lines(koda, columns);

        } catch (Exception ex) {
            Log.w(TAG, "UPN QR ni natisnjen: " + ex.getMessage(), ex);
            return Collections.emptyList();
        }
    }

    /**
     * The total is the sum of the VAT and non-VAT amounts from the per-tax-class breakdown.
     * Exceptions reach the catch in forRacun.
     */
    private static double total(OrderViewModel mdl) throws Exception {
        SFurs_TaxesPerSeller davki =
                new TotalPrice_ByTaxClass_OrderViewModel().Execute(mdl);
        return TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(davki)
             + TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(davki);
    }

    /**
     * The payload is split by newline, and the named UpnQrContent indexes pick out the fields. The
     * block starts with a rule of the given width and ends with the line from UpnQrCode.lineOf.
     */
    static List<String> lines(String koda, int columns) {
        String[] field = UpnQrContent.fields(koda);
        List<String> out = new ArrayList<>();

        out.add( RowFormatter.hr(columns) );
        out.add("PLAČILO PO UPN QR");
        out.add("Prejemnik:");
        wrap(out, field[UpnQrContent.RECIPIENT_NAME], columns);
        wrap(out, field[UpnQrContent.RECIPIENT_ADDRESS], columns);
        wrap(out, field[UpnQrContent.RECIPIENT_CITY], columns);
        out.add("IBAN:");
        out.add( Iban.grouped( field[UpnQrContent.RECIPIENT_IBAN] ) );
        wrap(out, "Sklic: " + spacedReference(field[UpnQrContent.REFERENCE]), columns);
        out.add("Koda namena: " + field[UpnQrContent.PURPOSE_CODE]);
        wrap(out, "Namen: " + field[UpnQrContent.PURPOSE], columns);
        out.add("Rok plačila: " + field[UpnQrContent.DUE_DATE]);
        out.add("ZNESEK EUR: " + euros( field[UpnQrContent.AMOUNT] ));
        out.add( UpnQrCode.lineOf(koda) );

        return out;
    }

    /**
     * Inserts a space after the model prefix: "SI0012345" becomes "SI00 12345". A reference no
     * longer than the prefix is returned as is.
     */
    static String spacedReference(String reference) {
        int skupina = UpnQrContent.REFERENCE_MODEL.length();
        if (reference.length() <= skupina) return reference;
        return reference.substring(0, skupina) + " " + reference.substring(skupina);
    }

    /**
     * Turns the zero-padded cent field into comma-decimal euros: "00000012345" becomes 12345,
     * which gives "123,45", and 5 gives "0,05".
     */
    static String euros(String cents) {
        long v = Long.parseLong(cents);
        long rest = v % 100L;
        return (v / 100L) + "," + (rest < 10L ? "0" : "") + rest;
    }

    /**
     * Breaks at the last space at or before columns, or cuts hard at columns when there is none.
     * For example, "Namen: Plačilo" at 10 columns breaks at index 6 into "Namen:" and "Plačilo".
     * Blank text adds no line.
     */
    public static void wrap(List<String> out, String text, int columns) {
        String rest = text.trim();
        while (rest.length() > columns) {
            int mesto = rest.lastIndexOf(' ', columns);
            if (mesto <= 0) mesto = columns;
            out.add( rest.substring(0, mesto).trim() );
            rest = rest.substring(mesto).trim();
        }
        if (!rest.isEmpty()) out.add(rest);
    }
}

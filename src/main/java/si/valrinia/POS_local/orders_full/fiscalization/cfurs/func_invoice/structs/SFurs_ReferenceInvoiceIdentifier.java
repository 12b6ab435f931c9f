package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

/**
 * fu:ReferenceInvoiceIdentifier, with the same children as the invoice identifier.
 */
public class SFurs_ReferenceInvoiceIdentifier extends SFurs_InvoiceIdentifier {

    public SFurs_ReferenceInvoiceIdentifier(String business_premise_id, String electronic_device_id, String invoice_number) {
        super(business_premise_id, electronic_device_id, invoice_number);
    }
}

/*
 * Fiscalizes an OrderViewModel: it validates the model, signs a ZOI over seller, date, number,
 * premise, device and total, sends the invoice request and writes the returned EOR and raw XML
 * back into the model. regular sends no reference invoices and doWithReference adds one reference
 * to an earlier invoice; both go through fiscalize. A model that already has a ZOI is treated as a
 * subsequent submit and must reproduce the same ZOI. On a first submit, the ZOI and QR text are
 * stored and onZOICalculated is called before anything is sent. The public result field holds the
 * last reply context and is read when copying XML into the model.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_Invoice;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceResponse;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_QRCode;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_ReferenceInvoice;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_ReferenceInvoiceIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_ZOI;

public class InvoiceFoReal {
    boolean isProduction;
    private String companyTaxnum;
    private String businessPremiseId;
    private String electronicDeviceId;
    /**
     * The tax number, premise and device ids given here go into every ZOI and request this object
     * builds, and also serve as fallbacks for reference invoice ids.
     */
    public InvoiceFoReal(boolean isProduction, String companyTaxnum, String business_premise_id, String electronic_device_id, Consumer<String> onZOICalculated){
        this.isProduction = isProduction;
        this.companyTaxnum = companyTaxnum;
        this.businessPremiseId = business_premise_id;
        this.electronicDeviceId = electronic_device_id;
        this.onZOICalculated = onZOICalculated;
    }
    /**
     * Called with the new ZOI on a first submit, before the request is sent; it is not called on a
     * subsequent submit.
     */
    Consumer<String> onZOICalculated;


    public void regular(Context context, OrderViewModel invoice) throws Exception {
        // The callable returns null, so the request carries no reference invoices.
        fiscalize(context, invoice, () -> null);
    }

    public void doWithReference(Context context, OrderViewModel invoice, OrderViewModel reference) throws Exception {
        // Checked before anything else, so a reference without an issue date fails before ZOI
        // calculation or the callback.
        if (reference.getDate() == null) {
            throw new Exception("Prvotni račun nima datuma izdaje, zato storna ni mogoče fiskalizirati.");
        }

        // Runs only inside createRequest, after the ZOI has been handled. It builds a single
        // reference whose premise and device fall back to this object's own ids when the reference
        // lacks them.
        java.util.concurrent.Callable<List<SFurs_ReferenceInvoice>> func = () -> {
            List<SFurs_ReferenceInvoice> list = new ArrayList<SFurs_ReferenceInvoice>();
            SFurs_ReferenceInvoice invreq = new SFurs_ReferenceInvoice(
                    new SFurs_ReferenceInvoiceIdentifier(
                            orElse(reference.getBusinessPremiseId(), businessPremiseId),
                            orElse(reference.getElectronicDeviceId(), electronicDeviceId),
                            reference.getInvoiceNumber()
                    ),
                    reference.getDate()
            );
            list.add(invreq);
            return list;
        };

        fiscalize(context, invoice, func);
    }
    /**
     * Null, empty or blank preferred values give the fallback, e.g. orElse("  ", "P1") is "P1";
     * anything else is returned untrimmed.
     */
    private static String orElse(String preferred, String fallback) {
        if (preferred == null || preferred.trim().isEmpty()) {
            return fallback;
        }
        return preferred;
    }
    /**
     * Rejects a model that already has a non-empty EOR, has no date, or has an empty invoice
     * number or issuer tax number, each with its own message. A stored ZOI is allowed here.
     */
    public void checkValid(OrderViewModel model) throws Exception {
        String error = "Ne morem fiskalizirati računa, ki ";
        if (model.getEor() != null && !model.getEor().equals("")) {
            throw new Exception(error + "je bil že fiskaliziran");
        }

        if (model.getDate() == null) {
            throw new Exception(error + "je brez datuma.");
        }

        if (model.getInvoiceNumber() == null || model.getInvoiceNumber().equals("")) {
            throw new Exception(error + "nima številke.");
        }

        if (model.getIzstavljalecTaxnum() == null || model.getIzstavljalecTaxnum().equals("")) {
            throw new Exception(error + "nima izstavljalca");
        }
    }
    public void fiscalize(Context context, OrderViewModel model, java.util.concurrent.Callable<List<SFurs_ReferenceInvoice>> getInvRef) throws Exception {
        checkValid(model);

        // A new CFurs is built for each call, using the environment chosen by isProduction and the
        // persisted certificate instance.
        CFurs furs = new CFurs(this.isProduction, PersistedFiscallizationCertificate.getInstance()); // <- parameter indicates test/production environment
        CFurs_Invoice fursInvoice = new CFurs_Invoice(furs, context);

        SFurs_TaxesPerSeller taxesPerSeller = new TotalPrice_ByTaxClass_OrderViewModel().Execute(model);
        // The amount signed and sent is the sum of these two totals over the computed tax classes,
        // so the ZOI and the request amount always match.
        double total = TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(taxesPerSeller) + TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(taxesPerSeller);

        ArrayList<SFurs_TaxesPerSeller> txs;
        // When the persisted fiscalization data says isDavcniZavezanec is false, an empty
        // SFurs_TaxesPerSeller is sent instead, though the total still comes from the computed
        // taxes.
        if (GPersistentFursData.Get("fiscalization").isDavcniZavezanec()) {
            txs = new ArrayList<>(Collections.singletonList(taxesPerSeller));
        } else {
            txs = new ArrayList<>(Collections.singletonList(new SFurs_TaxesPerSeller()));
        }

        boolean subsequentSubmit = isSubsequentSubmit(model);

        SFurs_ZOI zoi_structure = new SFurs_ZOI(this.companyTaxnum, model.getDate(), model.getInvoiceNumber(), this.businessPremiseId, this.electronicDeviceId, total);
        String zoi_string = fursInvoice.calculateZOI(zoi_structure);
        // calculateZOI signals failure with "", so this stops fiscalization before the model is
        // changed.
        if (zoi_string == null || zoi_string.isEmpty()) {
            throw new Exception("Kritična napaka! ZOI ni bil izračunan.");
        }
        if (subsequentSubmit) {
            // A resend must sign the same seller, date, number, premise, device and total as
            // before. For example, a changed item total gives a different ZOI and this throws.
            if (!model.getZoi().equals(zoi_string)) {
                throw new Exception("Kritična napaka! Postavke računa so se spremenile po tem ko je bil kreiran! (ZOI ni isti kot prej)");
            }
        }
        else {
            // The QR text, ZOI and tax number are stored before sending. A failed send therefore
            // leaves the model as a subsequent submit next time.
            SFurs_QRCode qr_code_info = new SFurs_QRCode(
                    zoi_string,
                    this.companyTaxnum,
                    zoi_structure.getInvoice_date()
            );
            String qrText = qr_code_info.getQRCodeText();

            model.setQrCode(qrText);
            model.setZoi(zoi_string);
            model.setCompanyTaxNumber(this.companyTaxnum);
            this.onZOICalculated.accept(zoi_string);
        }

        SFurs_InvoiceRequest invoice_request = createRequest(model, zoi_structure, zoi_string, txs, subsequentSubmit, getInvRef);

        // result must be set here because setResultToOrderViewModel reads the raw XML from it.
        this.result = fursInvoice.fursInvoice(invoice_request);

        SFurs_InvoiceResponse invoice_response = result.getResponse();

        // A null response shows a toast and returns without throwing, leaving the model without an
        // EOR but with its stored ZOI.
        if (printOut(context, invoice_response))
            return;
        // A refusal, or a reply without an EOR, leaves the racun unfiscalized.
        if (invoice_response.getError() != null || invoice_response.getUniqueInvoiceId().isEmpty())
            throw new Exception("FURS je zavrnil račun: " + (invoice_response.getError() != null ? invoice_response.getError() : "ni EOR."));

        setResultToOrderViewModel(model, zoi_structure, zoi_string, invoice_response);
    }

    /**
     * Copies the signed request and reply XML from result, then sets the EOR. It runs only after a
     * reply with no error and a non-empty EOR.
     */
    private void setResultToOrderViewModel(OrderViewModel model, SFurs_ZOI zoi_structure, String zoi_string, SFurs_InvoiceResponse invoice_response) {
        model.setXmlFursRequest(result.getOriginalXmlRequest());
        model.setXmlFursResponse(result.getOriginalXmlResponse());

        model.setEor(invoice_response.getUniqueInvoiceId());
    }

    public SFurs_Invoice_Context result;

    /**
     * Builds a summary of the reply but shows it only when there is no reply. It returns true in
     * that case so that fiscalize returns early.
     */
    private boolean printOut(Context context, SFurs_InvoiceResponse invoice_response) {
        StringBuilder response = new StringBuilder();
        if (invoice_response != null) {
            response.append("ID: ").append(invoice_response.getHeader().getMessageId()).append("\n");
            response.append("DATE: ").append((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).format(invoice_response.getHeader().getDateTime())).append("\n");
            response.append("UNIQUEINVOICEID (ROI): ").append(invoice_response.getUniqueInvoiceId()).append("\n");

            if (invoice_response.getError() != null) {
                response.append("ERROR CODE: ").append(invoice_response.getError().getError_code()).append("\n");
                response.append("ERROR MESSAGE: ").append(invoice_response.getError().getError_message());
            } else {
                response.append("ERROR: NONE");
            }
            return false;
        } else {
            response.append("INVOICE: ").append("NO RESPONSE");
            Toast.makeText(context, response.toString(), Toast.LENGTH_LONG).show();
            return true;
        }
    }

    /**
     * A non-empty stored ZOI means an earlier attempt reached the point of storing it, which
     * happens before the send.
     */
    static boolean isSubsequentSubmit(OrderViewModel model) {
        return model.getZoi() != null && !model.getZoi().isEmpty();
    }

    /**
     * Prefers the typed tax number with all whitespace removed, e.g. "SI 1234 5678" becomes
     * "SI12345678". When that is null or empty after stripping, the buyer tax number is used,
     * stripped the same way.
     */
    static String customerVatNumber(OrderViewModel model) {
        String typed;
        if (model.getTxtDavcnaSt() == null) {
            typed = "";
        } else {
            typed = model.getTxtDavcnaSt().replaceAll("\\s+", "");
        }
        if (!typed.isEmpty()) {
            return typed;
        }

        return model.getBuyerTaxNumber().replaceAll("\\s+", "");
    }

    /**
     * getRefInvoice is called here, so any exception it throws propagates out of fiscalize before the
     * request is sent.
     */
    private SFurs_InvoiceRequest createRequest(OrderViewModel model, SFurs_ZOI zoi_structure, String zoi_string, ArrayList<SFurs_TaxesPerSeller> txs, boolean subsequentSubmit, java.util.concurrent.Callable<List<SFurs_ReferenceInvoice>> getRefInvoice) throws Exception {
        // Both amount fields carry the ZOI total and the payment amount is 0. Date, number,
        // premise and device come from the ZOI struct, so the request matches the signed ZOI.
        return new SFurs_InvoiceRequest(
                new SFurs_Header(), // new Header
                new SFurs_Invoice( // new Invoice
                        this.companyTaxnum, // seller's tax number
                        zoi_structure.getInvoice_date(), // issue date
                        "B", // indicator
                        new SFurs_InvoiceIdentifier( // new Invoice Identifier
                                zoi_structure.getBusiness_premise_id(),  // business location number (b premise id)
                                zoi_structure.getElectronic_device_id(), // device number
                                zoi_structure.getInvoice_number()  // invoice number
                        ),
                        customerVatNumber(model), // vat id of buyer (empty for end consumer)
                        zoi_structure.getInvoice_amount(), // invoice amount
                        0d, // payment amount
                        zoi_structure.getInvoice_amount(), // difference in amount
                        txs, // taxes per seller
                        model.getIzstavljalecTaxnum(), // issuer's tax number
                        false, // invoice is not issued on tax office's request
                        zoi_string, // zoi code string
                        subsequentSubmit, // subsequent submit
                        getRefInvoice.call(), // reference invoices (null when none)
                        null, // no substitute invoice id when invoice is substituted
                        ""
                )
        );
    }
}

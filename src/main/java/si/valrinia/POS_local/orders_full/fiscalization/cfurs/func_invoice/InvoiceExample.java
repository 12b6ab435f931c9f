package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_Invoice;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceIdentifier;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceResponse;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_QRCode;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_VAT;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_ZOI;

/**
 * Sample run against the test environment with fixed data. bmp and qrcode are filled only when a
 * response arrives.
 */
public class InvoiceExample {

	Bitmap bmp;
	String qrcode;

	public void run(Context context) throws Exception {
		CFurs furs = new CFurs(false, PersistedFiscallizationCertificate.getInstance()); // <- parameter indicates test/production environment

		CFurs_Invoice fursInvoice = new CFurs_Invoice(furs, context);

		// example invoice data
		SFurs_ZOI zoi_structure = new SFurs_ZOI("10497749", new Date(), "100", "TRG1", "BLAGAJNA1", 62.42);
		// calculateZOI returns "" on failure, and that empty string goes into the request
		// unchanged.
		String zoi_string = fursInvoice.calculateZOI(zoi_structure);

		// Date, identifier and amount come from zoi_structure, so the ZOI and the request describe
		// the same invoice. With payment 0 the difference equals the full amount. Tax 7.65 is
		// 34.77 x 22% = 7.6494, rounded to cents.
		SFurs_InvoiceRequest invoice_request = new SFurs_InvoiceRequest(
				new SFurs_Header(), // new Header
				new SFurs_Invoice( // new Invoice
						"10497749", // seller's tax number
						zoi_structure.getInvoice_date(), // issue date
						"B", // indicator
						new SFurs_InvoiceIdentifier( // new Invoice Identifier
								zoi_structure.getBusiness_premise_id(),  // business location number (b premise id)
								zoi_structure.getElectronic_device_id(), // device number
								zoi_structure.getInvoice_number()  // invoice number
						),
						"", // vat id of buyer (empty for end consumer)
						zoi_structure.getInvoice_amount(), // invoice amount
						0d, // payment amount
						zoi_structure.getInvoice_amount(), // difference in amount
						new ArrayList<>(Collections.singletonList( // new Taxes List
								new SFurs_TaxesPerSeller( // new Tax per Seller
										new ArrayList<>(Collections.singletonList( // new VAT List
												new SFurs_VAT( // new VAT
														22d, // seller's tax rate
														34.77d,  // invoice amount
														7.65d  // calculated tax
												)
										)))
						)), // one tax per seller
						"12345678", // issuer's tax number
						false, // invoice is not issued on tax office's request
						zoi_string, // zoi code string
						false, // not a subsequent submit
						null, // no reference to old invoice
						null, // no substitute invoice id when invoice is substituted
						"" // operator's vat id (empty)
				)
		);


		SFurs_Invoice_Context result;
		result = fursInvoice.fursInvoice(invoice_request);
		SFurs_InvoiceResponse invoice_response = result.getResponse();


		StringBuilder response = new StringBuilder();
		// With a null response only the toast is shown, and bmp and qrcode keep their previous
		// values.
		if(invoice_response != null) {
			response.append("ID: ").append(invoice_response.getHeader().getMessageId()).append("\n");
			response.append("DATE: ").append((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).format(invoice_response.getHeader().getDateTime())).append("\n");
			response.append("UNIQUEINVOICEID (ROI): ").append(invoice_response.getUniqueInvoiceId()).append("\n");

			if (invoice_response.getError() != null) {
				response.append("ERROR CODE: ").append(invoice_response.getError().getError_code()).append("\n");
				response.append("ERROR MESSAGE: ").append(invoice_response.getError().getError_message());
			} else {
				response.append("ERROR: NONE");
			}
			SFurs_QRCode qr_code_info = new SFurs_QRCode(
					zoi_string,
					"10051244",
					zoi_structure.getInvoice_date()
			);
			String qrText = qr_code_info.getQRCodeText();
			Bitmap bmpQR = fursInvoice.generateQR(qrText);
			bmp = bmpQR;
			qrcode = qrText;
		}
		else {
			response.append("INVOICE: ").append("NO RESPONSE");
			// run() is called on a worker thread, so the toast is shown from the main looper.
			new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,response.toString() , Toast.LENGTH_LONG).show());
		}
		return;
	}

}

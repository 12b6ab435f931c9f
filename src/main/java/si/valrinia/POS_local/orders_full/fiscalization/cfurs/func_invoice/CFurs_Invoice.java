/*
 * Builds, signs and sends an invoice request to the fiscal service and turns its reply into a
 * response object; it also signs ZOI data and renders QR bitmaps. fursInvoice wraps the request in
 * a SOAP envelope, serializes it to text and parses it again. It then signs the InvoiceRequest
 * element by the request's id and posts the result to the "/invoices" path through the shared
 * CFurs module. calculateZOI and generateQR stand apart from that path, and calculateZOI reports
 * failure only through an empty return and the lastError field.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.CFurs_Helper;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_InvoiceResponse;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_ZOI;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.SFurs_Soap;

public class CFurs_Invoice {
	CFurs furs;
	Context context;
	/**
	 * Holds premise-device-number of the last request, e.g. "TRG1-BLAGAJNA1-100". It becomes
	 * "error" when any step of the identifier chain throws, and keeps its previous value when the
	 * request carries no invoice.
	 */
	String _log_mark = "";
	/**
	 * Reset at the start of each calculateZOI call and set to the exception text when signing
	 * fails.
	 */
	String lastError = "";


	public  CFurs_Invoice(CFurs fursModule, Context context){
		this.furs = fursModule;
		this.context = context;
	}

	/**
	 * All invoice traffic goes to the "/invoices" path; the signed document is passed on unchanged
	 * and the reply document, which may be null, is returned.
	 */
	private Document fursInvoiceExecute(Document xml_document) throws  Exception {
		Document xml_response = furs.fursExecute("/invoices", xml_document);
		return  xml_response;
	}

	public SFurs_Invoice_Context fursInvoice(SFurs_InvoiceRequest request) throws Exception {
		try {
			if(request.getInvoice() != null) {
				_log_mark  = request.getInvoice().getInvoice_identifier().getBusiness_premise_id()+"-" + request.getInvoice().getInvoice_identifier().getElectronic_device_id()+"-" + request.getInvoice().getInvoice_identifier().getInvoice_number();
			}
		} catch (Exception ex){
			_log_mark = "error";
		}


		try {
			SFurs_Soap soap = new SFurs_Soap(request);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// Namespace awareness lets prefixed names such as fu:InvoiceRequest and
			// fu:InvoiceResponse be matched later by signing and by the reply lookup.
			factory.setNamespaceAware(true); // never forget this!


			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xml_request = builder.newDocument();

			CustomXmlNamespaceManager xml_namespace = CFurs_Helper.xmlNamespaceManager(xml_request);
			Element xml_request_node = soap.toXml(xml_request, xml_namespace);
			xml_request.appendChild(xml_request_node);


			String debugText = CFurs_Helper.serializeXmlToString(xml_request);


			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setNamespaceAware(true);
			// Signing works on a document parsed from the serialized text rather than on the tree
			// built above, so this parser must be namespace aware as well.
			Document signed_request = dbFactory.newDocumentBuilder().parse(new ByteArrayInputStream(debugText.getBytes()));

			// The signature reference is "#" followed by the request id, e.g. id "abc" gives
			// "#abc".
			this.furs.signXml(context, signed_request, "fu:InvoiceRequest", "#" + request.getId());

			Document xml_response = fursInvoiceExecute(signed_request);
			// A missing reply yields a context with empty request and response texts and a default
			// response instead of an exception, so callers must handle that default response.
			if(xml_response == null) {
				 SFurs_InvoiceResponse exRes = new SFurs_InvoiceResponse();
				 return new SFurs_Invoice_Context("", "", exRes);
			}
			String reqDebugText = CFurs_Helper.serializeXmlToString(signed_request);
			String responseDebugText = CFurs_Helper.serializeXmlToString(xml_response);


			// Only the first fu:InvoiceResponse element is read, and the namespace manager built
			// for the request is reused to read it.
			Element xmlInvoiceResponse = (Element) xml_response.getElementsByTagName("fu:InvoiceResponse").item(0);
			SFurs_InvoiceResponse response = new SFurs_InvoiceResponse(xmlInvoiceResponse, xml_namespace);
			return new SFurs_Invoice_Context(reqDebugText, responseDebugText, response);
		}
		catch (Exception ex) {
			throw ex;
		}

	}

	public String calculateZOI(SFurs_ZOI invoiceZOI){
		String ret;
		lastError = "";
		try {
			// The ZOI input is the struct's string form encoded as US-ASCII bytes. Any signing
			// failure returns "" and records the exception text in lastError.
			byte[] zoiData = invoiceZOI.toString().getBytes(StandardCharsets.US_ASCII);
			ret = this.furs.sign(zoiData);
		}
		catch(Exception ex){
			System.out.println(ex.toString());
			lastError = ex.toString();
			ret = "";
		}
		return ret;
	}

	/**
	 * Renders the text as a 256x256 QR code with medium error correction and UTF-8 encoding,
	 * copying each matrix cell to a black or white pixel. Returns null when encoding fails.
	 */
	public Bitmap generateQR(String qrCodeText){
		QRCodeWriter writer = new QRCodeWriter();
		Bitmap bmp = null;
		int encodeSize = 256;
		try {
			Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);

			BitMatrix bitMatrix = writer.encode(qrCodeText, BarcodeFormat.QR_CODE, encodeSize, encodeSize, hintMap);

			bmp = Bitmap.createBitmap(encodeSize, encodeSize, Bitmap.Config.RGB_565);

			for(int x = 0; x < encodeSize; x++){
				for(int y = 0; y < encodeSize; y++){
					bmp.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK : Color.WHITE);
				}
			}
		}
		catch(WriterException ex){
			ex.printStackTrace();
			return bmp;
		}
		return bmp;
	}
}

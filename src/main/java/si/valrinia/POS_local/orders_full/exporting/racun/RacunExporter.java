/*
 * Turns an OrderViewModel into HrvoslogParameters, serializes it with Gson, and uploads it without
 * overwriting. The upload path is made from the business premise id, device id and exported
 * invoice number, plus "-eslog.xml". The isDobavnica flag changes two things: it negates the
 * exported number and forces the "Dobavnica" payment method. create sets the operator from the
 * logged-in operator, or from the persisted last login when none is set. It gives the export a
 * random external id and builds one line item per original order row. Amounts and quantities are
 * sent as integers scaled by 100.
 */
package si.valrinia.POS_local.orders_full.exporting.racun;

import android.app.Activity;

import java.util.ArrayList;
import java.util.UUID;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.payment_methods.PaymentMethods;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

//exports to ESLOG
public class RacunExporter {
	IDataAccessor accessor;
	boolean isDobavnica;
	Activity activity;
	public RacunExporter(Activity activity, IDataAccessor accessor, boolean isDobavnica) {
		this.accessor = accessor;
		this.isDobavnica = isDobavnica;
		this.activity = activity;
	}
	
	
	public void Export(OrderViewModel mdl) throws Exception {
		String content = GsonProvider.get().toJson(create(mdl));
		accessor.UploadWithoutOverwriteHrvoslog(getPath(mdl) + "-eslog.xml", content);
	}
	
	public String getPath(OrderViewModel mdl){
		return mdl.getBusinessPremiseId() + "-" + mdl.getElectronicDeviceId() + "-" + exportNumber(mdl);
	}
	
	// Dobavnice are exported under the negated (negative) invoice number;
	// a number that doesn't parse is used as is.
	private String exportNumber(OrderViewModel mdl) {
		String invoiceNumber = mdl.getInvoiceNumber();
		if (isDobavnica && invoiceNumber != null) {
			try {
				int number = Integer.parseInt(invoiceNumber.trim());
				// The number is trimmed and then parsed. "15" becomes "-15", while "-15" and "0"
				// are kept as they are, so the result is never positive.
				return String.valueOf(number > 0 ? -number : number);
			} catch (NumberFormatException e) {
				return invoiceNumber;
			}
		}
		return invoiceNumber;
	}
	
	private NacinPlacila paymentMethod(String displayName) throws Exception {
		// For dobavnice the order's own payment method is ignored.
		if (isDobavnica) displayName = "Dobavnica";
		String code = PaymentMethods.valriniaCode(displayName);
		// An unrecognized payment name aborts the whole export with a checked Exception.
		if (code == null) {
			throw new Exception("Nacin placila ni bil razpoznan: " + displayName);
		}
		NacinPlacila npl = new NacinPlacila();
		npl.setExternalId(code);
		npl.setName(builtInName(code));
		return npl;
	}

	/**
	 * Only "K" and "T" have their own names; any other code becomes "Gotovina".
	 */
	private static String builtInName(String code) {
		if ("K".equals(code)) return "Kartica";
		if ("T".equals(code)) return "Dobavnica";
		return "Gotovina";
	}
	
	
	public HrvoslogParameters create(OrderViewModel ovm) throws Exception {

		ValriniaOperater eo = new ValriniaOperater();
		// With no logged-in operator, the username and tax number come from persisted strings.
		if (GGlobals.vpisaniOperater == null) {
			eo.setUsername(GPersistentString.Get("last_login_user", "last_login_user"));
			eo.setTaxnum(GPersistentString.Get("last_login_user","last_login_user_taxnum"));
		}
		else {
			eo.setUsername(GGlobals.vpisaniOperater.username);
			eo.setTaxnum(GGlobals.vpisaniOperater.taxnum);
		}
		
		HrvoslogParameters params = new HrvoslogParameters();
		params.setExternalId(UUID.randomUUID().toString());
		params.setInvoiceId(exportNumber(ovm));
		// getTxtDavcnaSt must not be null; an empty tax number falls back to the buyer value.
		params.setBuyerTaxnum(!ovm.getTxtDavcnaSt().equals("") ? ovm.getTxtDavcnaSt() : ovm.getBuyer());
		// Every space becomes "T" and ".000" is appended, so a date and time joined by one space
		// becomes an ISO-style timestamp with milliseconds.
		params.setDateOfIssue(ovm.getDateString().replace(" ", "T") + ".000");
		params.setValriniaUser(eo);
		
		params.setPaymentMethod(paymentMethod(ovm.getPaymentMethod()));

		ArrayList<MaloprodajnaValriniaPostavka> postavke = new ArrayList<>();

		Row header = ovm.getOriginalHeaderRow();
		
		for (Row row : ovm.getOriginalOrderList()) {
			String oznaka = OrderListHelper.GetValue_ByColumnNamePostfix(row, header, "ifra artikla");
			// The decimal comma is replaced before parsing because Double.parseDouble accepts only
			// a dot.
			String cena = OrderListHelper.GetValue_ByColumnName(row, header, "Cena z davkom").replace(",", ".");
			String kol = OrderListHelper.GetValue_ByColumnNamePrefix(row, header, "Koli").replace(",", ".");
			// line total in cents
			String sum = String.format("%d", Math.round(Double.parseDouble(cena) * Double.parseDouble(kol) * 100));
			String popust = OrderListHelper.GetValue_ByColumnName(row, header, "Popust");
			MaloprodajnaValriniaPostavka mpb = new MaloprodajnaValriniaPostavka(oznaka, sum, popust);
			// kol "0,5" gives 50. A storno invoice negates the quantity, but the line total keeps
			// its sign.
			long quantityX100 = Math.round(Double.parseDouble(kol) * 100);
			if (ovm.getIsStornoInvoice()) quantityX100 = -quantityX100;
			mpb.setQuantity("" + quantityX100);
			String comment = "";
			// Any failure looking up Komentar leaves the comment as "", but failures in the other
			// lookups above still abort the export.
			try {
				comment = OrderListHelper.GetValue_ByColumnName(row, header, "Komentar");
			} catch (Exception e) {}
			mpb.setComment(comment);
			postavke.add(mpb);
		}
		params.setSpecifications(postavke);
		return params;
	}

}

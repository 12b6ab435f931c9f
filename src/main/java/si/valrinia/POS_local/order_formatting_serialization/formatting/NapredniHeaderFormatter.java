/*
 * Builds the header for the Napredni layout as one list filled in a fixed order. The order is the
 * seller tax-number line from FursFiscalData, the issue date and buyer block, an optional intro
 * text with the buyer's tax number, and the document title with its number, followed by optional
 * KOPIJA and storno lines. Moving a call in Format changes the printed order. An invoice uses the
 * fiscal number from fiscalInvoiceNumber, while a Dobavnica shows the model's invoice number with
 * its dashes removed.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.StornoReference;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

class NapredniHeaderFormatter implements IHeaderFormatter {
	Map<String, String> companyHeaderLines;
	FursFiscalData fursFiscalData;
	
	public NapredniHeaderFormatter(Map<String, String> companyHeaderLines, FursFiscalData fursFiscalData) {
		this.companyHeaderLines = companyHeaderLines;
		this.fursFiscalData = fursFiscalData;
	}
	@Override
	public List<String> Format(OrderViewModel mdl,
									Row kupecRow, 
									int row_width) {
		ArrayList<String> lines = new ArrayList<>();
		// The SI prefix is added only when isDavcniZavezanec is true; both forms are wrapped in
		// the same brace markers.
		if(fursFiscalData.isDavcniZavezanec())
			lines.add("{C{C{DŠ/ID DDV:  "+"SI" + fursFiscalData.getTaxnum()+"}C}C}");
		else
			lines.add("{C{C{DŠ/ID DDV:  "+ fursFiscalData.getTaxnum()+"}C}C}");

		kupecLines(mdl, kupecRow, row_width, lines);
		
		// This block runs for any non-null intro text, even an empty one. The buyer tax number is
		// appended after a newline inside the same entry, so one list element can hold a line
		// break.
		if(mdl.getUvodniTekst() != null) {
			lines.add("");
			String dSIdDV = "";
			if(mdl.getUvodniTekst() != null && !mdl.getUvodniTekst().isEmpty())
				dSIdDV += mdl.getUvodniTekst();
			if(mdl.getTxtDavcnaSt() != null && !mdl.getTxtDavcnaSt().isEmpty()) {
				dSIdDV += "\nDŠ/ID DDV:  ";
				if(mdl.getIsSI())
					dSIdDV += "SI";
				dSIdDV += " " + mdl.getTxtDavcnaSt();
			}
			lines.add(dSIdDV);
		}
		
		String racno;
		if(mdl.getPaymentMethod().equals("Dobavnica")) {
			racno = "DOBAVNICA " + mdl.getInvoiceNumber().replace("-", "");
		} else {
			racno = "RAČUN " + fiscalInvoiceNumber(fursFiscalData, mdl);
		}
		lines.add(racno);
		appendKopija(lines, mdl);
		appendStorno(lines, mdl);
		return lines;
	}

	/**
	 * For premise P1, device D2 and invoice number 12-345, the result is P1-D2-12345.
	 */
	static String fiscalInvoiceNumber(FursFiscalData fursFiscalData, OrderViewModel mdl) {
		return 	fursFiscalData.getBusinessPremiseId() 
				+ "-" 
				+ fursFiscalData.getElectronicDeviceId()
				+ "-"
				+ mdl.getInvoiceNumber().replace("-", "");
	}
	
	// datum izdaje in podatki kupca
	private void kupecLines(OrderViewModel mdl, Row row, int row_width,
			ArrayList<String> lines) {
		RowFormatter rf = new RowFormatter(row_width);

		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		final Date date = mdl.getDate();
		final String datum = formatter.format(date);
		lines.add(rf.FitStringToNChars(datum));
		IHeaderFormatter.appendKupec(lines, row, false);
	}
	
	
	private static void appendKopija(ArrayList<String> lines, OrderViewModel mdl) {
		Integer kopija = mdl.getStevilkaKopije();
		// A null copy number or one below 1 adds nothing; a value of 2 adds "KOPIJA 2".
		if (kopija == null || kopija < 1) {
			return;
		}
		lines.add("KOPIJA " + kopija);
	}

	private static void appendStorno(ArrayList<String> lines, OrderViewModel mdl) {
		if (!mdl.getIsStornoInvoice()) {
			return;
		}
		StornoReference reference = mdl.getStornoReference();
		// The reference's identifier is used first. A blank one falls back to the model's original
		// invoice number, and when both are blank only the label is added. The "z dne" line also
		// needs a reference that supplies issue text.
		String identifier = reference == null ? null : reference.identifier();
		if (isBlank(identifier)) {
			identifier = mdl.getOriginalOfStorno_InvoiceNumber();
		}
		String label = "Dobavnica".equals(mdl.getPaymentMethod()) ? "STORNO DOBAVNICE" : "STORNO RAČUNA";
		if (isBlank(identifier)) {
			lines.add(label);
			return;
		}
		lines.add(label + " " + identifier);
		String issued = reference == null ? null : reference.issuedAtText();
		if (issued != null) {
			lines.add("z dne " + issued);
		}
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}

/*
 * Builds the footer lines for the Dobavnica document on the Napredni path. It adds an operator
 * line from getIzstavljalecUsername, then, for a non-storno order that has a SignatureLine text, a
 * blank line, a heading and that text. A null or empty username throws a RuntimeException, so no
 * footer is produced without it.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.SignatureLine;

class DobavnicaFooterFormatter implements IFooterFormatter {
	public List<String> Format(OrderViewModel mdl, int row_width) {
		// row_width is not passed on, so footer lines are not fitted to the row width.
		return FormatFooter(mdl);
	}
	
	private List<String> FormatFooter(OrderViewModel mdl) {
		List<String> result = new ArrayList<>();
		if(mdl.getIzstavljalecUsername() == null)
			throw new RuntimeException("Ne morem tiskati računa če ni izstavljalca!");
		throwIfNullElseAddLine(result, "Operater", mdl.getIzstavljalecUsername());
		
		if(mdl.getIsStornoInvoice()) {
			// storno nima podpisa prejemnika
		} else {
			String pair = SignatureLine.of(mdl.getSignature());
			if(pair != null) {
				result.add("");
				result.add("Podpis prejemnika:");
				result.add(pair);
			}
		}
		
		return result;
	}

	void throwIfNullElseAddLine(List<String> result, String key, String value) {
		if(value == null || value.equals("") )
			throw new RuntimeException("Ne morem tiskati računa s praznim " + key + "!");
		result.add(key + ": " + value);
	}
	
	
}

/*
 * Declares the header contract and two shared helpers that append a buyer block, built from a
 * PartnerRecord, to a header's list of lines; only non-blank fields are added.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public interface IHeaderFormatter {
	List<String> Format(OrderViewModel mdl,  Row id, int row_width);

	static void appendKupec(ArrayList<String> lines, Row kupecRow, boolean withHeading) {
		if (kupecRow == null) {
			return;
		}
		PartnerRecord kupec = new PartnerRecord(kupecRow);
		// A null row or an empty record adds nothing at all, not even the blank separator line.
		if (kupec.isEmpty()) {
			return;
		}
		lines.add("");
		if (withHeading) {
			lines.add("Kupec");
		}
		appendIfPresent(lines, kupec.partner);
		appendIfPresent(lines, kupec.id);
		appendIfPresent(lines, kupec.ulica);
		appendIfPresent(lines, kupec.postaInKraj());
	}

	static void appendIfPresent(ArrayList<String> lines, String line) {
		if (line != null && !line.trim().isEmpty()) {
			lines.add(line);
		}
	}
}

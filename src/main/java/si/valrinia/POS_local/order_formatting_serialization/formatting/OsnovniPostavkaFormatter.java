/*
 * Formats one item for the Osnovni layout. It writes name with quantity, then barcode with the
 * price in EUR, then optional comment, akcija and discount lines. SEPARATION items print a rule
 * half the row width long. spacedFromPrevious returns true for this layout.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

class OsnovniPostavkaFormatter implements IPostavkaFormatter {
	RowFormatter rf;
	Postavka postavka;
	private final boolean withBarkoda;
	public OsnovniPostavkaFormatter(Row postavka, Row header) {
		this(postavka, header, true);
	}
	
	public OsnovniPostavkaFormatter(Row postavka, Row header, boolean withBarkoda) {
		this.withBarkoda = withBarkoda;
		this.postavka = new Postavka(postavka, header);
	}

	@Override
	public IPostavkaFormatter SetRowFormatter(RowFormatter rf) {
		this.rf = rf;
		return this;
	}
	@Override
	public Postavka GetPostavka() { return this.postavka; }
	@Override
	public boolean spacedFromPrevious() { return true; }

	@Override
	public List<String> Format() {
		List<String> result = new ArrayList<>();
		if(!postavka.postavka.columns.get(0).getValue().equals("SEPARATION")) {
			String barkoda = "";
			
			// With barcodes turned off, or no barcode on the item, the left column is empty and
			// the price stands alone on the right.
			if (withBarkoda && postavka.barkoda != null) {
				barkoda = postavka.barkoda.trim();
			}
			
			result.add(rf.Fit2StringsToNCharsSpaceAround(postavka.naziv, postavka.kolicinaZEnoto())); 
			result.add(rf.Fit2StringsToNCharsSpaceAround(barkoda, FormatCurrency(postavka.cenaZDavkom))); 
			// komentar is read without a null check, so it has to be non-null here.
			if(postavka.komentar.length() > 0)
				result.add(rf.FitStringToNChars("(" + postavka.komentar + ")"));
			if( ! postavka.akcija.isEmpty()) {
				result.add(rf.FitStringToNChars(postavka.akcijaLine()));
			}
			if(postavka.pop != 0) {
				RowFormatter rf2 = new RowFormatter(rf.row_length - 4);	 				
				result.add("    " + rf2.Fit2StringsToNCharsSpaceAround("Popust -" + postavka.popust +"%",
									String.format(RowFormatter.PRINT_LOCALE, "%.2f", (postavka.cenaZDDV * postavka.kol) * ((100.00-postavka.pop)/100))));
			}
		} else {
			// SEPARATION
			result.add(rf.FitStringToNChars(RowFormatter.hr(rf.row_length/2)));
		}
						
		return result;
	}

	private static String FormatCurrency(String price) {
		// cenaZDavkom is a text price. A decimal comma is turned into a point before parsing, so
		// "3,5" prints as "3.50 EUR", and a non-numeric string throws NumberFormatException.
		double d = Double.parseDouble(price.replace(',', '.'));
		return String.format(RowFormatter.PRINT_LOCALE, "%.2f EUR", d);
	}

}

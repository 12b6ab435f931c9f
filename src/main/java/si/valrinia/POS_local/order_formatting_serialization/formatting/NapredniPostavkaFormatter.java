/*
 * Formats one item for the Napredni layout. It writes a name and quantity line, then a price and
 * amount line, with the tax rate in front when zavezanec is set, followed by optional akcija,
 * discount and comment lines. An item whose first column value is SEPARATION prints only a rule
 * half the row width long.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

class NapredniPostavkaFormatter implements IPostavkaFormatter {
	RowFormatter rf;
	Postavka postavka;
	boolean zavezanec;
	
	public NapredniPostavkaFormatter(Row postavka, Row header, boolean zavezanec) {
		this.postavka = new Postavka(postavka, header);
		this.zavezanec = zavezanec;
	}
	@Override
	public IPostavkaFormatter SetRowFormatter(RowFormatter rf) {
		this.rf = rf;
		return this;
	}
	@Override
	public Postavka GetPostavka() { return this.postavka; }

	@Override
	public List<String> Format() {
				List<String> result = new ArrayList<>();

				if(!postavka.postavka.columns.get(0).getValue().equals("SEPARATION")) {
					// A negative cenaZDDV puts a minus sign in front of the quantity text.
					result.add(rf.Fit2StringsToNCharsSpaceAround(postavka.naziv, (postavka.cenaZDDV < 0 ? "-" : "") + postavka.kolicinaZEnoto())); 
					if(zavezanec){ 
						String davek = postavka.davek + "%";
						// The tax line is indented by two spaces, so it is fitted in a formatter
						// two characters narrower to keep its total length at row_length. The
						// amount is cenaZDDV times kol, e.g. 2.50 × 3 gives 7.50.
						RowFormatter rf2 = new RowFormatter(rf.row_length - 2);
						String tmp = rf2.Fit3StringsToNCharsSpaceAround(davek ,
							String.format(RowFormatter.PRINT_LOCALE, "%.2f", postavka.cenaZDDV), // cena
							String.format(RowFormatter.PRINT_LOCALE, "%.2f", postavka.cenaZDDV * postavka.kol)); // znesek
						result.add("  " + tmp); 
					} else {
						RowFormatter rf2 = new RowFormatter(rf.row_length);
						String tmp = rf2.Fit2StringsToNCharsSpaceAround(
								String.format(RowFormatter.PRINT_LOCALE, "%.2f", postavka.cenaZDDV), // cena
								String.format(RowFormatter.PRINT_LOCALE, "%.2f", postavka.cenaZDDV * postavka.kol)); // znesek
						result.add(tmp); 
					}
					if( ! postavka.akcija.isEmpty()) {
						result.add(rf.FitStringToNChars(postavka.akcijaLine()));
					}
				
					if(!postavka.popust.equals("0")) {
						// The discount line is indented by four spaces, with a formatter four
						// characters narrower. Its amount scales the line total by (100 -
						// pop)/100, so 10.00 at pop 20 gives 8.00.
						RowFormatter rf2 = new RowFormatter(rf.row_length - 4);	 				
						result.add("    " + rf2.Fit2StringsToNCharsSpaceAround("Popust -" + postavka.popust +"%",
											String.format(RowFormatter.PRINT_LOCALE, "%.2f", (postavka.cenaZDDV * postavka.kol) * ((100.00-postavka.pop*1.0)/100))));
					}
					if(postavka.komentar != null && !postavka.komentar.equals("")) {
						result.add("(" + postavka.komentar + ")");
					}	
					
				} else {
					// SEPARATION
					result.add(rf.FitStringToNChars(RowFormatter.hr(rf.row_length/2)));
				}
								
				return result;
	}

}

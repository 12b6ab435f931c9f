package si.valrinia.POS_local.order_formatting_serialization.formatting;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.Quantity;

public class Postavka {
Row postavka, header;

public String sifra;

String barkoda;

String naziv;
public String cenaZDavkom;
public double cenaZDDV;
public String kolicina;
public double kol;
//Quantity with its unit, or with an "X" suffix when there is no unit.
public String kolicinaZEnoto() {
	// With no unit, the quantity gets an "X" suffix; with a unit such as "Kg", a space separates
	// the two.
	if (enotaMere == null || enotaMere.isEmpty()) return Quantity.shown(kolicina) + "X";
	return Quantity.shown(kolicina) + " " + enotaMere;
}

String komentar;
public String popust;
int pop;
public String davek;
/** EM (enota mere) of the line (e.g. "Kg"), blank if none. */
public String enotaMere;
/** Name of the applied promotion from the line pricing, blank if none. */
public String akcija;

String akcijaLine() {
	// Empty akcija adds nothing, so lines without a promotion print no label.
	return akcija.isEmpty() ? "" : "  Akcija: " + akcija;
}

public Postavka(Row postavka, Row header) {
	super();
	this.postavka = postavka;
	this.header = header;
	// Matched on the caption's ending, so the caption's first character is never compared.
	sifra = OrderListHelper.GetValue_ByColumnNamePostfix(postavka, header, "ifra artikla");
	barkoda = OrderListHelper.GetValue_ByColumnName(postavka, header, "Barkoda");
	naziv = OrderListHelper.GetValue_ByColumnName(postavka, header, "Naziv");
	cenaZDavkom = OrderListHelper.GetValue_ByColumnName(postavka, header, "Cena z davkom");
	// A decimal comma is accepted, so "1,50" parses as 1.5. A blank or non-numeric price throws,
	// and the whole line fails to build.
	cenaZDDV = Double.parseDouble(cenaZDavkom.replace(',', '.'));
	// Any caption starting with "Koli" matches.
	kolicina = OrderListHelper.GetValue_ByColumnNamePrefix(postavka, header, "Koli");
	kol = Double.parseDouble(kolicina.replace(',', '.'));
	komentar = OrderListHelper.GetValue_ByColumnName(postavka, header, "Komentar");
	popust = OrderListHelper.GetValue_ByColumnName(postavka, header, "Popust");
	// Popust must be a whole number: "10" works, while "10,5" or a blank value throws
	// NumberFormatException.
	pop = Integer.parseInt(popust);
	davek = OrderListHelper.GetValue_ByColumnName(postavka, header, "Davek");
	enotaMere = unitOf(postavka, header);
	akcija = LinePricing.promotionName(postavka.pricing);
}

// EM (enota mere) column - blank when absent or empty.
private static String unitOf(Row postavka, Row header) {
	int index = OrderListHelper.parseColumnIndex(header, "EM");
	// A missing EM column, no columns or a row shorter than the header all give "".
	if (index < 0 || postavka.columns == null || index >= postavka.columns.size()) return "";
	String value = postavka.columns.get(index).getValue();
	return value == null ? "" : value.trim();
}
}

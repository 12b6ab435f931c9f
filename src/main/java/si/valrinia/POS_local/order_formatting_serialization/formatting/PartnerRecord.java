/*
 * Reads a customer's partner name, identification number, street, postal code and place from one
 * row into public string fields. The constructor does all the work. It takes the header from
 * GGlobals when one is set and from PartnerRowMapper.headerRow() otherwise. Each column is found
 * by its caption, with a fixed position as the fallback, and then each value is read. A missing
 * row, missing column or null value becomes "", so after construction none of the five fields is
 * null. isEmpty and postaInKraj call trim on them directly and depend on this.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.sqlite.PartnerRowMapper;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/** Kupcev record (partner, id, ulica, posta, kraj) read from a sifrant row.
 *  Column indices come from the header row; falls back to fixed positions
 *  when the captions can't be found. */
public class PartnerRecord {
	/**
	 * Fixed positions are used only when the header is null or none of a field's captions matches,
	 * e.g. the identification number falls back to position 9.
	 */
	private static final int POS_OZNAKA = 0, POS_PARTNER = 1, POS_ULICA = 2,
	 POS_POSTA = 3, POS_KRAJ = 4, POS_IDENTIFIKACIJSKA = 9;
public String partner, id, ulica, posta, kraj;
public Row kupecRow;
public int partnerIndex, idIndex, ulicaIndex, postaIndex, krajIndex;

public PartnerRecord(Row kupecRow) {
	this.kupecRow = kupecRow;
	Row header = GGlobals.sifrantKupcevHeaderRow != null ? GGlobals.sifrantKupcevHeaderRow : PartnerRowMapper.headerRow();
	partnerIndex = index(header, POS_PARTNER, "Partner");
	idIndex = index(header, POS_IDENTIFIKACIJSKA, "Identifikacijska \u0161tevilka", "Identifikacijska ?tevilka");
	ulicaIndex = index(header, POS_ULICA, "Ulica");
	postaIndex = index(header, POS_POSTA, "Po\u0161ta", "Po?ta");
	krajIndex = index(header, POS_KRAJ, "Kraj");
	partner = value(partnerIndex);
	id = value(idIndex);
	ulica = value(ulicaIndex);
	posta = value(postaIndex);
	kraj = value(krajIndex);
}

private static int index(Row header, int fallback, String... captions) {
	if (header != null)
		for (String c : captions) {
			int at = OrderListHelper.parseColumnIndex(header, c);
			if (at >= 0) return at;
		}
	return fallback;
}

/**
 * Any index outside the row's column list gives "" instead of an exception, including a fallback
 * position past the row's end.
 */
private String value(int index) {
	if (kupecRow == null || kupecRow.columns == null) return "";
	if (index < 0 || index >= kupecRow.columns.size()) return "";
	String v = kupecRow.columns.get(index).getValue();
	return v == null ? "" : v;
}

/**
 * True only when all five fields are blank after trimming, so a row with only a postal code is not
 * empty.
 */
public boolean isEmpty() {
	return partner.trim().isEmpty() && id.trim().isEmpty() && ulica.trim()
	 .isEmpty() && posta.trim().isEmpty() && kraj.trim().isEmpty();
}

/** Posta + kraj joined for display, e.g. "1270 Litija". */
public String postaInKraj() {
	// Blank parts are left out with no stray space: posta "1270" and a blank kraj give "1270".
	if (posta.trim().isEmpty()) return kraj.trim();
	if (kraj.trim().isEmpty()) return posta.trim();
	return posta.trim() + " " + kraj.trim();
}
}

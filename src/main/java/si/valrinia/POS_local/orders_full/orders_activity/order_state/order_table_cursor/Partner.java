/*
 * Holds the partner chosen for a table: a name, a sifra, an index and an optional article Row.
 * deepCopy gives a copy that does not share the Row, and StoreOrder_TableCursor stores one per
 * table as JSON.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor;

import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class Partner {
	private String name;
	private String sifra;
	private int idx;
	private Row row;

	public Partner(String name, String sifra,int idx,Row row) {
		this.name = name;
		this.sifra=sifra;
		this.idx = idx;
		this.row = row;
	}

	/**
	 * Strings are immutable and idx is a primitive, so only row is copied, through Row.deepCopy; a
	 * null row stays null.
	 */
	public Partner deepCopy() {
		return new Partner(
				this.name,
				this.sifra,
				this.idx,
				this.row != null ? this.row.deepCopy() : null
		);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSifra() {
		return sifra;
	}

	public void setSifra(String sifra) {
		this.sifra = sifra;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public Row getRow() {
		return row;
	}

	public void setRow(Row row) {
		this.row = row;
	}
}

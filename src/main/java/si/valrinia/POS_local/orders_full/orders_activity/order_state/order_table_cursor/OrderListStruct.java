/*
 * Holds the three parts of a stored order (its rows, header row and Uvodni text) as a plain object
 * that Gson turns into JSON. StoreOrder_TableCursor builds one from the active OrderList for every
 * save and parses one back when it loads a table.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor;

import com.google.gson.Gson;

import java.util.ArrayList;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Uvodni;

public class OrderListStruct {
	private ArrayList<Row> orderList;
	private Row headerRow;
	private Uvodni uvodniTekst;

	public OrderListStruct(
			ArrayList<Row> orderList,
			Row headerRow,
			Uvodni uvodniTekst
	) {
		// The list is kept by reference, not copied, so later changes to the caller's list are
		// also seen through this struct.
		this.orderList = orderList;
		this.headerRow = headerRow;
		this.uvodniTekst = uvodniTekst;
	}

	public ArrayList<Row> getOrderList() {
		return orderList;
	}

	public void setOrderList(ArrayList<Row> orderList) {
		this.orderList = orderList;
	}

	public Row getHeaderRow() {
		return headerRow;
	}

	public void setHeaderRow(Row headerRow) {
		this.headerRow = headerRow;
	}

	public Uvodni getUvodniTekst() {
		return uvodniTekst;
	}

	public void setUvodniTekst(Uvodni uvodniTekst) {
		this.uvodniTekst = uvodniTekst;
	}

	public String toJson() {
		Gson gson = GsonProvider.get();
		// Gson serializes this object's own three fields with the shared instance from
		// GsonProvider.
		String orderString = gson.toJson(this);
		return orderString;
	}

	public static OrderList fromJson(String json) {
		Gson gson = GsonProvider.get();
		OrderList order = gson.fromJson(json, OrderList.class);
		return order;
	}
}

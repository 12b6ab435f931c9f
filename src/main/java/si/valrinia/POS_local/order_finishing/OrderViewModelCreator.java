/*
 * Builds a new OrderViewModel from the table cursor and the issuing operator. It fills in the
 * buyer and tax numbers, intro text, comment, payment method, total, device time, table number,
 * serialized content, and copies of the current list and partner. setAllValues is the single entry
 * point and sets fields in a fixed order, because setContent reads the table name set just before
 * it.
 */
package si.valrinia.POS_local.order_finishing;

import java.util.ArrayList;
import java.util.Date;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.data.sqlite.PartnerRecord;
import si.valrinia.POS_local.data.sqlite.PartnerRowMapper;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.order_formatting_serialization.Serialization;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class OrderViewModelCreator {
    ITableCursor cursor;
    /**
     * Source of the issuer tax number and username written on every order.
     */
    ValriniaOperater izstavljalec;

    public OrderViewModelCreator(ITableCursor cursor, ValriniaOperater izstavljalec) {
        this.cursor = cursor;
        this.izstavljalec = izstavljalec;
    }

    public OrderViewModel setAllValues(String comment, String paymentMethod) throws Exception {
        OrderViewModel order = new OrderViewModel();
        Partner kupec = cursor.getPartner();

        setBuyer(order, kupec);

        // Without an intro text the order gets empty text, an empty tax number and isSI false.
        order.setUvodniTekst(cursor.getUvodniTekst() != null ? cursor.getUvodniTekst().getText() : "");
        order.setTxtDavcnaSt(cursor.getUvodniTekst() != null ? cursor.getUvodniTekst().getTxtDavcnaSt() : "");
        order.setIsSI(cursor.getUvodniTekst() != null ? cursor.getUvodniTekst().isSI() : false);
        order.setComment(comment);
        order.setIzstavljalecTaxnum(izstavljalec.taxnum);
        order.setIzstavljalecUsername(izstavljalec.username);
        order.setPaymentMethod(paymentMethod);
        // Example: a sum of 12.5 gives "12.50 EUR". String.format uses the default locale, so a
        // locale with a decimal comma gives "12,50 EUR".
        order.setTotal(String.format("%.2f EUR", cursor.getSumOfArticlesOnOrderList()));

        // Current device time will be used for the invoice.
        Date date = new Date(System.currentTimeMillis());
        order.setDate(date);

        // Store the original table number
        order.setTableName(String.valueOf(GPersistentCurrentTable.Get()));

        // Must follow setTableName, because the table name becomes the prefix of the content.
        setContent(order, kupec);
        // Multiexport later flips this to true once the order has been exported.
        order.setExported(false);
        // Deep copies keep the saved order unaffected by later edits to the table's live list and
        // partner.
        preserveOriginalList(cursor, order);
        return order;
    }

    private void setBuyer(OrderViewModel order, Partner kupec) {
        if (kupec != null) {
            order.setBuyer(kupec.getSifra());
            order.setBuyerTaxNumber(buyerTaxNumber(kupec.getRow()));
        } else {
            order.setBuyer("");
            order.setBuyerTaxNumber("");
        }
    }

    /**
     * The buyer's tax number read from the partner card, or the VAT ID when there is no tax number.
     */
    private static String buyerTaxNumber(Row partnerRow) {
        // A partner without a row gets an empty tax number.
        if (partnerRow == null) return "";

        // Uses the buyer header row loaded into GGlobals when there is one, otherwise the mapper's
        // own header layout.
        Row header = GGlobals.sifrantKupcevHeaderRow != null
                ? GGlobals.sifrantKupcevHeaderRow
                : PartnerRowMapper.headerRow();
        return buyerTaxNumber(new PartnerRowMapper(header).toRecord(partnerRow, 0));
    }

    /** Falls back to the VAT ID when the partner has no tax number. */
    static String buyerTaxNumber(PartnerRecord partner) {
        // Example: " 12 345 678 " gives "12345678". If that is blank, a VAT ID of "SI 123" gives
        // "SI123", and if both are missing the result is "".
        String taxNumber = compact(partner.getTaxNumber());
        if (!taxNumber.isEmpty()) return taxNumber;
        return compact(partner.getVatId());
    }

    /** Removes all whitespace from the value; null gives an empty string. */
    private static String compact(String value) {
        return value != null ? value.replaceAll("\\s+", "") : "";
    }

    private void setContent(OrderViewModel order, Partner kupec) {
        Row kupecRow = null;
        if (kupec != null) {
            kupecRow = kupec.getRow();
        }
        String currentOrderSerialized = Serialization.simpleSerializeOrderList(cursor.getCurrentOrderList(), kupecRow);
        // prefix the serialized order with the table name
        currentOrderSerialized = "[[[" + order.getTableName() + "]]]" + currentOrderSerialized;
        order.setContent(currentOrderSerialized);
    }

    private void preserveOriginalList(ITableCursor cursor, OrderViewModel order) {
        OrderList currOrderList = cursor.getCurrentOrderList();
        ArrayList<Row> originalList = currOrderList.getOrderList();
        ArrayList<Row> copyList = new ArrayList<>(originalList.size());

        for (Row row : originalList)
            copyList.add(row.deepCopy());

        order.setOriginalOrderList(copyList);
        order.setOriginalHeaderRow(currOrderList.getHeaderRow());

        Partner partner = null;
        // When the cursor has no partner, the original partner stays null.
        if(cursor.getPartner() != null)
            partner = cursor.getPartner().deepCopy();

        order.setOriginalPartner(partner);
    }
}

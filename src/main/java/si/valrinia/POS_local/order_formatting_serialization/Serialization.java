/*
 * Flattens an order into one compact string. It starts with "partner|taxnumber|", or "||" when
 * there is no customer row. Each order row follows as "barcode,price,quantity,comment;", and a
 * separator row becomes "LOCITEV;". Column positions are found by header name in the global
 * customer and article header rows.
 */
package si.valrinia.POS_local.order_formatting_serialization;

import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Column;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class Serialization {


    public static String simpleSerializeOrderList(OrderList list, Row kupecRow) {
        StringBuilder builder = new StringBuilder("");

        if (kupecRow != null) {

            int partnerIndex = si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper.parseColumnIndex(GGlobals.sifrantKupcevHeaderRow, "Partner");
            int davcnaIndex;
            try {
                // The lookup first tries another spelling of the tax-number header. When that
                // returns -1 or throws, it falls back to "Davčna številka".
                davcnaIndex = si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper.parseColumnIndex(GGlobals.sifrantKupcevHeaderRow, "Dav\uFFFDna \uFFFDtevilka");
                if (davcnaIndex == -1)
                    davcnaIndex = si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper.parseColumnIndex(GGlobals.sifrantKupcevHeaderRow, "Davčna številka");

            } catch (Exception e) {
                davcnaIndex = si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper.parseColumnIndex(GGlobals.sifrantKupcevHeaderRow, "Davčna številka");

            }

            String partner = kupecRow.columns.get(partnerIndex).getValue();
            String davnca = kupecRow.columns.get(davcnaIndex).getValue();

            // A customer named "Partner X" with tax number 12345678 gives the prefix "Partner
            // X|12345678|".
            builder.append(partner + "|" + davnca + "|");
        }
        else {
            builder.append("||");
        }


        // The article column indexes are looked up once, before the loop, and used for every row.
        int barkodaIndex = si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper.parseColumnIndex(GGlobals.sifrantArtiklovHeaderRow, "Barkoda");
        int cenaZDavkomIndex = si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper.parseColumnIndex(GGlobals.sifrantArtiklovHeaderRow, "Cena z davkom");
        int kolicinaIndex = si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper.parseColumnIndex(GGlobals.sifrantArtiklovHeaderRow, "Količina");
        int komentarIndex = si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper.parseColumnIndex(GGlobals.sifrantArtiklovHeaderRow, "Komentar");

        for (int i = 0; i < list.getOrderList().size(); i++) {
            List<Column> current = list.getOrderList().get(i).columns;

            // A separator is recognised by the value "SEPARATION" in its first column. It writes
            // "LOCITEV;" and none of the item fields.
            if (current.get(0).getValue() != null && current.get(0).getValue().equals("SEPARATION")) {
                builder.append("LOCITEV;");
            }
            else {
                String barkoda = current.get(barkodaIndex).getValue();
                String cena = current.get(cenaZDavkomIndex).getValue();
                String kolicina = current.get(kolicinaIndex).getValue();
                String komentar = current.get(komentarIndex).getValue();

                // A decimal comma in the price becomes a dot. Null values are written as the text
                // "null". So barcode "123", price "1,50", quantity "2" and no comment give
                // "123,1.50,2,null;".
                builder.append(barkoda + "," + (cena == null ? null : cena.replace(',', '.')) + "," + kolicina + "," + komentar + ";");
            }

        }

        return builder.toString();
    }

}

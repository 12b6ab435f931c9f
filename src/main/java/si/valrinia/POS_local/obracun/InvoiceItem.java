/*
 * Builds one sale line from a raw table row by reading each cell through the header row. Commas
 * are turned into decimal points before parsing. The stored price is the taxed unit price reduced
 * by the row's discount percent. Quantity, discount and tax hold the parsed cell values, and the
 * payment type comes from the caller.
 */
package si.valrinia.POS_local.obracun;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

class InvoiceItem {
    // Constructor
    public InvoiceItem() {
        super();
    }

    public static InvoiceItem FromRow(Row curr, Row header, String paymentType) {
        // Price, tax and discount are found by exact column name, quantity by the prefix "Koli",
        // and item id and name by the postfix lookups.
        String tmp = OrderListHelper.GetValue_ByColumnName(curr, header, "Cena z davkom");
        tmp = tmp.replace(",", ".");
        String kol = OrderListHelper.GetValue_ByColumnNamePrefix(curr, header, "Koli");
        kol = kol.replace(",", ".");
        double d = Double.parseDouble(tmp) * Double.parseDouble(kol);

        String tmp2 = OrderListHelper.GetValue_ByColumnName(curr, header, "Davek");
        tmp2 = tmp2.replace(",", ".");

        String tmp3 = (OrderListHelper.GetValue_ByColumnName(curr, header, "Popust"));
        // Double.parseDouble throws NumberFormatException on a non-numeric cell, and that
        // exception propagates to whoever is building the items.
        double popustVProcentih = Double.parseDouble(tmp3.replace(",", "."));
        // For example, a discount of "10" gives a multiplier of 0.9, so a price cell of "5,00" is
        // stored as 4.5.
        double popustMultiplier = 1-(popustVProcentih / 100.0);

        String sifra = OrderListHelper.GetValue_ByColumnNamePostfix(curr, header, "ifra artikla");
        String nm = OrderListHelper.GetValue_ByColumnNamePostfix(curr, header, "Naziv");

        InvoiceItem item = new InvoiceItem();
        item.name = nm;
        item.itemId = sifra;
        item.quantity = Double.parseDouble(kol);
        // This is a per-unit value. The quantity is not multiplied in, so callers multiply by
        // quantity themselves.
        item.price = Double.parseDouble(tmp)*popustMultiplier;
        item.discount = popustVProcentih;
        item.tax = Double.parseDouble(tmp2);
        item.paymentType = paymentType;

        return item;
    }

    public String getPaymentType() {
        return paymentType;
    }

    // Getters
    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public double getDiscount() {
        return discount;
    }

    public double getTax() {
        return tax;
    }

    // Fields
    String itemId;
    String name;
    double quantity;
    /**
     * Unit price with tax after the discount multiplier has been applied.
     */
    double price;
    double discount;
    double tax;
    String paymentType;
}

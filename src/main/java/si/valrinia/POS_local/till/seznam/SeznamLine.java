package si.valrinia.POS_local.till.seznam;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantMerger;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.sqlite.migration.Money;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.Quantity;

/** One line of the open order as the screens show it. */
public class SeznamLine {

    /** Position of the line in the cursor's order list. */
    public int index;
    /** A section marker, not an article. */
    public boolean separation;
    /** False when the quantity, price or discount cannot be read. */
    public boolean readable = true;
    public String code = "";
    public String name = "";
    /** The touchscreen category the article stands in, "" for none. */
    public String category = "";
    public String comment = "";
    public BigDecimal quantity = BigDecimal.ZERO;
    public BigDecimal price = BigDecimal.ZERO;
    public BigDecimal discount = BigDecimal.ZERO;
    public LinePricing pricing;

    /** Price times quantity less the discount percentage, to the cent. */
    public BigDecimal discountedTotal() {
        return price.multiply(quantity)
                .multiply(BigDecimal.valueOf(100).subtract(discount))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    /** The lines of the cursor's order; empty when the order cannot be read. */
    public static List<SeznamLine> read(ITableCursor cursor) {
        List<SeznamLine> lines = new ArrayList<>();
        if (cursor == null) return lines;
        List<Row> rows = cursor.getOrderList();
        Row header = cursor.getHeaderRow();
        if (rows == null || header == null) return lines;
        TouchscreenSifrant sifrant = null;
        try {
            sifrant = TouchscreenSifrantStore.load();
        } catch (Exception none) {
            // Lines then carry no category.
        }
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            SeznamLine line = new SeznamLine();
            line.index = i;
            if (row == null || row.columns == null || row.columns.isEmpty()
                    || "SEPARATION".equals(row.columns.get(0).getValue())) {
                line.separation = true;
                lines.add(line);
                continue;
            }
            line.code = value(row, header, "\u0160ifra artikla").trim();
            line.name = value(row, header, "Naziv").trim();
            line.comment = value(row, header, "Komentar");
            line.pricing = row.pricing;
            line.category = categoryOf(sifrant, line.code);
            try {
                line.quantity = Quantity.parse(cursor.getAmount(i));
                BigDecimal price = Money.parseDecimal(value(row, header, "Cena z davkom"));
                String discount = cursor.getDiscount(i);
                line.price = price == null ? BigDecimal.ZERO : price;
                line.discount = discount == null || discount.trim().isEmpty()
                        ? BigDecimal.ZERO : Quantity.parse(discount);
                line.readable = price != null;
            } catch (Exception unreadable) {
                line.readable = false;
            }
            lines.add(line);
        }
        return lines;
    }

    private static String categoryOf(TouchscreenSifrant sifrant, String code) {
        if (sifrant == null || sifrant.getCategories() == null || code.isEmpty()) return "";
        for (SifrantCategory category : sifrant.getCategories()) {
            if (category == null || category.getTiles() == null) continue;
            for (SifrantTile tile : category.getTiles()) {
                if (tile == null || tile.getCode() == null) continue;
                String tileCode = tile.getCode().trim();
                // A tile may name the article by its barcode.
                if (code.equals(tileCode) || code.equals(TouchscreenSifrantMerger.canonicalCodeOf(tileCode))) {
                    return category.getName() == null ? "" : category.getName();
                }
            }
        }
        return "";
    }

    private static String value(Row row, Row header, String column) {
        try {
            String v = OrderListHelper.GetValue_ByColumnName(row, header, column);
            return v == null ? "" : v;
        } catch (Exception missing) {
            return "";
        }
    }
}

/*
 * Holds an order as a list of Rows that follow the column layout of a header row, and edits lines
 * by column positions read once from the header titles. Rows whose first column is "SEPARATION"
 * split the order into sections. New articles are merged or inserted only in the section after the
 * last separator, under the persistent settings "duplicateItem" and "izberiArtikel". Rows lacking
 * quantity, comment or discount columns are padded with the defaults "1", "" and "0". Totals skip
 * separators and are computed by the tax view model.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Column;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Uvodni;
import si.valrinia.POS_local.till.Quantity;

public class OrderList implements IOrderList {

    private Row headerRow;
    private ArrayList<Row> orderList;
    /**
     * A title missing from the header leaves its index at 0, so reads and writes for that field go
     * to the first column.
     */
    int barcodeIndex, kolicinaIndex, komentarIndex, cenaZDavkomIndex, popustIndex;

    public OrderList(ArrayList<Row> orderList, Row headerRow) {
        if (orderList == null) {
            throw new IllegalArgumentException();
        }
        if (headerRow == null) {
            throw new IllegalArgumentException();
        }

        this.orderList = orderList;
        this.headerRow = headerRow;

        // Runs before parseColumnIndices, so the indices are taken from the header as it stands
        // after this call.
        OrderLines.addUnitColumn(headerRow, orderList);

        parseColumnIndices();

        if (orderList.isEmpty()) {
            return;
        }

        // Only the first row is padded here; other rows are padded when they pass through
        // applyPricing, setComment or addArticleOnOrderList.
        if (!quantityColumnAlreadyAdded(orderList.get(0))) {
            orderList.get(0).columns.add(addQuantityColumn());
        }

        if (!commentColumnAlreadyAdded(orderList.get(0))) {
            orderList.get(0).columns.add(addKomentarColumn());
        }

        if (!discountColumnAlreadyAdded(orderList.get(0))) {
            orderList.get(0).columns.add(addDiscountColumn());
        }
    }

    private boolean quantityColumnAlreadyAdded(Row row) {
        // Each check compares the row length with the column index, e.g. kolicinaIndex 5 needs at
        // least 6 columns. Appending quantity, then comment, then discount puts them in the right
        // places only when the header lists them last, in that order.
        return row.columns.size() >= kolicinaIndex + 1;
    }

    private boolean commentColumnAlreadyAdded(Row row) {
        return row.columns.size() >= komentarIndex + 1;
    }

    private boolean discountColumnAlreadyAdded(Row row) {
        return row.columns.size() >= popustIndex + 1;
    }

    private void parseColumnIndices() {
        // Titles are matched exactly, and if a title appears twice the later position wins.
        for (int i = 0; i < headerRow.columns.size(); i++) {
            String val = headerRow.columns.get(i).getValue();
            if (val.equals("Barkoda")) {
                barcodeIndex = i;
            } else if (val.equals("Cena z davkom")) {
                cenaZDavkomIndex = i;
            } else if (val.equals("Količina")) {
                kolicinaIndex = i;
            } else if (val.equals("Komentar")) {
                komentarIndex = i;
            } else if (val.equals("Popust")) {
                popustIndex = i;
            }
        }
    }

    Uvodni uvodniTekst;

    public ArrayList<Row> getOrderList() {
        return orderList;
    }

    public Row getHeaderRow() {
        return headerRow;
    }

    /**
     * BigDecimal.valueOf(double) uses the double's canonical string form, so 0.1 stays 0.1.
     */
    public BigDecimal getSumOfArticlesOnOrderList() throws Exception {
        return BigDecimal.valueOf(getTotal());
    }

    /**
     * Separator rows are dropped first, then the total is net plus tax, taken from the per-seller
     * tax breakdown.
     */
    private double getTotal() throws Exception {
        ArrayList<Row> rows = orderList;
        ArrayList<Row> rowsWithoutSepar = new ArrayList<>();
        for (Row row : rows) {
            if (!row.columns.get(0).getValue().equals("SEPARATION")) {
                rowsWithoutSepar.add(row);
            }
        }

        SFurs_TaxesPerSeller taxesPerSeller = new TotalPrice_ByTaxClass_OrderViewModel().Execute(rowsWithoutSepar, headerRow);
        double total_no_ddv = TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(taxesPerSeller);
        double total_ddv = TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(taxesPerSeller);
        double total = total_no_ddv + total_ddv;
        return total;
    }

    public BigDecimal getTotalKolicinaOfArticlesOnOrderList() {
        // The sum starts at 0.00 with scale 2, so an empty list or one with only separators
        // returns 0.00, and "1.5" adds up to 1.50.
        BigDecimal sum = new BigDecimal(BigInteger.ZERO, 2);
        for (int i = 0; i < orderList.size(); i++) {
            if (!orderList.get(i).columns.get(0).getValue().equals("SEPARATION")) {
                String itemAmountStr = orderList.get(i).columns.get(kolicinaIndex).getValue();
                // new BigDecimal needs a dot as the decimal mark; a value such as "1,5" throws
                // NumberFormatException.
                BigDecimal itemAmount = new BigDecimal(itemAmountStr);
                sum = sum.add(itemAmount);
            }
        }
        return sum;
    }

    public void setAmount(int i, String amount) {
        orderList.get(i).columns.get(kolicinaIndex).setValue(amount);
    }

    public String getAmount(int i) {
        return orderList.get(i).columns.get(kolicinaIndex).getValue();
    }

    public void setPrice(int i, String price) {
        Row line = orderList.get(i);
        // The price is stored with a comma as the decimal mark, e.g. "2.50" becomes "2,50".
        line.columns.get(cenaZDavkomIndex).setValue(price.replace(".", ","));
        // Hand edits through setPrice and setDiscount replace the pricing with LinePricing.manual
        // of the old value. applyPricing instead stores the pricing it is given.
        line.pricing = LinePricing.manual(line.pricing);
    }

    public void setDiscount(int i, String discount) {
        Row line = orderList.get(i);
        line.columns.get(popustIndex).setValue(discount);
        line.pricing = LinePricing.manual(line.pricing);
    }

    /**
     * Pads the line first, then writes price, discount and pricing together, so a line that has
     * not yet been padded can still take a discount.
     */
    public void applyPricing(int i, String price, String discount, LinePricing pricing) {
        Row line = orderList.get(i);

        if (!quantityColumnAlreadyAdded(line)) {
            line.columns.add(addQuantityColumn());
        }
        if (!commentColumnAlreadyAdded(line)) {
            line.columns.add(addKomentarColumn());
        }
        if (!discountColumnAlreadyAdded(line)) {
            line.columns.add(addDiscountColumn());
        }

        line.columns.get(cenaZDavkomIndex).setValue(price.replace(".", ","));
        line.columns.get(popustIndex).setValue(discount);
        line.pricing = pricing;
    }

    public String getDiscount(int i) {
        return orderList.get(i).columns.get(popustIndex).getValue();
    }

    public void setComment(int i, String comment) {
        Row currentArticle = orderList.get(i);

        if (!quantityColumnAlreadyAdded(currentArticle)) {
            currentArticle.columns.add(addQuantityColumn());
        }

        if (!commentColumnAlreadyAdded(currentArticle)) {
            currentArticle.columns.add(addKomentarColumn());
        }

        if (!discountColumnAlreadyAdded(currentArticle)) {
            currentArticle.columns.add(addDiscountColumn());
        }

        orderList.get(i).columns.get(komentarIndex).setValue(comment);
    }

    public void deleteOrder() {
        // After this, any method that touches the list throws NullPointerException.
        orderList = null;
    }

    public void removeArticleFromOrderList(int i) {
        orderList.remove(i);
    }

    public void removeArticleFromOrderList(Row currentArticle) {
        // Removes only the first matching line in the last section. Earlier sections and lines
        // free as part of a bundle are left alone.
        int startIndex = findLastSeparationIndex() + 1;
        int indexOfArticle = checkIfArticleAlreadyOnOrderList(startIndex, currentArticle);

        if (indexOfArticle != -1) {
            orderList.remove(indexOfArticle);
        }
    }

    /**
     * Pads the caller's row in place before it is stored, so the same Row object ends up in the
     * list.
     */
    public void addArticleOnOrderList(Row currentArticle) {

        if (!quantityColumnAlreadyAdded(currentArticle)) {
            currentArticle.columns.add(addQuantityColumn());
        }

        if (!commentColumnAlreadyAdded(currentArticle)) {
            currentArticle.columns.add(addKomentarColumn());
        }

        if (!discountColumnAlreadyAdded(currentArticle)) {
            currentArticle.columns.add(addDiscountColumn());
        }

        // A separator is always appended at the end, which starts a new section for later
        // articles.
        if (isSeparation(currentArticle)) {
            orderList.add(currentArticle);
            return;
        }

        int startIndex = findLastSeparationIndex() + 1;
        int indexOfArticle = checkIfArticleAlreadyOnOrderList(startIndex, currentArticle);
        // This local index shadows the field and comes from the global article header, not this
        // order's header; it is -1 when that header has no "Količina" title.
        int kolicinaIndex = OrderListHelper.parseColumnIndex(GGlobals.sifrantArtiklovHeaderRow, "Količina");

        if (indexOfArticle != -1) {
            // "NOV_ARTIKEL" adds a repeated article as its own line. Any other setting raises the
            // existing quantity by one, e.g. 2 becomes 3, formatted by Quantity.stored.
            if (GPersistentString.Get("duplicateItem").equals("NOV_ARTIKEL")) {
                insertArticle(currentArticle, startIndex);
            } else {
                BigDecimal currentAmount = Quantity.parse(orderList.get(indexOfArticle).columns.get(kolicinaIndex).getValue());
                String updatedAmount = Quantity.stored(currentAmount.add(BigDecimal.ONE));
                orderList.get(indexOfArticle).columns.get(kolicinaIndex).setValue(updatedAmount);
            }
        } else {
            insertArticle(currentArticle, startIndex);
        }
    }

    public void addArticleOnOrderList(Row currentArticle, int index) {
        // Inserts at the given position with no padding, merging or section check.
        orderList.add(index, currentArticle);
    }

    public void setUvodniTekst(Uvodni uvodniTekst) {
        this.uvodniTekst = uvodniTekst;
    }

    public Uvodni getUvodniTekst() {
        return uvodniTekst;
    }

    private void insertArticle(Row currentArticle, int startIndex) {
        // "ZACETEK" puts the article at the start of the last section, "SIFRA" places it in code
        // order, and any other value appends it at the end.
        String izberiArtikelSetting = GPersistentString.Get("izberiArtikel");
        if (izberiArtikelSetting.equals("ZACETEK")) {
            orderList.add(startIndex, currentArticle);
        } else if (izberiArtikelSetting.equals("SIFRA")) {
            int insertIndex = findSortedInsertIndex(startIndex, currentArticle);
            orderList.add(insertIndex, currentArticle);
        } else {
            orderList.add(currentArticle);
        }
    }

    private int findSortedInsertIndex(int startIndex, Row newArticle) {
        // Codes are compared with String.compareTo, so "10" sorts before "9". With "A1" and "B2"
        // present, "A5" goes before "B2", and an equal code goes after the line it equals.
        String newSifra = newArticle.columns.get(0).getValue();

        for (int i = startIndex; i < orderList.size(); i++) {
            if (isSeparation(orderList.get(i))) {
                continue;
            }
            String existingSifra = orderList.get(i).columns.get(0).getValue();
            if (newSifra.compareTo(existingSifra) < 0) {
                return i;
            }
        }

        return orderList.size();
    }

    private int findLastSeparationIndex() {
        // Scans backward. When there is no separator it returns -1, so a start index of 0 covers
        // the whole list.
        for (int i = orderList.size() - 1; i >= 0; i--) {
            if (isSeparation(orderList.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first index at or after startIndex whose first column equals the article's
     * exactly, or -1.
     */
    private int checkIfArticleAlreadyOnOrderList(int startIndex, Row currentArticle) {
        for (int i = startIndex; i < orderList.size(); i++) {
            // Lines that are free as part of a bundle are never matched.
            if (!LinePricing.isBundleFree(orderList.get(i).pricing)
                    && orderList.get(i).columns.get(0).getValue().equals(currentArticle.columns.get(0).getValue())) {
                return i;
            }
        }
        return -1;
    }

    private boolean isSeparation(Row article) {
        return article.columns.get(0).getValue()
                .equals("SEPARATION");
    }

    private Column addQuantityColumn() {
        // The three padding columns differ only in one argument: "1" here, "" for the comment and
        // "0" for the discount.
        return new Column(
                "#ffffff", false, "#000000",
                "left", "Normal", "1", "middle"
        );
    }

    private Column addKomentarColumn() {
        return new Column(
                "#ffffff", false, "#000000",
                "left", "Normal", "", "middle"
        );
    }

    private Column addDiscountColumn() {
        return new Column(
                "#ffffff", false, "#000000",
                "left", "Normal", "0", "middle"
        );
    }
}

/*
 * Declares one order's editable lines: a list of Row objects, a header row and an intro text.
 * Editing methods pick a line by its index in getOrderList or by the Row itself. Amount, price,
 * discount and comment are passed as strings, and applyPricing sets price and discount together
 * with a LinePricing.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state;

import java.math.BigDecimal;
import java.util.ArrayList;

import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Uvodni;

/**
 * The lines of one order and the edits made on them.
 */
public interface IOrderList {
    ArrayList<Row> getOrderList();
    Row getHeaderRow();
    /**
     * The sum declares a checked Exception that callers must handle; the quantity total declares
     * none.
     */
    BigDecimal getSumOfArticlesOnOrderList() throws Exception;
    BigDecimal getTotalKolicinaOfArticlesOnOrderList();
    void setAmount(int i, String amount);
    String getAmount(int i);
    void setPrice(int i, String price);
    void setDiscount(int i, String discount);
    String getDiscount(int i);
    void applyPricing(int i, String price, String discount, LinePricing pricing);
    void setComment(int i, String comment);
    void removeArticleFromOrderList(int i);
    void removeArticleFromOrderList(Row currentArticle);
    void addArticleOnOrderList(Row currentArticle);
    void setUvodniTekst(Uvodni uvodniTekst);
    Uvodni getUvodniTekst();
}

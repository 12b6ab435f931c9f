/*
 * Declares access to the order of one table, identified by getTableIndex. It has the same
 * line-editing calls as IOrderList, plus table-level ones for the partner, clearing or deleting
 * the whole order, appending lines and flushing to storage. Because it repeats those signatures
 * instead of extending IOrderList, a change to one interface is not carried over to the other.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Uvodni;

/**
 * The order of the current table: its lines, partner and intro text, kept in storage.
 */
public interface ITableCursor {
    void clearOrderList();
    /**
     * Returns the concrete OrderList class, not IOrderList.
     */
    OrderList getCurrentOrderList();
    int getTableIndex();
    void setPartner(Partner partner);
    Partner getPartner();
    void flush();
    /**
     * Takes a list of lines to add in one call, beside the single-line add methods.
     */
    void appendLines(List<Row> lines);
    void deleteOrder();
    ArrayList<Row> getOrderList();
    Row getHeaderRow();
    BigDecimal getSumOfArticlesOnOrderList() throws Exception;
    BigDecimal getTotalKolicinaOfArticlesOnOrderList();
    void setAmount(int index, String amount);
    String getAmount(int index);
    void setPrice(int index, String price);
    void setDiscount(int index, String discount);
    String getDiscount(int index);
    void applyPricing(int index, String unitPrice, String discountStr, LinePricing linePricing);
    void setComment(int index, String comment);
    void removeArticleFromOrderList(int index);
    void removeArticleFromOrderList(Row currentArticle);
    void addArticleOnOrderList(Row currentArticle);
    /**
     * An add with a count of articles, which IOrderList does not have.
     */
    void addArticleOnOrderList(Row currentArticle, int numberOfArticles);
    void setUvodniTekst(Uvodni ut);
    Uvodni getUvodniTekst();
}

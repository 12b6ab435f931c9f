/*
 * Wraps another ITableCursor and forwards every call to it. After calls that can change whether
 * the table has lines, it also records a full or empty flag for the table. The flags for all
 * tables live in one JSON map from table index to boolean, stored under TABLE_COLOR, so each
 * update reads the whole map, sets one entry and writes the whole map back. Amount, price,
 * discount, pricing and comment edits only forward, because they do not add or remove lines.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Uvodni;

public class StoreTableColors_TableCursor implements ITableCursor{

    public static final String PREF = "TABLE_COLOR";

    /**
     * The wrapped cursor that holds the order; every flag uses its table index.
     */
    ITableCursor next;

    public StoreTableColors_TableCursor(ITableCursor next){
        this.next = next;
    }
    @Override
    public void deleteOrder() {
        next.deleteOrder();
        setValue(false);
    }

    @Override
    public void removeArticleFromOrderList(int index) {
        next.removeArticleFromOrderList(index);
        // The size is checked after the removal, so only removing the last line marks the table
        // empty.
        if(next.getOrderList().size() == 0) setValue(false);
    }

    @Override
    public void removeArticleFromOrderList(Row currentArticle) {
        next.removeArticleFromOrderList(currentArticle);
        if(next.getOrderList().size() == 0) setValue(false);
    }

    @Override
    public void addArticleOnOrderList(Row currentArticle) {
        next.addArticleOnOrderList(currentArticle);
        // Any add marks the table full, whatever the count.
        setValue(true);
    }

    @Override
    public void addArticleOnOrderList(Row currentArticle,int numberOfArticles){
        next.addArticleOnOrderList(currentArticle,numberOfArticles);
        setValue(true);
    }
    @Override
    public void setUvodniTekst(Uvodni ut){
        next.setUvodniTekst(ut);
        // Setting the Uvodni text also marks the table full, even when it has no lines.
        setValue(true);
    }

    @Override
    public Uvodni getUvodniTekst(){
        return next.getUvodniTekst();
    }

    @Override
    public void appendLines(List<Row> lines) {   //add all rows
        next.appendLines(lines);
        // Appending an empty list leaves the stored flag unchanged.
        if(next.getOrderList().size() > 0) setValue(true);
    }

    @Override
    public void clearOrderList() {
        next.clearOrderList();
        setValue(false);
    }

    @Override
    public ArrayList<Row> getOrderList() {
        return next.getOrderList();
    }

    @Override
    public Row getHeaderRow() {
        return next.getHeaderRow();
    }

    @Override
    public BigDecimal getSumOfArticlesOnOrderList() throws Exception {
        return next.getSumOfArticlesOnOrderList();
    }

    @Override
    public BigDecimal getTotalKolicinaOfArticlesOnOrderList(){
        return next.getTotalKolicinaOfArticlesOnOrderList();
    }

    @Override
    public void setAmount(int index, String amount){
        next.setAmount(index, amount);
    }

    @Override
    public String getAmount(int index){
        return next.getAmount(index);
    }

    @Override
    public void setPrice(int index, String price){
        next.setPrice(index, price);
    }

    @Override
    public void setDiscount(int index, String price){
        next.setDiscount(index, price);
    }

    @Override
    public String getDiscount(int index){
        return next.getDiscount(index);
    }

    @Override
    public void applyPricing(
            int index,
            String unitPrice,
            String discountStr,
            LinePricing linePricing
    ){
        next.applyPricing(index, unitPrice, discountStr, linePricing);
    }

    @Override
    public void setComment(int index, String comment){
        next.setComment(index, comment);
    }


    @Override
    public OrderList getCurrentOrderList(){
        return next.getCurrentOrderList();
    }

    @Override
    public int getTableIndex() {
        return next.getTableIndex();
    }

    @Override
    public void setPartner(Partner partner) {
        next.setPartner(partner);
    }

    @Override
    public Partner getPartner() {
        return next.getPartner();
    }

    @Override
    public void flush() {
        next.flush();
    }

    /**
     * Example: stored {"3":true}, table 5, isFull false; the map becomes {3=true, 5=false} and is
     * written back, so other tables' flags are kept.
     */
    void setValue(boolean isFull){

        int idx= next.getTableIndex();

        String jsonString = GPersistentString.Get(PREF);

        HashMap<Integer, Boolean> deserializedMap = new HashMap<>();


        Gson gson= GsonProvider.get();

        // An empty stored string means no flags have been saved yet, so the update starts from an
        // empty map.
        if(!jsonString.isEmpty()){

            Type hashMapType = new TypeToken<HashMap<Integer,Boolean>>(){}.getType();

            deserializedMap = gson.fromJson(jsonString,hashMapType);
        }
        deserializedMap.put(idx, isFull);
        
        String modifiedJsonString = gson.toJson(deserializedMap);

        // Written directly on the calling thread, not through the order cursor's save executor.
        GPersistentString.Set(PREF, modifiedJsonString);
        
    }

}

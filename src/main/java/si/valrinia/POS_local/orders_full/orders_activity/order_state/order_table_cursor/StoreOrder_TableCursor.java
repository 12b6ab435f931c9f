/*
 * Keeps one table's order in memory as an OrderList and mirrors it to persistent string storage
 * under ORDER_LIST_ plus the table number, with the partner stored under a separate key. Edits to
 * single lines change the list and then schedule a save 300 ms later on the main looper, and each
 * new edit replaces the scheduled one, so a burst of edits is written once. Whole-list changes
 * (clear, append, delete, flush) write at once and block until the write is done. All order-list
 * writes run on one single-thread executor, so they are stored in the order they were queued.
 */
package si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor;

import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.pricing.LinePricing;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Uvodni;

public class StoreOrder_TableCursor implements ITableCursor {

    public static final String STORAGE_IDENTIFIER = "ORDER_LIST_";

    /**
     * Stays null until a stored order is loaded or clearOrderList runs; getters such as
     * getHeaderRow and getAmount use it without a check, so an order must exist before they are
     * called.
     */
    OrderList activeOrderList;

    /**
     * -1 means no table; the constructor sets the real number only after loading.
     */
    int activeTableIndex = -1;

    boolean tableActivated = false;

    private static final long SAVE_DELAY_MS = 300;
    /**
     * Bound to the main looper, so the delayed save runnable runs on the main thread; only the
     * storage write itself is handed to saveExecutor.
     */
    private final Handler saveHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingSave;
    /**
     * One worker thread means a delayed write queued earlier cannot land after an immediate write
     * queued later.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    public StoreOrder_TableCursor(int table) throws Exception {
        if(table < 0) throw new Exception("Table numbers must be at least 0");

        if(activeTableIndex != -1 && activeOrderList != null)
            saveCurrentOrderListImmediately();

        // If nothing is stored for this table, activeOrderList stays null until the first add,
        // setUvodniTekst or getOrderList creates an empty one.
        tryLoadOrderList(table);

        this.activeTableIndex = table;
        this.tableActivated = true;
    }

    @Override
    public void clearOrderList() {
        // A new list takes the header row from GGlobals and has no Uvodni text, and it is written
        // at once so the stored order is replaced with an empty one.
        activeOrderList = new OrderList(new ArrayList<>(),GGlobals.sifrantArtiklovHeaderRow);
        saveCurrentOrderListImmediately();
    }

    @Override
    public OrderList getCurrentOrderList(){
        return activeOrderList;
    }

    @Override
    public int getTableIndex() {
        return activeTableIndex;
    }

    @Override
    public void setPartner(Partner partner){
        // Written directly on the calling thread, not through saveExecutor; for table 4 the key is
        // ORDER_LIST_PARTNER4.
        GPersistentString.Set(STORAGE_IDENTIFIER+"PARTNER"+activeTableIndex, GsonProvider.get().toJson(partner));
    }

    @Override
    public void flush(){
        // With no list there is nothing to write, so flush does nothing.
        if(activeOrderList!=null){
            saveCurrentOrderListImmediately();
        }
        return;
    }

    @Override
    public void appendLines(List<Row> lines){             //APPENDS WHOLE ROWS
        // Going through getOrderList creates and stores an empty list first if there is none; the
        // rows are then added as the same objects, not copies.
        this.getOrderList().addAll(lines);
        saveCurrentOrderListImmediately();
    }

    @Override
    public Partner getPartner() {
        // deleteOrder and clearOrderList leave this key alone, so a stored partner is kept after
        // the order is removed.
        String partner = GPersistentString.Get(STORAGE_IDENTIFIER+"PARTNER"+activeTableIndex);
        return GsonProvider.get().fromJson(partner, Partner.class);
    }

    @Override
    public void deleteOrder() {
        activeOrderList.deleteOrder();
        // The delayed save must be cancelled, or when it fires it would write the old list back
        // over the empty string written below.
        if(pendingSave !=null){
            saveHandler.removeCallbacks(pendingSave);
            pendingSave = null;
        }
        String emptyOrderString = "";
        // An empty string is what tryLoadOrderList reads as no order for the table.
        writeInOrder(STORAGE_IDENTIFIER+activeTableIndex, emptyOrderString);
    }

    @Override
    public ArrayList<Row> getOrderList() {
        if(activeOrderList == null) clearOrderList();
        return activeOrderList.getOrderList();
    }

    @Override
    public Row getHeaderRow() {
        return activeOrderList.getHeaderRow();
    }

    @Override
    public BigDecimal getSumOfArticlesOnOrderList() throws Exception {
        return activeOrderList.getSumOfArticlesOnOrderList();
    }

    @Override
    public BigDecimal getTotalKolicinaOfArticlesOnOrderList(){
        return activeOrderList.getTotalKolicinaOfArticlesOnOrderList();
    }

    @Override
    public void setAmount(int index, String amount){
        activeOrderList.setAmount(index, amount);
        // Line edits use the delayed save; for example, three setAmount calls 100 ms apart cancel
        // the first two runnables, and one write happens 300 ms after the last call.
        saveCurrentOrderList();
    }

    @Override
    public String getAmount(int index){
        return activeOrderList.getAmount(index);
    }

    @Override
    public void setPrice(int index, String price){
        activeOrderList.setPrice(index, price);
        saveCurrentOrderList();
    }

    @Override
    public void setDiscount(int index, String price){
        activeOrderList.setDiscount(index, price);
        saveCurrentOrderList();
    }

    @Override
    public String getDiscount(int index){
        return activeOrderList.getDiscount(index);
    }

    @Override
    public void applyPricing(
            int index,
            String unitPrice,
            String discountStr,
            LinePricing linePricing
    ) {
        activeOrderList.applyPricing(index, unitPrice, discountStr, linePricing);
        saveCurrentOrderList();
    }

    @Override
    public void setComment(int index, String comment) {
        activeOrderList.setComment(index, comment);
        saveCurrentOrderList();
    }

    @Override
    public void removeArticleFromOrderList(int index) {
        activeOrderList.removeArticleFromOrderList(index);
        saveCurrentOrderList();
    }

    @Override
    public void removeArticleFromOrderList(Row currentArticle) {
        activeOrderList.removeArticleFromOrderList(currentArticle);
        saveCurrentOrderList();
    }

    @Override
    public void addArticleOnOrderList(Row currentArticle) {
        if(activeOrderList == null) clearOrderList();
        activeOrderList.addArticleOnOrderList(currentArticle);
        saveCurrentOrderList();
    }

    @Override
    public void addArticleOnOrderList(Row currentArticle,int numberOfArticles) {
        if(activeOrderList == null) clearOrderList();
        activeOrderList.addArticleOnOrderList(currentArticle, numberOfArticles);
        saveCurrentOrderList();
    }

    @Override
    public void setUvodniTekst(Uvodni ut){
        if(activeOrderList == null) clearOrderList();
        activeOrderList.setUvodniTekst(ut);
        saveCurrentOrderList();
    }

    @Override
    public Uvodni getUvodniTekst(){

         return  activeOrderList.getUvodniTekst();
    }

    private void saveCurrentOrderList() {
        if(pendingSave !=null){
            saveHandler.removeCallbacks(pendingSave);
        }
        // The runnable reads activeOrderList when it fires, not when it is scheduled, so one write
        // covers every edit made up to then.
        pendingSave =() ->{
            // The JSON is built on the main thread before the hand-off, so the worker thread only
            // receives a finished string and never reads the live list.
            final String orderListString = GsonProvider.get().toJson(
                    new OrderListStruct(
                            activeOrderList.getOrderList(),
                            activeOrderList.getHeaderRow(),
                            activeOrderList.getUvodniTekst()

                    )
            );
            // The key is also read at fire time, from the current activeTableIndex.
            final String key = STORAGE_IDENTIFIER + activeTableIndex;
            saveExecutor.execute(() -> GPersistentString.Set(key,orderListString));
        };
        saveHandler.postDelayed(pendingSave,SAVE_DELAY_MS);
    }

    /**
     * Cancels the pending delayed save because this write already covers it. The write then
     * goes through the same worker, and the caller waits until it is stored.
     */
    private void saveCurrentOrderListImmediately() {
        if(pendingSave !=null){
            saveHandler.removeCallbacks(pendingSave);
            pendingSave = null;
        }
        final OrderListStruct orders = new OrderListStruct(
                activeOrderList.getOrderList(),
                activeOrderList.getHeaderRow(),
                activeOrderList.getUvodniTekst()
        );

        final String orderListString = GsonProvider.get().toJson(
                orders
        );

        // writeInOrder blocks, so when this method returns the list has been stored.
        writeInOrder(STORAGE_IDENTIFIER + activeTableIndex,orderListString);
    }

    private void writeInOrder(final String key, final String value) {
        try {
            // get() makes the caller wait for the worker, and it also waits behind any delayed
            // write already queued on the same executor.
            saveExecutor.submit(() -> GPersistentString.Set(key, value)).get();
        } catch (InterruptedException e) {
            // The interrupt flag is set again for the caller; the queued write may still run later
            // on the worker.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // A failure inside GPersistentString.Set reaches the caller as an unchecked exception
            // that wraps the original cause.
            throw new RuntimeException(e.getCause());
        }
    }

    private void tryLoadOrderList(int table) {
        String fromStorage = GPersistentString.Get(STORAGE_IDENTIFIER + table);
        if(!fromStorage.isEmpty()) {
            final OrderListStruct orders = GsonProvider.get().fromJson(fromStorage, OrderListStruct.class);
            // OrderList's constructor takes only rows and header, so the stored Uvodni text is set
            // separately.
            final OrderList list = new OrderList(orders.getOrderList(),orders.getHeaderRow());
            list.setUvodniTekst(orders.getUvodniTekst());
            activeOrderList = list;
        }
    }


}

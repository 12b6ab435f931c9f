/*
 * Declares storage of issued documents: lookup and paging by type, business year or date range,
 * export and fiscalization status, Z report assignment, and print, signature and slip records.
 * Orders are addressed by int ids while Z reports use long ids. TaxLine and PrintRecord are
 * immutable value holders passed in and out of these calls.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.Set;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;

/**
 * The issued documents (racuni, dobavnice, storno) with their lines, payments, prints and signatures.
 */
public interface OrderStore {

    class Factory {
        public static OrderStore getStore(Context context) {
            // Returns a new OrderStoreSql per call, using GGlobals.APPLICATION_CONTEXT when
            // context is null.
            return new OrderStoreSql(context != null ? context : GGlobals.APPLICATION_CONTEXT);
        }
    }

    /** One tax summary line of a document. */
    class TaxLine {
        /**
         * Amounts are whole cents in long fields, the form Money.parseToCents yields: "21.000,00"
         * becomes 21000.00 and then 2100000. rate is a boxed Double, so a line can be built
         * without one.
         */
        public final String kind;
        public final Double rate;
        public final long taxableCents;
        public final long taxCents;

        public TaxLine(String kind, Double rate, long taxableCents, long taxCents) {
            this.kind = kind;
            this.rate = rate;
            this.taxableCents = taxableCents;
            this.taxCents = taxCents;
        }
    }

    /** One printed copy of a document. */
    class PrintRecord {
        /**
         * All fields are final and set only in the constructor; printedAt is kept as text, with no
         * parsing here.
         */
        public final int copyNumber;
        public final String printedAt;

        public PrintRecord(int copyNumber, String printedAt) {
            this.copyNumber = copyNumber;
            this.printedAt = printedAt;
        }
    }

    OrderViewModel getOrderById(int id);
    List<OrderViewModel> getAllOrders();
    List<OrderViewModel> getOrders(int page, int pageSize, String documentType);
    /**
     * businessYear is boxed, so callers may pass null; the three-argument overload takes no year
     * at all.
     */
    List<OrderViewModel> getOrders(int page, int pageSize, String documentType, Integer businessYear);
    Integer lastNumber(String documentType);
    Integer lowestNumber(String documentType);
    Set<String> articleCodesSoldThisYear();
    List<OrderViewModel> getOrdersByDateRange(String dateFrom, String dateTo);
    List<OrderViewModel> getUnexportedOrders();
    List<OrderViewModel> getUnexportedOrders(int businessYear);
    List<OrderViewModel> getUnfiscalizedRacuni();
    void markExported(int id);
    void markUnexported(int id);
    void recordPrint(int orderId, int copyNumber);
    List<Integer> getBusinessYears();
    List<OrderViewModel> getOrdersOfZReport(long zReportId);
    List<OrderViewModel> getPendingOrders();
    List<TaxLine> getTaxes(int orderId);
    List<PrintRecord> getPrints(int orderId);
    void changePaymentMethod(int orderId, String method);
    Integer zReportNumberOf(int orderId);
    OrderViewModel getStornoOriginal(OrderViewModel stornoDocument);
    void saveOrder(OrderViewModel order);
    void updateOrder(OrderViewModel order);
    void upsertOrder(OrderViewModel order);
    void saveTaxes(int orderId, List<TaxLine> lines);
    /**
     * Takes the long id of a ZReportStore.ZReport, where the pending preview has id 0.
     */
    void assignToZReport(List<Integer> orderIds, long zReportId);
    void saveSignature(int orderId, Bitmap image);
    Bitmap getSignature(int orderId);
    void saveEllySlip(int orderId, String slip);
    String getEllySlip(int orderId);
    void deleteOrder(int orderId);
    void deleteAllOrders();
}

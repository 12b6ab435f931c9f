/*
 * Adapts ZReportStore records into Obracun objects for the screens and actions. Each method asks
 * the store at call time. getById rebuilds and scans the full list. When nothing is pending or
 * nothing can be closed, a RuntimeException is thrown. Its message depends on whether any racun or
 * dobavnica order exists at all.
 */
package si.valrinia.POS_local.obracun;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.data.sqlite.ZReportStore;

public class ObracunRepository {

    private final Context context;
    private final ZReportStore store;

    public ObracunRepository(Context context) {
        // The application context is kept for the order-store lookups made when building error
        // messages.
        this.context = context.getApplicationContext();
        this.store = ZReportStore.Factory.getStore(this.context);
    }

    /** Obracun built from the pending report; throws if there is nothing pending. */
    public Obracun getXObracun() {
        ZReportStore.ZReport pending = store.pending();
        if (pending == null) {
            // The message is built only on this failure path, and building it queries the order
            // store.
            throw new RuntimeException(nothingToCloseMessage());
        }
        return toObracun(pending);
    }

    /** Creates the next Z-Obracun; throws if there is nothing to close. */
    public void createNextZObracun() {
        // A null from createNext means no report was closed.
        ZReportStore.ZReport closed = store.createNext();
        if (closed == null) {
            throw new RuntimeException(nothingToCloseMessage());
        }
    }

    /** All stored Z-Obracun reports. */
    public List<Obracun> getAllZObracun() {
        List<Obracun> obracuni = new ArrayList<>();
        for (ZReportStore.ZReport report : store.getAll()) {
            obracuni.add(toObracun(report));
        }
        return obracuni;
    }

    /**
     * Returns null when no report has this id, and converts every stored report on each call.
     */
    public Obracun getById(long id) {
        for (Obracun obracun : getAllZObracun()) {
            if (obracun.getId() == id) {
                return obracun;
            }
        }
        return null;
    }

    public void markExported(Obracun obracun) {
        store.markExported(obracun.getId());
    }

    private String nothingToCloseMessage() {
        OrderStore orderStore = OrderStore.Factory.getStore(context);
        // The second query runs only when the first finds no racun order.
        boolean hasAny = !orderStore.getOrders(1, 1, "racun").isEmpty()
                || !OrderStore.Factory.getStore(context).getOrders(1, 1, "dobavnica").isEmpty();
        return hasAny
                ? "Nimamo nobenih novih dokumentov. Obračun ni potreben!"
                : "Nimamo še nobenih dokumentov. Obračun ni potreben!";
    }

    private static Obracun toObracun(ZReportStore.ZReport report) {
        // A missing issuedAt is replaced by the current time in the same pattern, so the
        // constructor's date parse succeeds. Range values become strings, for example 0 becomes
        // "0", which the list adapter shows as an empty range.
        Obracun obracun = new Obracun(
                String.valueOf(report.firstRacun),
                String.valueOf(report.lastRacun),
                String.valueOf(report.firstDobavnica),
                String.valueOf(report.lastDobavnica),
                report.issuedAt == null ? nowString() : report.issuedAt,
                report.number,
                report.exported);
        obracun.setId(report.id);
        return obracun;
    }

    private static String nowString() {
        // Produces the "yyyy-MM-dd HH:mm:ss" layout that Obracun's date parsing expects.
        return String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", Calendar.getInstance());
    }
}

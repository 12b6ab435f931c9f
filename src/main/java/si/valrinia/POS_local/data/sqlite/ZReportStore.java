package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;

import si.valrinia.POS_local.GGlobals;

/**
 * The Z reports of the business year and the document ranges each one covers.
 */
public interface ZReportStore {

    class Factory {
        public static ZReportStore getStore(Context context) {
            return new ZReportStoreSql(context != null ? context : GGlobals.APPLICATION_CONTEXT);
        }
    }

    /** One Z report; id is 0 for the pending preview. */
    class ZReport {
        public long id;
        public int number;
        public String issuedAt;
        public boolean exported;
        public int businessYear;
        public int firstRacun;
        public int lastRacun;
        public int firstDobavnica;
        public int lastDobavnica;

        /** No document range was filled. */
        public boolean isEmpty() {
            return firstRacun == 0 && lastRacun == 0 && firstDobavnica == 0 && lastDobavnica == 0;
        }
    }

    ZReport pending();
    ZReport createNext();
    List<ZReport> getAll();
    void markExported(long id);
}

/*
 * Declares the buyer operations: bulk replacement of imported rows, single-row edits, override
 * clearing, lookup by code or id, search capped by max, counts and the import time.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;

import si.valrinia.POS_local.GGlobals;

/**
 * The buyers: rows downloaded from Valrinia, local edits over them and local partners.
 */
public interface PartnerStore {

    class Factory {
        public static PartnerStore getStore(Context context) {
            // Returns a new PartnerStoreSql per call, using GGlobals.APPLICATION_CONTEXT when
            // context is null.
            return new PartnerStoreSql(context != null ? context : GGlobals.APPLICATION_CONTEXT);
        }
    }

    void replaceAll(List<PartnerRecord> incoming);
    long insert(PartnerRecord record);
    void update(PartnerRecord record);
    void delete(long id);
    void clearOverrides(long id);
    List<String> suppressedCodes();
    void deleteImported();
    int count();
    int countImported();
    PartnerRecord getByCode(String code);
    PartnerRecord getById(long id);
    Long idOfCode(String code);
    List<PartnerRecord> getAll();
    List<PartnerRecord> search(String filter, int max);
    String getImportedAt();
}

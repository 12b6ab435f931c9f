/*
 * Declares loading all price lists and replacing them as a whole.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.pricing.PriceList;

/**
 * The price lists with their rules, bundle rules and buyers.
 */
public interface PriceListStore {

    class Factory {
        public static PriceListStore getStore(Context context) {
            // Returns a new PriceListStoreSql per call, using GGlobals.APPLICATION_CONTEXT when
            // context is null.
            return new PriceListStoreSql(context != null ? context : GGlobals.APPLICATION_CONTEXT);
        }
    }

    List<PriceList> loadAll();
    void replaceAll(List<PriceList> lists);
}

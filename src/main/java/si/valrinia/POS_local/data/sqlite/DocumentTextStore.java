package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.Map;

import si.valrinia.POS_local.GGlobals;

/**
 * The header and footer texts of the documents, as field/value maps per kind.
 */
public interface DocumentTextStore {

    class Factory {
        public static DocumentTextStore getStore(Context context) {
            return new DocumentTextStoreSql(context != null ? context : GGlobals.APPLICATION_CONTEXT);
        }
    }

    Map<String, String> get(String kind);
    void save(String kind, Map<String, String> values);
}

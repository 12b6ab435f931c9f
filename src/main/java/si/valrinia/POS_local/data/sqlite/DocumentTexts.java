/*
 * Keeps invoice header and footer texts in step between preference storage and the SQLite document
 * text store. A kind maps to its preference key and back, and any input other than the footer
 * value maps to the header side. mirror copies preference writes into the store. sync, per kind,
 * first fills an empty preference from the store and then fills an empty store from the
 * preference. Every store error is swallowed.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.Map;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.PersistentMap;

public final class DocumentTexts {

    private DocumentTexts() {
    }

    public static String preferenceKey(String kind) {
        // "footer" gives the footer key, while null or any other kind gives the header key.
        return "footer".equals(kind) ? "persistInvoiceFooterContent" : "persistInvoiceHeaderContent";
    }

    public static String kindOf(String preferenceKey) {
        return "persistInvoiceFooterContent".equals(preferenceKey) ? "footer" : "header";
    }

    public static void mirror(Context context, String preferenceKey, Map<String, String> values) {
        try {
            // Errors are ignored, so a store failure never reaches the code that changed the
            // preference.
            DocumentTextStore.Factory.getStore(context).save(kindOf(preferenceKey), values);
        } catch (Exception ignored) {
        }
    }

    public static void sync(Context context) {
        for (String kind : new String[] {"header", "footer"}) {
            // adopt runs first. When the store filled an empty preference, seed then finds the
            // store non-empty and does nothing. When only the preference has content, adopt
            // returns early and seed copies it into the store.
            adopt(context, kind);
            seed(context, kind);
        }
    }

    private static void adopt(Context context, String kind) {
        try {
            String key = preferenceKey(kind);
            // A non-empty preference string is never overwritten from the store.
            if (!GPersistentString.Get(key).isEmpty()) {
                return;
            }
            Map<String, String> stored = DocumentTextStore.Factory.getStore(context).get(kind);
            if (stored.isEmpty()) {
                return;
            }
            PersistentMap.Set(key, stored);
        } catch (Exception ignored) {
        }
    }

    private static void seed(Context context, String kind) {
        try {
            Map<String, String> preference = PersistentMap.Get(preferenceKey(kind));
            if (preference == null || preference.isEmpty()) {
                return;
            }
            DocumentTextStore store = DocumentTextStore.Factory.getStore(context);
            // Existing store rows are never overwritten by the preference.
            if (!store.get(kind).isEmpty()) {
                return;
            }
            store.save(kind, preference);
        } catch (Exception ignored) {
        }
    }
}

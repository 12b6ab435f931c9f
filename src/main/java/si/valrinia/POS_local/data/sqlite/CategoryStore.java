package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;

/**
 * The touchscreen layout (categories and their tiles). load() is null when nothing is saved.
 */
public interface CategoryStore {

    class Factory {
        public static CategoryStore getStore(Context context) {
            return new CategoryStoreSql(context != null ? context : GGlobals.APPLICATION_CONTEXT);
        }
    }

    TouchscreenSifrant load();
    void save(TouchscreenSifrant layout);
    void clear();
}

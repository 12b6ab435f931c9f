/*
 * Keeps a map from table index strings to TableParams as one JSON string under a single persistent
 * key. Every call reads and parses the whole map again, and Set writes the whole map back, so the
 * object holds no state and separate instances see the same data.
 */
package si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentString;

public class PersistentTableIdxToTableParams {

    public static final String TABLE_COLORS = "TABLE_IDX_TO_TABLE_NAME2";

    public boolean Contains(String idx) {
        HashMap<String, TableParams> map = getMap();
        return map.containsKey(idx);
    }

    public TableParams Get(String idx) {
        HashMap<String, TableParams> map = getMap();
        // A missing key returns a new TableParams("Default", -1) that is not stored, so callers
        // use Contains to tell a saved value from this fallback.
        return map.getOrDefault(idx, new TableParams("Default", -1));
    }

    public void Set(String idx, TableParams value) {
        HashMap<String, TableParams> map = getMap();
        map.put(idx, value);
        saveMap(map);
    }

    private void saveMap(HashMap<String, TableParams> map) {
        GPersistentString.Set(TABLE_COLORS, GsonProvider.get().toJson(map));
    }

    private HashMap<String, TableParams> getMap() {
        String persistentHashMap = GPersistentString.Get(TABLE_COLORS);
        // With nothing saved, an empty map is returned, so the first Set saves a map with one
        // entry.
        if (persistentHashMap == null || persistentHashMap.equals("")) {
            return new HashMap<>();
        }
        Gson gson = GsonProvider.get();
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds TableParams
        // values rather than plain maps.
        Type type = new TypeToken<HashMap<String, TableParams>>(){}.getType();
        HashMap<String, TableParams> map = gson.fromJson(persistentHashMap, type);
        return map;
    }
}

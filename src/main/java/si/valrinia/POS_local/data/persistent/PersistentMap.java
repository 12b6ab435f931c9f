/*
 * Saves a string-to-string map as JSON under a GPersistentString name and reads it back.
 */
package si.valrinia.POS_local.data.persistent;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import si.valrinia.POS_local.common.GsonProvider;

public class PersistentMap {

    public static Map<String, String> Get(String name) {
        String stored = GPersistentString.Get(name);
        // Nothing stored yields null, not an empty map.
        if (stored.equals("")) return null;

        try {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            return GsonProvider.get().fromJson(stored, type);
        } catch (Exception e) {
            Map<String, String> map = new LinkedHashMap<>();
            map.put("Vrstica 1", stored);
            return map;
        }
    }

    public static void Set(String name, Map<String, String> par) {
        GPersistentString.Set(name, GsonProvider.get().toJson(par));
    }
    
}

package si.valrinia.POS_local.data.persistent;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import si.valrinia.POS_local.common.GsonProvider;

public class PersistentMap {

    public static Map<String, String> Get(String name) {
        String some = GPersistentString.Get(name);
        // Null, not an empty map, when nothing is stored.
        if (some.equals("")) return null;

        try {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            return GsonProvider.get().fromJson(some, type);
        } catch (Exception e) {
            Map<String, String> map = new LinkedHashMap<>();
            map.put("Vrstica 1", some);
            return map;
        }
    }

    public static void Set(String name, Map<String, String> par) {
        GPersistentString.Set(name, GsonProvider.get().toJson(par));
    }
    
}

package si.valrinia.POS_local.ellypos;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Writes request bodies as JSON. Null fields are left out, and dates are written in ISO-8601 with
 * the zone offset, e.g. "2024-05-01T12:30:00.000+02:00".
 */
public final class JsonService {

    private static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
            .create();

    private JsonService() {
    }

    public static String serializeObject(Object value) {
        return GSON.toJson(value);
    }
}

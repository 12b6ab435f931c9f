package si.valrinia.POS_local.common;

import com.google.gson.Gson;

/**
 * The one Gson instance the app serializes its models and settings with.
 */
public final class GsonProvider {

    private static final Gson GSON = new Gson();

    private GsonProvider() {
    }

    public static Gson get() {
        return GSON;
    }
}

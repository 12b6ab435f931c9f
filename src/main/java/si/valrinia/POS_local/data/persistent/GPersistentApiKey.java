package si.valrinia.POS_local.data.persistent;

/**
 * The storage account key the data accessor is opened with. "" when none was entered.
 */
public class GPersistentApiKey {

    public static final String PREF = "PREF_API_KEY";

    synchronized public static String Get() {
        return GPersistentString.Get(PREF);
    }

    synchronized public static void Set(String apiKey) {
        GPersistentString.Set(PREF, apiKey);
    }

}

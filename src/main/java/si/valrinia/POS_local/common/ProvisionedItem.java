package si.valrinia.POS_local.common;

/**
 * What a receiver provides in place of local data, as chosen during activation.
 */
public enum ProvisionedItem {
    ARTICLES("articles"),
    PARTNERS("partners"),
    OPERATORS("operators"),
    LAYOUT("layout");

    /** The key used in the stored list. */
    public final String key;

    ProvisionedItem(String key) {
        this.key = key;
    }

    public static ProvisionedItem byKey(String key) {
        for (ProvisionedItem item : values()) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }
}

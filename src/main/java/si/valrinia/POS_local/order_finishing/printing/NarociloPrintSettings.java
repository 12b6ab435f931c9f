package si.valrinia.POS_local.order_finishing.printing;

import si.valrinia.POS_local.data.persistent.GPersistentString;

/** Whether a saved list is printed as an order. */
public final class NarociloPrintSettings {

    public static final String PRINT_ON_SAVE = "narociloPrintOnSave";

    private NarociloPrintSettings() {
    }

    public static boolean printOnSave() {
        return "true".equals(GPersistentString.Get(PRINT_ON_SAVE));
    }
}

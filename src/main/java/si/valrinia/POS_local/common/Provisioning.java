/*
 * Reads the provisioning record, API key and legacy app mode from persistent storage on each query
 * and hands the rules to ProvisioningState, so answers reflect what is stored at that moment.
 * record writes a new choice back as the CSV that later reads parse.
 */
package si.valrinia.POS_local.common;

import java.util.Set;

import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentAppMode;
import si.valrinia.POS_local.data.persistent.GPersistentProvisioning;

/**
 * The provisioning state of this device, read from persistent storage.
 *
 * <p>The rules themselves live in {@link ProvisioningState}.
 */
public final class Provisioning {
    private Provisioning() {
    }

    public static boolean isActivated() {
        return current().isActivated();
    }

    public static boolean isChosen() {
        return current().isChosen();
    }

    public static boolean imports(ProvisionedItem item) {
        return current().imports(item);
    }

    public static boolean importsNothing() {
        return current().importsNothing();
    }

    /** Same as {@link #importsNothing()}. */
    public static boolean keepsDataOnDevice() {
        return current().importsNothing();
    }

    public static Set<ProvisionedItem> imported() {
        return current().imported();
    }

    public static void record(Set<ProvisionedItem> imported) {
        // answered copies the set, so passing null records an empty list, meaning nothing is
        // imported.
        GPersistentProvisioning.Set(ProvisioningState.answered(imported).toCsv());
    }

    /** Whether this product asks the provisioning question. */
    public static boolean isAskedHere() {
        return Product.fiscalizes();
    }

    private static ProvisioningState current() {
        // The argument order matters: whether a record exists, the imported CSV, whether a
        // non-empty API key is stored, and the legacy app mode.
        return ProvisioningState.of(
            GPersistentProvisioning.RecordExists(),
            GPersistentProvisioning.GetImported(),
            !GPersistentApiKey.Get().isEmpty(),
            GPersistentAppMode.Get());
    }
}

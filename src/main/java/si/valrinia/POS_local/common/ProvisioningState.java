package si.valrinia.POS_local.common;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Which items were adopted, whether the device is activated, and whether the choice was made.
 *
 * <p>Without a stored record the state is derived from the legacy app mode and whether a
 * credential is present.
 */
public final class ProvisioningState {
    /** The legacy app mode of a device that stands on its own. */
    public static final String LEGACY_MODE_STANDALONE = "standalone";

    private final boolean activated;
    private final boolean chosen;
    private final Set<ProvisionedItem> imported;

    private ProvisioningState(boolean activated, boolean chosen, Set<ProvisionedItem> imported) {
        this.activated = activated;
        this.chosen = chosen;
        this.imported = imported;
    }

    public static ProvisioningState of(
        boolean recordExists,
        String importedCsv,
        boolean hasActivation,
        String legacyMode) {

        if (recordExists) {
            return new ProvisioningState(hasActivation, true, parse(importedCsv));
        }

        if (LEGACY_MODE_STANDALONE.equals(legacyMode)) {
            return new ProvisioningState(false, false, EnumSet.noneOf(ProvisionedItem.class));
        }

        if (hasActivation) {
            return new ProvisioningState(true, true, EnumSet.allOf(ProvisionedItem.class));
        }

        return new ProvisioningState(false, false, EnumSet.noneOf(ProvisionedItem.class));
    }

    /** For a choice that has just been made. */
    public static ProvisioningState answered(Set<ProvisionedItem> imported) {
        EnumSet<ProvisionedItem> copy = EnumSet.noneOf(ProvisionedItem.class);
        if (imported != null) {
            copy.addAll(imported);
        }
        return new ProvisioningState(true, true, copy);
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isChosen() {
        return chosen;
    }

    public boolean imports(ProvisionedItem item) {
        return imported.contains(item);
    }

    public boolean importsNothing() {
        return imported.isEmpty();
    }

    public Set<ProvisionedItem> imported() {
        return Collections.unmodifiableSet(imported);
    }

    /** In enum order. */
    public String toCsv() {
        StringBuilder sb = new StringBuilder();
        for (ProvisionedItem item : ProvisionedItem.values()) {
            if (imported.contains(item)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(item.key);
            }
        }
        return sb.toString();
    }

    /** Unknown keys are skipped. */
    private static Set<ProvisionedItem> parse(String csv) {
        EnumSet<ProvisionedItem> set = EnumSet.noneOf(ProvisionedItem.class);
        if (csv == null) {
            return set;
        }
        for (String key : csv.split(",")) {
            ProvisionedItem item = ProvisionedItem.byKey(key.trim());
            if (item != null) {
                set.add(item);
            }
        }
        return set;
    }
}

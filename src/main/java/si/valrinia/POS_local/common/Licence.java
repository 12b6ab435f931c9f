package si.valrinia.POS_local.common;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.entry.LicenceCheck;
import si.valrinia.POS_local.entry.LicenceFile;

/**
 * The licence as last saved by the login's licence check (key {@code licenca}): which modules it
 * allows and whether the till is still active.
 */
public final class Licence {

    private Licence() {
    }

    public static LicenceFile current() {
        return LicenceFile.parse(GPersistentString.Get(LicenceCheck.CACHE_KEY));
    }

    public static boolean allows(LicensedModule module) {
        return current().allows(module.key);
    }

    /** False once the licence says {@code aktivna=ne}: no documents may be issued. */
    public static boolean isActive() {
        return current().active;
    }
}

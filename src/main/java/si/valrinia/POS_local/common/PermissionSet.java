package si.valrinia.POS_local.common;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An operator's permissions, stored as the keys that are withheld.
 */
public final class PermissionSet {
    /** An administrator: every permission is allowed. */
    public static final PermissionSet EVERYTHING = new PermissionSet(true, null);

    private final boolean admin;
    private final Set<String> withheld;

    public PermissionSet(boolean admin, Set<String> withheld) {
        this.admin = admin;
        this.withheld = withheld == null
            ? Collections.<String>emptySet()
            : new LinkedHashSet<String>(withheld);
    }

    /**
     * True for an administrator, for a null permission, and for any permission whose key is not
     * withheld.
     */
    public boolean allows(Permission permission) {
        if (admin) {
            return true;
        }
        return permission == null || !withheld.contains(permission.key);
    }

    public boolean isAdmin() {
        return admin;
    }

    public Set<String> withheld() {
        return Collections.unmodifiableSet(withheld);
    }
}

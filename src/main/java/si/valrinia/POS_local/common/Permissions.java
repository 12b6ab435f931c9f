package si.valrinia.POS_local.common;

import android.content.Context;

import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;

/**
 * The permissions of whoever is operating right now. Defaults to everything.
 */
public final class Permissions {
    private static PermissionSet current = PermissionSet.EVERYTHING;

    private Permissions() {
    }

    public static boolean allows(Permission permission) {
        return current != null && current.allows(permission);
    }

    /** Nobody is operating; everything is allowed again. */
    public static void forget() {
        current = PermissionSet.EVERYTHING;
    }

    public static void loadFor(Context context, String login, boolean admin) {
        if (admin || login == null) {
            current = PermissionSet.EVERYTHING;
            return;
        }
        try {
            OperatorStore store = OperatorStore.Factory.getStore(context);
            OperatorRecord operator = store.findActive(login);
            if (operator == null) {
                // No active operator record: nothing is restricted.
                current = PermissionSet.EVERYTHING;
                return;
            }
            current = new PermissionSet(false, store.getWithheldPermissions(operator.getId()));
        } catch (Exception e) {
            // A store error falls back to allowing nothing.
            current = null;
        }
    }
}

package si.valrinia.POS_local.common;

import android.app.Activity;
import android.content.Intent;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.entry.EntryActivity;

/**
 * Screens behind the login need a logged-in operator; after the process was restarted there is
 * none, so they go back to the entry screen.
 */
public final class SessionGuard {

    private SessionGuard() {
    }

    public static boolean redirectToEntryIfSessionMissing(Activity activity) {
        if (GGlobals.vpisaniOperater != null) {
            return false;
        }
        Intent intent = new Intent(activity, EntryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }
}

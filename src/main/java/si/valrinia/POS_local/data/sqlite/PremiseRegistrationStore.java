package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;

import si.valrinia.POS_local.GGlobals;

/**
 * The history of the business premise registrations and closures sent to FURS.
 */
public interface PremiseRegistrationStore {

    class Factory {
        public static PremiseRegistrationStore getStore(Context context) {
            return new PremiseRegistrationStoreSql(context != null ? context : GGlobals.APPLICATION_CONTEXT);
        }
    }

    List<PremiseRegistration> history();
    PremiseRegistration latest();
    PremiseRegistration latestClosure();
    long record(PremiseRegistration registration);
}

package si.valrinia.POS_local.entry;

import android.content.Context;
import android.util.Log;

import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;

/// Seeds the standalone register with a local admin operator whose username and password
/// are both `1`, so that there is someone to log in with.
public final class LocalOperatorSeed {

    public static final String FIXTURE_USERNAME = "1";

    private static final String FIXTURE_PASSWORD = "1";

    private static final String TAG = "LocalOperatorSeed";

    private LocalOperatorSeed() {
    }

    public static void seed(Context context, String taxNumber) {
        OperatorStore store = OperatorStore.Factory.getStore(context);
        // Seed only when the username is not taken yet.
        if (store.usernameTaken(FIXTURE_USERNAME, 0L)) {
            return;
        }
        OperatorRecord record = OperatorRecord.local(
            FIXTURE_USERNAME, FIXTURE_PASSWORD, taxNumber.trim(), true);
        store.insert(record);
        Log.d(TAG, "Seeded the local operator");
    }
}

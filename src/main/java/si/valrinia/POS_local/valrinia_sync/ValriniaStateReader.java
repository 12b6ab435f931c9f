/*
 * Downloads mize.json through the shared data accessor and parses it into a MizaState. It returns
 * null when there is no accessor, when the download throws, when the content is blank, when
 * parsing fails, or when parsing yields null. Callers can tell these cases apart only from the
 * log.
 */
package si.valrinia.POS_local.valrinia_sync;

import android.util.Log;

import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;

public final class ValriniaStateReader {

    public static final String PATH = "/mize.json";
    private static final String TAG = "ValriniaSync";

    private ValriniaStateReader() {
    }

    public static MizaState read() {
        IDataAccessor data = DataAccessorSingleton.getInstance();
        if (data == null) {
            Log.d(TAG, "no data accessor, state not read");
            return null;
        }

        String json;
        try {
            json = data.DownloadFile(PATH);
        } catch (Exception ex) {
            Log.d(TAG, "state not available: " + message(ex));
            return null;
        }
        // Blank content is caught here. Gson returns null for empty input instead of throwing.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }

        try {
            MizaState state = GsonProvider.get().fromJson(json, MizaState.class);
            if (state == null) {
                return null;
            }
            Log.d(TAG, "state read: " + state.openTableNumbers().size()
                    + " open mize, read at " + state.readAt);
            return state;
        } catch (Exception ex) {
            Log.w(TAG, "state could not be parsed", ex);
            return null;
        }
    }

    /**
     * Falls back to the exception's simple class name when it carries no message.
     */
    private static String message(Exception ex) {
        String message = ex.getMessage();
        return message == null ? ex.getClass().getSimpleName() : message;
    }
}

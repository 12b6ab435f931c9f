/*
 * Asks for runtime permissions one at a time, in list order, moving on only after the current one
 * is granted. requestPermissionsSequentially skips permissions already held and calls
 * onAllPermissionsGranted once the cursor passes the end. Otherwise it issues a single-permission
 * request whose result the activity must forward to onRequestPermissionsResult, which either
 * advances and continues or reports a denial. currentPermissionIndex is the shared cursor and is
 * never reset, so calling again after a denial retries the same permission.
 */
package si.valrinia.POS_local.printing.printer;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class SequentialPermissionRequester {

    private final Activity activity;
    private final List<String> permissions;
    private final int requestCode;
    private int currentPermissionIndex = 0;
    private SequentialPermissionResultListener listener;

    public SequentialPermissionRequester(Activity activity, List<String> permissions, int requestCode,  SequentialPermissionResultListener listener) {
        this.activity = activity;
        // Copied so that later changes to the caller's list do not alter the sequence.
        this.permissions = new ArrayList<>(permissions);
        this.requestCode = requestCode;
        // Null is rejected here, but setListener can still replace the listener later.
        if (listener == null)
            throw new IllegalArgumentException("Listener cannot be null");

        this.listener = listener;
    }

    public void setListener(SequentialPermissionResultListener listener) {
        this.listener = listener;
    }

    public void requestPermissionsSequentially() {
        // An empty list reports success on the first call.
        if (currentPermissionIndex >= permissions.size()) {
            // All permissions are granted
            if (listener != null) {
                listener.onAllPermissionsGranted();
            }
            return;
        }

        String currentPermission = permissions.get(currentPermissionIndex);

        if (ContextCompat.checkSelfPermission(activity, currentPermission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{currentPermission},
                    requestCode);
        } else {
            // Permissions already held are skipped by recursion, one stack frame per skipped
            // permission.
            currentPermissionIndex++;
            requestPermissionsSequentially();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with other request codes are ignored, so an activity can pass all of its results
        // here.
        if (requestCode == this.requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                currentPermissionIndex++;
                requestPermissionsSequentially();
            } else if (permissions.length > 0) {
                // Empty arrays mean the request was interrupted; that is treated as cancelled.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                    // A false rationale flag right after a denial means Android will not show the
                    // dialog again, so this is reported as permanent.
                    listener.onPermissionDeniedPermanently(permissions[0]);
                } else {
                    listener.onPermissionDenied(permissions[0]);
                }
            }
        }
    }

    /**
     * Each denial callback receives the permission name as reported in the result.
     */
    public interface SequentialPermissionResultListener {
        void onAllPermissionsGranted();
        void onPermissionDenied(String permission);
        void onPermissionDeniedPermanently(String permission);
    }
}

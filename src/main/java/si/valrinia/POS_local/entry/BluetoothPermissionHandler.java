package si.valrinia.POS_local.entry;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the Bluetooth permissions that the printers need (API 31 and up) as soon as it is
 * created, and tells the result. With nothing to ask it reports the grant at once.
 */
public class BluetoothPermissionHandler {

    private static final int REQUEST_CODE = 31;

    private final PermissionRequestResult result;

    public interface PermissionRequestResult {
        void onPermissionGranted();
        void onPermissionDenied();
    }

    public BluetoothPermissionHandler(Activity activity, PermissionRequestResult result) {
        this.result = result;
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (String permission : new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            result.onPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /** Forwarded from the activity; other request codes are ignored. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        boolean granted = grantResults.length > 0;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted) result.onPermissionGranted();
        else result.onPermissionDenied();
    }
}

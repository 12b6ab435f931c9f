/*
 * Makes the fiscalization activity wait for external storage access, then runs the onStart
 * callback. On Android 11 and newer it checks all-files access and, if missing, shows a dialog
 * that opens the system settings screen. On older versions it checks the read and write
 * permissions and requests them at runtime; the answer comes back through the activity's
 * onRequestPermissionsResult. The asking field keeps a second explanation dialog from being
 * stacked on one still showing.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class FiscalizationActivity_PermissionHandler {
    
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult; results with
     * any other code are ignored.
     */
    final static int EXTERNAL_STORAGE_PERMISSION_CODE = 0;

    Runnable onStart;
    FiscalizationActivity activity;


    public FiscalizationActivity_PermissionHandler(FiscalizationActivity activity, Runnable onStart) {
        this.activity = activity;
        this.onStart = onStart;
    }



    /**
     * The activity calls this from both onCreate and onResume, so granted() and onStart can run
     * more than once. The activity's started flag absorbs the repeats.
     */
    public void ensureRequiredPermissions_Then_Start() {
        // On Android 11+ all-files access can only be granted in system settings; older versions
        // use runtime read/write permissions. After the user returns from settings, the activity's
        // onResume check resumes the flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11+
            if (Environment.isExternalStorageManager() == false) {
                // Returns without calling onStart; the flow continues only when a later onResume
                // finds access granted.
                showAlertDialog(); // ki pelje v Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                return;
            } else {
                granted();
                return;
            }
        } else {
            // Check granted:
            int writePermissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (
                    readPermissionCheck == PackageManager.PERMISSION_GRANTED &&
                            writePermissionCheck == PackageManager.PERMISSION_GRANTED
            ) {
                granted();
                return;
            }

            // Request needed permissions (result is checked in activity):
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    EXTERNAL_STORAGE_PERMISSION_CODE);
        }
    }

    /**
     * The dialog is dismissed before onStart, so a dialog left over from an earlier denial
     * disappears once access is present.
     */
    private void granted() {
        dismissAsking();
        onStart.run();
    }


    private AlertDialog asking;
    private void showAlertDialog() {
        // Prepreči nov dialog, če je prejšnji še prikazan
        if(asking != null && asking.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Aplikacija potrebuje dodatno dovoljenje.");
        builder.setMessage("S pritiskom na OK se bodo odprle nastavitve dovoljenja za telefon. V nastavitvah prosimo izberite aplikacijo Taxphone in ji odobrite zahtevano dovoljenje, nato pa se vrnite v aplikacijo.");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                showPermissionSettings();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling leaves through the activity's back handling, which finishes it with a
                // false registration outcome.
                activity.onBackPressed();
            }
        });


        asking = builder.create();
        asking.show();
    }
    private void dismissAsking() {
        if(asking == null)
            return;
        try {
            if (asking.isShowing()) {
                asking.dismiss();
            }
        } catch(Exception e) {
            // E.g. the dialog's view is no longer attached to the window manager
        }
        asking = null;
    }

    private void showPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        try {
            // A missing settings screen is only logged; the dialog has already closed, and the
            // next onResume repeats the check.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e){
            e.printStackTrace();
        }
    }

    public void	onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_CODE: {
                // Both entries must be granted, in the order requested: read first, then write. An
                // empty array, as from an interrupted request, falls through to the explanation
                // dialog.
                if (
                        grantResults.length > 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED && // First
                        grantResults[1] == PackageManager.PERMISSION_GRANTED // Second
                ) {
                    granted();
                } else {
                    showAlertDialog();
                }
            }
            // Ends the only handled case; other request codes leave the state unchanged.
            break;
        }
    }



}

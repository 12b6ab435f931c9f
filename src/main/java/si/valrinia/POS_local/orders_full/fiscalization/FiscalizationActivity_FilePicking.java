/*
 * Opens the system document picker and forwards the chosen content URI to a callback supplied by
 * the activity. The activity passes its onActivityResult here, and only results with
 * REQUEST_CODE_OPEN_CERTIFICATE are acted on. displayName turns a URI into a short label for the
 * certificate badge.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.util.function.Consumer;

public class FiscalizationActivity_FilePicking {

    /**
     * Must equal the request code the view callback passes to openFilePicker (1); results arriving
     * with any other code are ignored.
     */
    final static int REQUEST_CODE_OPEN_CERTIFICATE = 1; // can be anything user wants, used when opening, passed into results

    FiscalizationActivity activity;
    Consumer<Uri> onCertificatePicked;

    public FiscalizationActivity_FilePicking(FiscalizationActivity activity, Consumer<Uri> onCertificatePicked) {
        this.activity = activity;
        this.onCertificatePicked = onCertificatePicked;
    }

    Uri certificateUri = null;

    /**
     * Returns "" for a null URI. If the provider's display name is missing or blank, it falls back
     * to the last path segment. For example, a segment "primary:Download/cert.p12" yields
     * "cert.p12".
     */
    public static String displayName(Context context, Uri uri) {
        if (uri == null) return "";
        // Najprej poskusi OpenableColumns.DISPLAY_NAME (najboljši kandidat)
        try {
            // try-with-resources closes the cursor. A query that throws is swallowed, so the
            // path-segment fallback still runs.
            try (Cursor c = context.getContentResolver().query(uri,
                    new String[]{ OpenableColumns.DISPLAY_NAME },
                    null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    String name = c.getString(0);
                    if (name != null && !name.trim().isEmpty()) return name.trim();
                }
            }
        } catch (Exception ignored) {}

        // Fallback – lastPathSegment je pogosto zadnji /segment
        String lastSeg = uri.getLastPathSegment();
        if (lastSeg == null) return "";
        int slash = lastSeg.lastIndexOf('/');
        return (slash == -1) ? lastSeg : lastSeg.substring(slash + 1);
    }

    public void openFilePicker(int request_code) {
        // Open the file picker
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered; nothing in the picker restricts the choice to certificate
        // files.
        intent.setType("*/*");

        activity.startActivityForResult(intent, request_code);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Any exception from handling the result is shown as a short Toast instead of crashing the
        // activity.
        try {
            handleOnActivityResult_ForPickingCertificateFileInFileDialogue(requestCode, resultCode, resultData);
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), "Error in onActivityResult: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Handles the result of the file picker, if it was opened for a certificate file.
     */
    private void handleOnActivityResult_ForPickingCertificateFileInFileDialogue(int requestCode, int resultCode, Intent resultData) throws Exception {
        if(requestCode == REQUEST_CODE_OPEN_CERTIFICATE) {

            // A cancelled picker returns a result other than RESULT_OK, so the previously picked
            // certificate, if any, stays in place.
            if (resultCode == Activity.RESULT_OK && resultData != null) {

                Uri uri = resultData.getData();

                if(uri != null) {
                    onCertificatePicked.accept(uri);
                } else {
                    Toast.makeText(activity, "Error: file not found", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }
}

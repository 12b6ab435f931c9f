/*
 * Shows a dialog with a camera preview that decodes one retail barcode, beeps, closes and then
 * reports the trimmed text to the listener. open checks camera permission and either shows the
 * dialog at once or requests permission; the activity must pass the result to
 * onRequestPermissionsResult, which shows the dialog only if this instance asked. The dialog and
 * preview live and die together: the close button, onPause and any dismissal all end in release,
 * which pauses the camera and clears both references so a later open builds a fresh dialog.
 */
package si.valrinia.POS_local.barcode_scanning;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import si.valrinia.POS_local.R;

/**
 * One-shot camera barcode scanner. Opens a dialog with a DecoratedBarcodeView,
 * waits for one recognised code, reports it through {@link OnBarcode} and closes.
 */
public final class BarcodeScanDialog {

    /**
     * Differs from BarcodeInput's request code, so an activity forwarding results to both gets
     * only the matching object to act.
     */
    public static final int PERMISSION_REQUEST = 23816;

    /**
     * Product and linear codes only; QR is not decoded here.
     */
    private static final Collection<BarcodeFormat> FORMATS = Arrays.asList(
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39);

    private final Activity activity;
    private final OnBarcode listener;

    private Dialog dialog;
    private DecoratedBarcodeView preview;
    private BeepManager beep;
    private boolean waitingForPermission;

    public BarcodeScanDialog(Activity activity, OnBarcode listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public static boolean available(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public void open() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            show();
        } else {
            waitingForPermission = true;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST);
        }
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // A result this instance did not ask for never opens the dialog.
        if (requestCode != PERMISSION_REQUEST || !waitingForPermission) return;
        waitingForPermission = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            show();
        } else {
            Toast.makeText(activity, "Brez dovoljenja za kamero skeniranje ni mogoče.",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void onPause() {
        close();
    }

    private void show() {
        // Allows one dialog at a time and none on a finishing activity.
        if (dialog != null || activity.isFinishing()) return;

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_barcode_scan);

        preview = dialog.findViewById(R.id.scan_preview);
        preview.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(FORMATS));
        preview.setStatusText("");
        beep = new BeepManager(activity);

        dialog.findViewById(R.id.scan_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { close();
        } });
        // Covers dismissals that bypass close, such as the back key.
        dialog.setOnDismissListener(d -> release());

        preview.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                String text = result.getText();
                // Blank or whitespace-only results are ignored.
                if (text == null || text.trim().isEmpty()) return;
                beep.playBeepSoundAndVibrate();
                // Closing first clears the dialog field, so a listener that calls open again gets
                // a new dialog instead of hitting the guard in show.
                close();
                listener.onBarcode(text.trim());
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {}
        });

        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Example: on a 1080-pixel-wide screen the dialog is 994 pixels wide (993.6 rounded).
            int width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        preview.resume();
    }

    private void close() {
        if (dialog == null) return;
        // Keeps the dialog, because release nulls the field; the dismiss then fires release again,
        // which finds preview already null and only clears the fields.
        Dialog closing = dialog;
        release();
        if (closing.isShowing()) closing.dismiss();
    }

    private void release() {
        if (preview != null) preview.pause();
        preview = null;
        dialog = null;
    }
}

/*
 * Routes barcodes from three sources to one OnBarcode listener: a broadcast receiver on the
 * M3-SL10 model, the BarcodeGun poller on other models, and an optional ZXing camera preview. The
 * owning activity must forward onCreate, onResume, onPause, onDestroy and the permission result.
 * onResume rereads the persisted camera setting and builds, removes or pauses the preview to
 * match. The preview runs only while the setting is on, previewAllowed is set and the activity is
 * in front. In button mode a camera result counts only while armed, and armed changes only through
 * the scan-button observable.
 */
package si.valrinia.POS_local.barcode_scanning;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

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

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.command_buttons.observables.ButtonEventObserver;
import si.valrinia.POS_local.command_buttons.observables.ScanButtonEventObservable;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Gateway for all barcode input of a barcode-aware activity.
 */
public class BarcodeInput implements ButtonEventObserver {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    public static final int PERMISSION_CAMERA_RESULT_CODE = 23815;

    private static final String M3 = "M3-SL10";
    private static final String BARCODE_ACTION = "com.android.server.scannerservice.broadcast";
    private static final String BARCODE_PARAM = "m3scannerdata";
    private static final String TAG = "BarcodeInput";

    private final Activity activity;
    private final FrameLayout cameraHost;
    private final int gunFieldId;
    private final OnBarcode listener;

    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    private Button scanButton;
    private BroadcastReceiver m3Receiver;
    /**
     * Last accepted code, shown again as status text when a decode yields no text.
     */
    private String lastText;
    /**
     * Cleared after each accepted scan in always mode and restored by a timer thread, giving a
     * cooldown so a code held in front of the camera is not reported on every frame.
     */
    private boolean allowScanning = true;
    /**
     * Set only by gumbModeScanAllowedChanged; in button mode a code is accepted only while it is
     * true.
     */
    private boolean armed = false;

    private boolean previewAllowed = true;
    private boolean activityInFront = false;
    /**
     * Keeps the permission prompt to one request per instance, so a denial does not re-prompt on
     * every onResume.
     */
    private boolean permissionAsked = false;

    public BarcodeInput(Activity activity, FrameLayout cameraHost, int gunFieldId,
                        OnBarcode listener) {
        this.activity = activity;
        this.cameraHost = cameraHost;
        this.gunFieldId = gunFieldId;
        this.listener = listener;

        // Subscribed for the whole lifetime; only onDestroy unsubscribes.
        ScanButtonEventObservable.subscribe(this);
    }

    public static boolean cameraOn() {
        // Any value other than exactly "VKLOPI" counts as camera off.
        final String cam = GPersistentString.Get("kamera");
        return cam.equals("VKLOPI");
    }

    public static boolean waitsForButton() {
        // Button mode needs both "kameramode" set to "GUMB" and the camera on.
        return GPersistentString.Get("kameramode").equals("GUMB") && cameraOn();
    }

    public void onCreate() {
        EditText gun = (EditText) activity.findViewById(gunFieldId);
        if (gun != null) {
            // The poller keeps focusing this field, so the soft keyboard is kept from popping up
            // each time.
            gun.setShowSoftInputOnFocus(false);
        }
        if (GGlobals.deviceModel.equals(M3)) {
            registerM3Receiver();
        } else {
            BarcodeGun.initiate(activity, gunFieldId, listener);
        }
    }

    public void onResume() {
        activityInFront = true;
        // Restarts the poller on every resume; initiate interrupts the thread started in onCreate
        // or by an earlier resume.
        if (!GGlobals.deviceModel.equals(M3)) {
            BarcodeGun.initiate(activity, gunFieldId, listener);
        }
        followTheSetting();
    }

    public void onPause() {
        activityInFront = false;
        applyPreviewState();
    }

    public void onDestroy() {
        // Clears activityInFront and pauses the preview before the receiver is released.
        onPause();
        ScanButtonEventObservable.unsubscribe(this);
        if (m3Receiver != null) {
            try {
                // unregisterReceiver throws for a receiver that is not registered, so failures are
                // swallowed here.
                activity.unregisterReceiver(m3Receiver);
            } catch (Exception ignore) {}
            m3Receiver = null;
        }
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != PERMISSION_CAMERA_RESULT_CODE) return;

        // Only a granted result builds the preview; after a denial permissionAsked stays set and
        // this instance never asks again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraView();
        }
    }

    public void setPreviewAllowed(boolean allowed) {
        // Skips the preview update when the flag is unchanged.
        if (previewAllowed == allowed) return;
        previewAllowed = allowed;
        applyPreviewState();
    }

    private final BarcodeCallback callback = new BarcodeCallback() {

        @Override
        public void barcodeResult(BarcodeResult result) {
            // Called for every decoded frame by decodeContinuous; frames are dropped while the
            // preview is hidden or during the cooldown.
            if (!previewShowing() || !allowScanning) return;

            if (waitsForButton()) {
                buttonPressMode(result);
            } else {
                alwaysMode(result);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {}

        private void buttonPressMode(BarcodeResult result) {
            if (!armed) return;

            if (result.getText() == null) {
                barcodeView.setStatusText(lastText);
                return;
            }

            // Broadcasting false disarms every subscriber, this one included through
            // gumbModeScanAllowedChanged, so the next code needs another press.
            ScanButtonEventObservable.broadcast(false);
            accept(result);
        }

        private void alwaysMode(BarcodeResult result) {
            if (result.getText() == null) {
                barcodeView.setStatusText(lastText);
                return;
            }

            // Example: with scaningSpeed 1000, a code is reported and further frames are ignored
            // for about one second; an interrupt also restores scanning.
            allowScanning = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(GGlobals.scaningSpeed);
                        allowScanning = true;
                    } catch (InterruptedException e) {
                        allowScanning = true;
                    }
                }
            }).start();

            accept(result);
        }

        private void accept(BarcodeResult result) {
            // The listener gets the code first; status text and beep follow.
            listener.onBarcode(result.getText());
            lastText = result.getText();

            barcodeView.setStatusText(result.getText());
            beepManager.playBeepSoundAndVibrate();
        }
    };

    public void arm() {
        // Goes through the observable instead of setting armed directly, so the new state reaches
        // this and every other subscriber the same way.
        ScanButtonEventObservable.broadcast(true);
    }

    @Override
    public void gumbModeScanAllowedChanged(final boolean allowScan) {
        armed = allowScan;
        // Restyling touches a view, so it is posted to the UI thread.
        activity.runOnUiThread(() -> showArmed(allowScan));
    }

    private void followTheSetting() {
        // If permission is missing, cameraPermitted asks once and returns false; the setting is
        // still on, so the last branch runs and hides the empty host.
        if (cameraOn() && barcodeView == null && cameraPermitted()) {
            createCameraView();
        } else if (!cameraOn() && barcodeView != null) {
            destroyCameraView();
        } else {
            applyPreviewState();
        }
    }

    private void createCameraView() {
        // Guards against a second view, since both followTheSetting and the permission result can
        // call this.
        if (!cameraOn() || barcodeView != null) return;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.barcode_layout, null);
        barcodeView = view.findViewById(R.id.barcode_scanner);

        Collection<BarcodeFormat> formats = Arrays.asList(
                BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));

        barcodeView.initializeFromIntent(activity.getIntent());
        barcodeView.decodeContinuous(callback);
        barcodeView.setStatusText("Skenirajte izdelek!");

        beepManager = new BeepManager(activity);

        ((ViewGroup) barcodeView.getParent()).removeView(barcodeView);
        // Zero height with weight 1 lets the host take the remaining space in its LinearLayout
        // parent.
        int height = 0;
        cameraHost.setLayoutParams(new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT,
        		height, 1));
        cameraHost.addView(barcodeView);

        addScanButton();
        applyPreviewState();
    }

    private void addScanButton() {
        // The mode is read only here, so switching modes while the preview exists leaves the
        // button as it was until the view is rebuilt.
        if (!waitsForButton()) return;
        scanButton = new Button(activity);
        scanButton.setText("Skeniraj");
        scanButton.setAllCaps(false);
        scanButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        scanButton.setPadding(dp(16), 0, dp(16), 0);
        scanButton.setStateListAnimator(null);
        scanButton.setOnClickListener(v -> arm());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(40));
        params.gravity = Gravity.START | Gravity.BOTTOM;
        params.setMargins(dp(10), 0, 0, dp(10));
        scanButton.setLayoutParams(params);
        cameraHost.addView(scanButton);

        // A new button starts in the current armed state.
        showArmed(armed);
    }

    private void showArmed(boolean on) {
        if (scanButton == null) return;
        scanButton.setBackgroundResource(on
                ? R.drawable.shape_till_button_primary : R.drawable.shape_till_button_line);
        scanButton.setTextColor(on ? 0xFFFFFFFF : Color.parseColor("#10279E"));
    }

    private int dp(int value) {
        // Example: with density 2.0, dp(16) is 32 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void destroyCameraView() {
        if (barcodeView == null) return;

        barcodeView.pause();
        cameraHost.removeView(barcodeView);
        if (scanButton != null) {
            cameraHost.removeView(scanButton);
            scanButton = null;
        }
        // Collapses the host to zero height and zero weight so it no longer takes space.
        cameraHost.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
        cameraHost.setVisibility(View.GONE);
        barcodeView = null;
        beepManager = null;
    }

    private void applyPreviewState() {
        // With no preview built, the host stays hidden whatever the flags say.
        if (barcodeView == null) {
            cameraHost.setVisibility(View.GONE);
            return;
        }

        if (previewShowing()) {
            barcodeView.resume();
            cameraHost.setVisibility(View.VISIBLE);
        } else {
            barcodeView.pause();
            cameraHost.setVisibility(View.GONE);
        }
    }

    private boolean previewShowing() {
        return cameraOn() && previewAllowed && activityInFront;
    }

    private boolean cameraPermitted() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (!permissionAsked) {
            permissionAsked = true;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_RESULT_CODE);
        }
        return false;
    }

    /**
     * On the M3 model codes arrive as a broadcast extra; an intent without the extra is ignored.
     * If registration fails the field is nulled, so onDestroy does not unregister it.
     */
    private void registerM3Receiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BARCODE_ACTION);
        m3Receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String barcode = intent.getStringExtra(BARCODE_PARAM);
                if (barcode != null) {
                    listener.onBarcode(barcode);
                }
            }
        };
        try {
            activity.registerReceiver(m3Receiver, filter);
        } catch (Exception e) {
            Log.d(TAG, "M3 scanner broadcast could not be registered", e);
            m3Receiver = null;
        }
    }
}

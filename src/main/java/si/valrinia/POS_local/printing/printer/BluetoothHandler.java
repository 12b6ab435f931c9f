/*
 * Finds, pairs and connects to supported Bluetooth receipt printers from an Android activity.
 * promptUserToChooseOtherDevice checks the adapter and runtime permissions, then starts discovery
 * and opens a chooser dialog. The list in that dialog fills as the caller forwards ACTION_FOUND
 * broadcasts to handleDeviceDiscoveryBroadcastIntent. Tapping an entry stops discovery and starts
 * bonding under a 10-second timeout; the pairing-request and bond-state broadcasts, also forwarded
 * by the caller, supply the PIN and, on success, store the device address and broadcast a
 * printer-ready intent. The static getSocketToDevice later opens a connected RFCOMM socket to a
 * bonded device, and the adapter field is static and shared by all instances.
 */
package si.valrinia.POS_local.printing.printer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.printing.printer.utils.DiscoveredBluetoothDevices;
import si.valrinia.POS_local.printing.printer.utils.ProgressView;

public class BluetoothHandler {

    /**
     * Request code sent with the permission request, so the activity's permission callback can
     * tell this request apart.
     */
    public static final int MY_PERMISSIONS_REQUEST_FOR_BLUETOOTH_DISCOVERY = 1;
    private static final String TAG = "my_BLUETOOTH";
    /**
     * 24 * 1000 = 24,000 ms: after 24 seconds discovery is cancelled and the progress bar hidden,
     * even if the system has not finished on its own.
     */
    private static final long MAX_TIME_FOR_BLUETOOTH_DISCOVERY_SECONDS_MILLI = 24 * 1000;
    /**
     * 10 * 1000 = 10,000 ms: if a chosen device is still bonding or unbonded after 10 seconds, the
     * chooser dialog is shown again.
     */
    private final long MAX_TIME_FOR_BONDING_SECONDS_MILLI = 10 * 1000;

    /**
     * Static and filled lazily by startBluetoothDiscoveryOfAvailableDevices;
     * stopBluetoothDiscovery relies on it already being set.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Also requested as a whole by getBluetoothDiscoveryPermissions; BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT are ignored by the grant check below API 31.
     */
    private static final String[] bluetoothPermissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
    };
    /**
     * Set when the user picks a device and read by the pairing-request and bond-state handlers, so
     * those broadcasts are only handled correctly after a pick.
     */
    private BluetoothDevice lastPairAttemptDevice;
    private AlertDialog dialogDiscoverPrinters;
    private ArrayAdapter printerListAdapter;
    private DiscoveredBluetoothDevices discoveredBluetoothDevices;

    /**
     * Exact Bluetooth names that discovery accepts; any other name is logged and ignored.
     */
    private ArrayList<String> supportedDevices;
    private Handler deviceDiscoveryTimeoutTimerHandler;
    private Handler deviceBondingTimeoutTimerHandler;
    private ProgressView progressDialog;

    private Context context;

    /**
     * The context must be an Activity, because promptUserToChooseOtherDevice and
     * getBluetoothDiscoveryPermissions cast it to one.
     */
    public BluetoothHandler(Context context) {
        this.context = context;
        discoveredBluetoothDevices = new DiscoveredBluetoothDevices(context);
        // The adapter views the DiscoveredBluetoothDevices list directly, which is why every
        // change to that list is followed by notifyDataSetChanged.
        printerListAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, discoveredBluetoothDevices);
        supportedDevices = new ArrayList<>();
        supportedDevices.add("RPP02N");
        supportedDevices.add("DPP-350");
    }

    /**
     * Reports problems only with a toast and never throws, so callers carry on even when Bluetooth
     * is unsupported.
     */
    public static void ensureBluetoothEnabled(Activity base) {
        try {
            BluetoothHandler.isBluetoothEnabled();
        }
        catch(BluetoothHandler.BluetoothNotSupportedException ex)
        {
            Toast.makeText(base, "BLUETOOTH NOT SUPPORTED", Toast.LENGTH_LONG).show();
            return;
        }
        catch(BluetoothHandler.BluetoothNotEnabledException ex)
        {
            // A disabled adapter is switched on directly instead of asking the user;
            // enableBluetooth looks the adapter up again, so it can still report unsupported.
            try {
                BluetoothHandler.enableBluetooth();
            } catch (BluetoothHandler.BluetoothNotSupportedException e) {
                Toast.makeText(base, "BLUETOOTH NOT SUPPORTED", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Gives its result only through exceptions: returning normally means an adapter exists and is
     * on. A missing adapter is checked first, so it is never reported as merely disabled.
     */
    public static void isBluetoothEnabled() throws BluetoothNotSupportedException, BluetoothHandler.BluetoothNotEnabledException {
        BluetoothAdapter bluetoothAdapter_temp = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter_temp == null)
            throw new BluetoothNotSupportedException();
        if(!bluetoothAdapter_temp.isEnabled())
            throw new BluetoothNotEnabledException();
    }
    public static void enableBluetooth() throws BluetoothNotSupportedException {
        BluetoothAdapter bluetoothAdapter_temp = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter_temp != null)
            bluetoothAdapter_temp.enable();
        else
            throw new BluetoothNotSupportedException();
    }
    /**
     * Both exception types extend Throwable directly, so a catch of Exception does not catch them
     * and callers must name them.
     */
    public static class BluetoothNotSupportedException extends Throwable {
    }
    public static class BluetoothNotEnabledException extends Throwable {
    }

    /**
     * Returns false at the first denied permission. Example: on API 30 only the two location
     * permissions are checked, while on API 31 and later all four must be granted.
     */
    public boolean areBluetoothDiscoveryPermissionsGranted()
    {
        for (String permission : bluetoothPermissions){
            // Bluetooth runtime permissions only exist from API 31 on
            if ((permission.equals(Manifest.permission.BLUETOOTH_SCAN) || permission.equals(Manifest.permission.BLUETOOTH_CONNECT) || permission.equals(Manifest.permission.BLUETOOTH_ADMIN)) && Build.VERSION.SDK_INT < 31)
                continue;
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Asynchronous: the grant result arrives in the activity's onRequestPermissionsResult with
     * request code 1, and nothing here starts discovery.
     */
    public void getBluetoothDiscoveryPermissions() {
        ActivityCompat.requestPermissions((Activity)context, bluetoothPermissions, MY_PERMISSIONS_REQUEST_FOR_BLUETOOTH_DISCOVERY);
    }

    public void handleDeviceDiscoveryBroadcastIntent(Intent intent)
    {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action))
        {
            // Discovery has found a device. Get the BluetoothDevice
            // object and its info from the Intent.
            @SuppressLint("MissingPermission") BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Exact match against supportedDevices: "RPP02N" is added, while "RPP02N-X" or a
            // device reporting no name is disregarded.
            if(supportedDevices.contains(bluetoothDevice.getName())){
                // ADD TO DISCOVERED
                discoveredBluetoothDevices.addDevice(bluetoothDevice);
                printerListAdapter.notifyDataSetChanged();
                Log.d(TAG, "Discovered and added device: "+bluetoothDevice.getName());
            }
            else {
                Log.d(TAG, "Discovered and disregarded device: "+bluetoothDevice.getName());
            }

        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.d(TAG, "ACTION DISCOVERY FINISHED");
            // The progress view exists only once the chooser dialog has been built, hence the null
            // check.
            if(progressDialog != null)
                progressDialog.setVisibility(View.GONE);
        }
    }
    public void handleDevicePairingRequestBroadcastIntent(Intent intent)
    {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))
        {
            // Answers the system pairing request with the PIN for the device picked last.
            lastPairAttemptDevice.setPin(getDevicePin(lastPairAttemptDevice));
        }
    }
    public void handleDevicePairingResultBroadcastIntent(Intent intent)
    {
        Log.d(TAG, "on pairing result");
        String action = intent.getAction();
        if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
            String extra = BluetoothDevice.EXTRA_BOND_STATE;
            // Integer.MIN_VALUE is the default for a missing extra, so an intent without the state
            // values never matches a bond state.
            int newBondState = intent.getIntExtra(extra, -2147483648);
            String extraState = BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE;
            int oldBondState = intent.getIntExtra(extraState, -2147483648);
            // Only the BONDING to BONDED transition counts as success; a failed bond goes back to
            // NONE and does nothing here, leaving the bonding timeout to reopen the chooser.
            if(newBondState == BluetoothDevice.BOND_BONDED && oldBondState == BluetoothDevice.BOND_BONDING){
                // Cancels the pending bonding timeout so the chooser does not reopen after a
                // success.
                deviceBondingTimeoutTimerHandler.removeCallbacksAndMessages(null);
                try {
                    // The address is stored under the key "printer" before the ready broadcast, so
                    // receivers of that broadcast can already read it.
                    GPersistentString.Set("printer", lastPairAttemptDevice.getAddress());
                    broadcastPrinterReadyIntent();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.getMessage() ,Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Uses whichever bonded device the set yields first, not necessarily the stored printer; with
     * no bonded devices it throws NoMobileDevicesFoundException.
     */
    public static BluetoothSocket getSocketToDevice(BluetoothAdapter bluetoothAdapter) throws IOException, NoMobileDevicesFoundException {
        BluetoothDevice deviceToConnectTo = null;
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // There are paired devices. Connect to the first one.
            for (BluetoothDevice device : pairedDevices) {
                deviceToConnectTo = device;
                break;
            }
            BluetoothSocket socket = createRfcommSocketToDevice(deviceToConnectTo);
            return socket;
        }
        else
            throw new NoMobileDevicesFoundException();

    }

    public static class NoMobileDevicesFoundException extends Throwable {
    }

    @NonNull
    private static BluetoothSocket createRfcommSocketToDevice(BluetoothDevice deviceToConnectTo) throws IOException {
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        BluetoothSocket bluetoothSocket = deviceToConnectTo.createRfcommSocketToServiceRecord(uuid);
        try {
            bluetoothSocket.connect();
        } catch (IOException e) {
            try {
                bluetoothSocket.close();
            } catch (IOException closeException) {
                Log.d(TAG, "Could not close socket: " + closeException.getMessage());
            }
            throw e;
        }
        Log.d(TAG, "CONNECTED TO MOBILE DEVICE");
        return bluetoothSocket;
    }

    /**
     * Needs two calls when permissions are missing: the first only requests them, and discovery
     * starts on a later call once they are granted.
     */
    public void promptUserToChooseOtherDevice(){
        ensureBluetoothEnabled((Activity)context);
        if(!areBluetoothDiscoveryPermissionsGranted()){
            getBluetoothDiscoveryPermissions();
        }
        else{
            startBluetoothDiscoveryOfAvailableDevices();
        }
    }

    /**
     * Does nothing when there is no adapter or startDiscovery returns false, so in that case no
     * dialog is shown and no timer is started.
     */
    @SuppressLint("MissingPermission")
    private void startBluetoothDiscoveryOfAvailableDevices() {
        if(bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null)
            return;
        if(bluetoothAdapter.startDiscovery()){
            Log.d(TAG, "Started discovery...");
            // Clears the previous run's results before new ACTION_FOUND broadcasts arrive.
            discoveredBluetoothDevices.removeAllDevices();
            printerListAdapter.notifyDataSetChanged();
            // A retry from an open dialog reuses that dialog and only resets its progress view;
            // otherwise a new dialog is built.
            if(dialogDiscoverPrinters != null && dialogDiscoverPrinters.isShowing()) {
                progressDialog.setText("ISCEM TISKALNIKE");
                progressDialog.showProgressBar();
            }
            else {
                showDiscoveryProgressAndPromptDialog(printerListAdapter);
            }
            // Each start posts a fresh 24-second timeout; the retry button calls
            // stopBluetoothDiscovery first, which removes the previous one.
            startBluetoothDiscoveryTimeoutTimer();
        }
    }

    private void showDiscoveryProgressAndPromptDialog(ArrayAdapter printerListAdapter) {
        final AlertDialog.Builder choosePrinterDialogBuilder = new AlertDialog.Builder(context);
        choosePrinterDialogBuilder.setTitle("IZBERITE TISKALNIK");
        progressDialog = new ProgressView(context, "ISCEM TISKALNIKE");
        choosePrinterDialogBuilder.setView(progressDialog);
        // Picking a list entry also closes the dialog, so its dismiss listener stops discovery as
        // well.
        choosePrinterDialogBuilder.setAdapter(printerListAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item) {
                stopBluetoothDiscovery();
                Log.d(TAG, "PAIRING");
                pairWithDevice(discoveredBluetoothDevices.getDevice(item));
            }

            // Starts bonding and the 10-second timeout, then records the device for the pairing
            // and bond-state handlers.
            private void pairWithDevice(BluetoothDevice bluetoothDevice) {
                Log.d(TAG, "create bond");
                bluetoothDevice.createBond();
                Log.d(TAG, "bond created");
                startDeviceBondingTimeoutTimer(bluetoothDevice);
                Log.d(TAG, "started device bonding timer");
                lastPairAttemptDevice = bluetoothDevice;
            }
        });
        // Null listeners here; the real handlers are attached in onShow, so pressing these buttons
        // does not close the dialog automatically.
        choosePrinterDialogBuilder.setNeutralButton("PONOVI ISKANJE", null);
        choosePrinterDialogBuilder.setNegativeButton("PREKINI", null);
        // Any dismissal, whether by button, list pick or back press, stops discovery and its
        // timeout.
        choosePrinterDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopBluetoothDiscovery();
            }
        });
        dialogDiscoverPrinters = choosePrinterDialogBuilder.create();
        // The dialog's buttons exist only once it is shown, which is why they are looked up in
        // onShow.
        dialogDiscoverPrinters.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button buttonCancel = ( (AlertDialog) dialogDiscoverPrinters ).getButton(DialogInterface.BUTTON_NEGATIVE );
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopBluetoothDiscovery();
                        dialogDiscoverPrinters.dismiss();
                    }
                });
                Button buttonRetrySearch = ( (AlertDialog) dialogDiscoverPrinters ).getButton(DialogInterface.BUTTON_NEUTRAL );
                // Retry stays in the same dialog: stopping first clears the old timeout, and the
                // restart finds the dialog showing and only resets its progress view.
                buttonRetrySearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopBluetoothDiscovery();
                        startBluetoothDiscoveryOfAvailableDevices();
                    }
                });
            }
        });

        dialogDiscoverPrinters.show();
    }

    /**
     * Posts to the calling thread's looper; when it fires, discovery is cancelled and the progress
     * view switches to a finished message.
     */
    private void startBluetoothDiscoveryTimeoutTimer() {
        deviceDiscoveryTimeoutTimerHandler = new Handler();
        Runnable deviceBondingTimeoutRunnable = new Runnable(){
            public void run()
            {
                stopBluetoothDiscovery();
                progressDialog.hideProgressBar();
                progressDialog.setText("FINISHED FINDING PRINTERS");
            }
        };
        deviceDiscoveryTimeoutTimerHandler.postDelayed(deviceBondingTimeoutRunnable, MAX_TIME_FOR_BLUETOOTH_DISCOVERY_SECONDS_MILLI);
    }

    /**
     * Fires once after 10 seconds; if the device has not reached BONDED, a new chooser dialog is
     * built and shown so the user can pick again.
     */
    private void startDeviceBondingTimeoutTimer(final BluetoothDevice candidateDevice) {
        deviceBondingTimeoutTimerHandler = new Handler();
        Runnable deviceBondingTimeoutRunnable = new Runnable() {
            public void run() {
                if (candidateDevice.getBondState() == BluetoothDevice.BOND_BONDING || candidateDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    showDiscoveryProgressAndPromptDialog(printerListAdapter);
                }
            }
        };
        deviceBondingTimeoutTimerHandler.postDelayed(deviceBondingTimeoutRunnable, MAX_TIME_FOR_BONDING_SECONDS_MILLI);
    }

    /**
     * Expects startBluetoothDiscoveryOfAvailableDevices to have run, since it uses the adapter and
     * the discovery timer handler set there.
     */
    @SuppressLint("MissingPermission")
    private void stopBluetoothDiscovery() {
        if(bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
        deviceDiscoveryTimeoutTimerHandler.removeCallbacksAndMessages(null);
        Log.d(TAG, "Stopped discovery.");
    }

    public BluetoothDevice getLastPairAttemptDevice() {
        return lastPairAttemptDevice;
    }
    private void broadcastPrinterReadyIntent() {
        Intent intent = new Intent();
        // The package name and "printer_ready" are joined with no separator, and receivers must
        // register for that exact string.
        intent.setAction(context.getApplicationInfo().packageName+"printer_ready");
        context.sendBroadcast(intent);
    }
    /**
     * Only "RPP02N" has a PIN, "0000"; any other name gives a PIN with no characters.
     */
    private byte[] getDevicePin(BluetoothDevice lastPairAttemptDevice) {
        String pin = "";
        switch (lastPairAttemptDevice.getName()){
            case "RPP02N":
                pin = "0000";
                break;
            default:
                break;
        }
        return pin.getBytes();
    }




}

/*
 * Lets the user pick a bonded Bluetooth printer and stores its address and name under two
 * persistent string keys, which isSelected and describeSelected read back. choose checks the
 * runtime permission, then adapter presence, then whether Bluetooth is enabled, returning early
 * with a permission request or a toast; otherwise it opens showDeviceDialog. The dialog's first
 * row means "no printer" and clears both keys; row n selects devices[n-1]. onPicked runs after
 * either choice, but not on cancel and not when choose returns early.
 */
package si.valrinia.POS_local.printing.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Set;

import si.valrinia.POS_local.data.persistent.GPersistentString;

/** Izbira Bluetooth tiskalnika za termalni tiskalnik. */
public final class PrinterChooser {

    /**
     * The address key is the selection flag: an empty address means no printer, whatever name is
     * stored.
     */
    private static final String KEY_ADDRESS = "printer";
    private static final String KEY_NAME = "printer_name";

    private static final String NONE = "Tiskalnik ni izbran";
    private static final String UNKNOWN_DEVICE = "Neznana naprava";

    // Koda zahteve za dovoljenje BLUETOOTH_CONNECT
    public static final int PERMISSION_REQUEST = 100;

    private PrinterChooser() {
    }

    /** Ali je bil tiskalnik že izbran. */
    public static boolean isSelected() {
        return !GPersistentString.Get(KEY_ADDRESS).isEmpty();
    }

    /**
     * Gives "name (address)", or just the address when the stored name is empty, or NONE when no
     * address is stored.
     */
    public static String describeSelected() {
        String address = GPersistentString.Get(KEY_ADDRESS);
        if (address.isEmpty()) {
            return NONE;
        }
        String name = GPersistentString.Get(KEY_NAME);
        return name.isEmpty() ? address : name + " (" + address + ")";
    }

    /**
     * Ponudi seznam že sparjenih (bonded) Bluetooth naprav. Izbrani tiskalnik shrani v persistent
     * nastavitve in sproži onPicked. Na Android 12+ najprej zahteva dovoljenje BLUETOOTH_CONNECT.
     */
    public static void choose(Activity activity, Runnable onPicked) {
        // Android 12+ zahteva BLUETOOTH_CONNECT za Bluetooth naprave
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT) != 0) {
            // After the request, choose returns without showing the dialog. The result arrives in
            // the activity's onRequestPermissionsResult under PERMISSION_REQUEST, and choose has
            // to be called again there for the list to appear.
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_REQUEST);
            return;
        }

        // getDefaultAdapter returns null when the device has no Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            toast(activity, "Bluetooth ni podprt na tej napravi", Toast.LENGTH_SHORT);
            return;
        }
        if (!adapter.isEnabled()) {
            toast(activity, "Prosimo, vklopite Bluetooth", Toast.LENGTH_SHORT);
            return;
        }

        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded == null || bonded.isEmpty()) {
            // With nothing bonded and nothing stored there is nothing to choose, so only a hint is
            // shown.
            if (!isSelected()) {
                toast(activity, "Ni sparjenih Bluetooth naprav. Sparite tiskalnik v nastavitvah naprave.",
                        Toast.LENGTH_LONG);
                return;
            }
            // Brez sparjenih naprav ostane le možnost, da se izbira počisti
            showDeviceDialog(activity, new ArrayList<BluetoothDevice>(), onPicked);
            return;
        }

        // Copied into a list so the dialog can map a row position to a device; the order follows
        // the set's iteration order.
        ArrayList<BluetoothDevice> devices = new ArrayList<>(bonded);
        showDeviceDialog(activity, devices, onPicked);
    }

    private static void showDeviceDialog(final Activity activity, final ArrayList<BluetoothDevice> devices,
                                         final Runnable onPicked) {
        ArrayList<String> labels = new ArrayList<>();
        // Row 0 is NONE, so device rows are shifted by one; which - 1 below undoes that offset.
        labels.add(NONE);
        for (BluetoothDevice device : devices) {
            String name = device.getName();
            // Unnamed devices still get a readable label, and the address on the second line tells
            // them apart.
            if (name == null || name.isEmpty()) {
                name = UNKNOWN_DEVICE;
            }
            labels.add(name + "\n" + device.getAddress());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, labels);

        // The cancel button has a null listener, so it only dismisses; neither the stored printer
        // nor onPicked is touched.
        new AlertDialog.Builder(activity)
                .setTitle("Izberite tiskalnik")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Tiskalnik ni izbran -> počisti nastavitev
                            clearSelection();
                            Toast.makeText(activity, NONE, Toast.LENGTH_SHORT).show();
                            if (onPicked != null) {
                                onPicked.run();
                            }
                            return;
                        }
                        BluetoothDevice selected = devices.get(which - 1);
                        String name = selected.getName();
                        // A null name is stored as empty, so describeSelected shows the address
                        // alone.
                        if (name == null) {
                            name = "";
                        }
                        GPersistentString.Set(KEY_ADDRESS, selected.getAddress());
                        GPersistentString.Set(KEY_NAME, name);
                        Toast.makeText(activity, "Tiskalnik nastavljen: " + name, Toast.LENGTH_SHORT).show();
                        if (onPicked != null) {
                            onPicked.run();
                        }
                    }
                })
                .setNegativeButton("Prekliči", null)
                .show();
    }

    /**
     * Both keys are cleared so no stale name is left behind for describeSelected.
     */
    private static void clearSelection() {
        GPersistentString.Set(KEY_ADDRESS, "");
        GPersistentString.Set(KEY_NAME, "");
    }

    private static void toast(Context context, String message, int length) {
        Toast.makeText(context, message, length).show();
    }
}

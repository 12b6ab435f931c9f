package si.valrinia.POS_local.printing.printer.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

/**
 * The printers found by a Bluetooth discovery, as the chooser lists them: each entry is the label
 * "name (address)", and getDevice gives the device at the same position.
 */
public class DiscoveredBluetoothDevices extends ArrayList<String> {

    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();

    public DiscoveredBluetoothDevices(Context context) {
    }

    /** A device found again by the same discovery is listed once. */
    public void addDevice(BluetoothDevice device) {
        if (devices.contains(device)) {
            return;
        }
        devices.add(device);
        add(device.getName() + " (" + device.getAddress() + ")");
    }

    public void removeAllDevices() {
        devices.clear();
        clear();
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position);
    }
}

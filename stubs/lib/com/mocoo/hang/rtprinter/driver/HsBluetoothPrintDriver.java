// Stand-in for the RT printer's Bluetooth driver (com.mocoo.hang.rtprinter.driver), a printer's
// library that can't be had: a plain in-process printer that keeps what it was asked to print.
package com.mocoo.hang.rtprinter.driver;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls the app makes on the driver. Records in {@link #printed} each code as "QR_CODE data"
 * and each "CR" and "LF"; {@link #connected} is the printer it was last connected to.
 */
public final class HsBluetoothPrintDriver {

    private static final HsBluetoothPrintDriver INSTANCE = new HsBluetoothPrintDriver();

    public final List<String> printed = new ArrayList<>();
    public volatile BluetoothDevice connected;

    private HsBluetoothPrintDriver() {}

    public static HsBluetoothPrintDriver getInstance() {
        return INSTANCE;
    }

    public void start() {
    }

    public void connect(BluetoothDevice device) {
        connected = device;
    }

    public synchronized void AddCodePrint(BarcodeType type, String data) {
        printed.add(type + " " + data);
    }

    public synchronized void CR() {
        printed.add("CR");
    }

    public synchronized void LF() {
        printed.add("LF");
    }

    public void stop() {
    }
}

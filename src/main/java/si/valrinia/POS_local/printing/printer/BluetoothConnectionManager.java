/*
 * Opens and closes an RFCOMM socket to the saved Bluetooth printer and exposes its output stream
 * for text printing. connectToPrinterForPrintingText runs the steps in order: get the adapter,
 * read the bonded devices, find the device whose address matches the persisted "printer" value,
 * then create and connect the socket and take its stream. The adapter, the paired devices, the
 * printer and the socket are kept in fields between calls. disconnectFromPrinterForPrintingText
 * releases the stream and the socket but keeps the printer.
 */
package si.valrinia.POS_local.printing.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

import si.valrinia.POS_local.data.persistent.GPersistentString;

public class BluetoothConnectionManager {

	/**
	 * The standard Serial Port Profile UUID, used to look up the RFCOMM service record on the
	 * printer.
	 */
	private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	Activity activity;
	BluetoothAdapter bluetoothAdapter;
	Set<BluetoothDevice> pairedDevices;
	BluetoothSocket socket;
	BluetoothDevice printer;
	OutputStream outputStream;

	public BluetoothConnectionManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Needs bluetoothAdapter to be set first. The bonded set is read again only when nothing is
	 * cached or the cached set was empty.
	 */
	void fetchPairedDevices() {
		if (this.pairedDevices == null || this.pairedDevices.isEmpty()) {
			this.pairedDevices = this.bluetoothAdapter.getBondedDevices();
		}
	}

	/**
	 * Leaves printer unchanged when no paired address matches, so the caller detects the miss by
	 * printer still being null.
	 */
	void fetchPrinterFromPairedDevices(String printerAddress) {
		if (pairedDevices != null && pairedDevices.size() > 0) {
			for (BluetoothDevice each : pairedDevices) {
				if (each.getAddress().equals(printerAddress)) {
					this.printer = each;
					return;
				}
			}
		}
	}

	/**
	 * When the adapter is off, this starts the system request to enable it and returns without
	 * waiting for the result.
	 */
	void fetchBluetoothAdapter() {
		if (this.bluetoothAdapter == null) {
			this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (this.bluetoothAdapter == null) {
			Log.d("BLUETOOTH", "No bluetooth adapter available");
			return;
		}
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			this.activity.startActivityForResult(enableBluetooth, 0);
		}
	}

	/**
	 * Needs socket to be set first. Returns true or throws, never false. If the first connect
	 * fails, a second socket on RFCOMM channel 1 is tried, and if that also fails the IOException
	 * below is thrown.
	 */
	boolean connectSocket() throws IOException {
		if (!socket.isConnected()) {
			try {
				socket.connect();
			} catch (IOException connectException) {
				Log.d("BLUETOOTH", "Socket closed, opening backup socket.");
				try {
					// Fallback: open the RFCOMM socket on channel 1 via the hidden API
					Method m = printer.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
					this.socket = (BluetoothSocket) m.invoke(this.printer, 1);
					this.socket.connect();
					return true;
				} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | IOException e) {
					e.printStackTrace();
				}
				throw new IOException("Could not connect to bluetooth socket");
			}
		}
		return true;
	}

	void connectToPrinterForPrintingText() throws IOException {
		this.fetchBluetoothAdapter();
		if (this.bluetoothAdapter == null) {
			throw new IOException("No bluetooth adapter available");
		}
		this.fetchPairedDevices();
		// A printer found in an earlier call is reused without reading the saved address again.
		if (this.printer == null) {
			String favouritePrinterMacAddress = GPersistentString.Get("printer");
			if (favouritePrinterMacAddress.equals("")) {
				throw new IOException("Tiskalnik ni nastavljen! Izberite tiskalnik v nastavitvah.");
			} else {
				this.fetchPrinterFromPairedDevices(favouritePrinterMacAddress);
			}
		}
		// The message names the printer only when a "printer_name" value is stored; otherwise a
		// generic message is used.
		if (this.printer == null) {
			String printerName = GPersistentString.Get("printer_name");
			String msg = printerName.isEmpty()
					? "Izbran tiskalnik ni med sparjenimi napravami. Sparite ga v nastavitvah naprave."
					: "Tiskalnik '" + printerName + "' ni med sparjenimi napravami. Sparite ga v nastavitvah naprave.";
			throw new IOException(msg);
		}
		this.testPrinterConnectionForPrintingText();
		// The socket is connected at this point, because testPrinterConnectionForPrintingText
		// throws whenever connecting fails.
		this.outputStream = this.socket.getOutputStream();
	}

	void disconnectFromPrinterForPrintingText() throws IOException {
		// The null checks let this run when nothing is open. The printer stays cached, so the next
		// connect builds a new socket for the same device.
		if (this.outputStream != null) {
			this.outputStream.close();
			this.outputStream = null;
		}
		if (this.socket != null) {
			this.socket.close();
			this.socket = null;
		}
	}

	void testPrinterConnectionForPrintingText() throws IOException {
		// A socket is created only when none is cached, as after a disconnect; a cached socket
		// that is already connected is reused without reconnecting.
		if (socket == null) {
			this.socket = printer.createRfcommSocketToServiceRecord(uuid);
		}
		boolean connected = this.connectSocket();
		if (!connected) {
			throw new IOException("Printer connection unsuccessful!");
		}
	}
}

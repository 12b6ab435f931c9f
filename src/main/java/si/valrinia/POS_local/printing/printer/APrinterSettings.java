/*
 * Activity in which the user chooses a Bluetooth receipt printer and prints a test invoice.
 * onCreate requests permissions one at a time, wires the buttons and creates the broadcast
 * receivers that onStart registers and onStop unregisters. Bluetooth state, discovery and pairing
 * broadcasts are passed to a lazily created BluetoothHandler, while the printer-ready and
 * discovery-finished broadcasts update the printer that is shown. The chosen device address is
 * stored in the persistent "printer" string, which BluetoothConnectionManager reads when it
 * connects.
 */
package si.valrinia.POS_local.printing.printer;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.valrinia.POS_local.BaseApp;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.error_handling.Utility;

public class APrinterSettings extends AppCompatActivity {

	/**
	 * Request code for the whole sequential permission request, which covers storage, location
	 * and, on newer systems, Bluetooth permissions.
	 */
	static final int REQUEST_COARSE_LOCATION_PERMISSION = 2;
	SequentialPermissionRequester permissionRequester;

	private Button buttonChooseAnotherPrinter;
	private TextView textviewPrinter;
	private Button buttonTestPrinter;
	private BluetoothHandler bluetoothHandler;

	private BroadcastReceiver bluetoothEnabledBroadcastReceiver;
	private BroadcastReceiver bluetoothDeviceDiscoveryBroadcastReceiver;
	private BroadcastReceiver bluetoothDevicePairingRequestBroadcastReceiver;
	private BroadcastReceiver bluetoothDevicePairingResultBroadcastReceiver;

	/**
	 * Listens for an action made of the package name with "printer_ready" appended directly, with
	 * no separator between them.
	 */
	private BroadcastReceiver printerReadyBroadcastReceiver;

	//Sent by BluetoothAdapter
	private BroadcastReceiver bluetoothDiscoveryFinishedBroadcastReceiver;

	static final String TAG="my_BLUETOOTH";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		List<String> permissions=new ArrayList<>(Arrays.asList(
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION));
		// From Android 12 (API 31) the Bluetooth connect and scan permissions are runtime
		// permissions, so they are added only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
			permissions.add(Manifest.permission.BLUETOOTH_SCAN);
			permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
		}
		// Permissions are asked one after another. Only a permanent denial reaches the user, as a
		// dialog that leads to the app settings; a plain denial and a full grant just print an
		// empty line.
		permissionRequester=new SequentialPermissionRequester(
				this,
				permissions,
				REQUEST_COARSE_LOCATION_PERMISSION,
				new SequentialPermissionRequester.SequentialPermissionResultListener() {
					@Override
					public void onAllPermissionsGranted() {
						System.out.println();
					}

					@Override
					public void onPermissionDenied(String permission) {
						System.out.println();
					}

					@Override
					public void onPermissionDeniedPermanently(String permission) {
						showPermissionSettingsDialog(permission);
					}
		});
		permissionRequester.requestPermissionsSequentially();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_a_printer_settings);

		// setCallbacks creates the receiver fields that onStart registers, so it has to run here,
		// before onStart.
		this.setReferences();
		this.setContent();
		this.setCallbacks();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration in onStart and unregistration in onStop keep the receivers active only
		// while the activity is visible; the two lists must stay in step, because unregistering a
		// receiver that was never registered throws.
		this.registerReceiver(this.bluetoothEnabledBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		IntentFilter deviceDiscoveryFilter = new IntentFilter();
		deviceDiscoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);
		deviceDiscoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(this.bluetoothDeviceDiscoveryBroadcastReceiver, deviceDiscoveryFilter);

		this.registerReceiver(this.bluetoothDevicePairingRequestBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
		this.registerReceiver(this.bluetoothDevicePairingResultBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		this.registerReceiver(this.printerReadyBroadcastReceiver, new IntentFilter(this.getApplicationInfo().packageName+"printer_ready"));
		this.registerReceiver(this.bluetoothDiscoveryFinishedBroadcastReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
		Log.d(TAG,"Receivers registered");
	}

	@Override
	public void onStop() {
		super.onStop();
		this.unregisterReceiver(this.bluetoothEnabledBroadcastReceiver);
		this.unregisterReceiver(this.bluetoothDeviceDiscoveryBroadcastReceiver);
		this.unregisterReceiver(this.bluetoothDevicePairingRequestBroadcastReceiver);
		this.unregisterReceiver(this.bluetoothDevicePairingResultBroadcastReceiver);
		this.unregisterReceiver(this.printerReadyBroadcastReceiver);
		this.unregisterReceiver(this.bluetoothDiscoveryFinishedBroadcastReceiver);
	}

	private void buttonChooseAnotherPrinter() {
		this.getBluetoothHandler().promptUserToChooseOtherDevice();
	}

	private void buttonTestPrinter() {
		// On Sunmi hardware the printer is built in, so no test print is made and only a toast is
		// shown.
		if(!BaseApp.IS_SUNMI) {

			DllPOSInvoiceResponse.DllInvoice dllPOSInvoice = new InvoiceTest().printInvoiceTest();

			try {
				ThermalPrinterHandler thermalPrinterHandler = new ThermalPrinterHandler(this);
				// Any exception from the test print is shown in an error dialog and the activity
				// stays open.
				ThermalPrinterHandler.printInvoiceWithRetry(dllPOSInvoice, thermalPrinterHandler, this);
			} catch (Exception e) {
				Utility.showErrorDialog(this, "Prišlo je do napake.", e);
			}
		}else{

			Toast.makeText(this, "Naprava SUNMI ima že vgrajen tiskalnik, zato ga ni potrebno nastavljati!", Toast.LENGTH_LONG).show();
		}
	}

	private void broadcastBluetoothEnabled(Context context, Intent intent) {
		Log.d(TAG,"broadcastBluetoothEnabled");
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			// The default of -1 matches no adapter state, so an intent without the extra is
			// ignored.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			if (state == BluetoothAdapter.STATE_ON) {
				try {
					// With no pairing attempted yet, the user is asked to pick a device; otherwise
					// the device from the last attempt is saved. Any exception falls back to
					// asking the user to choose.
					if (this.getBluetoothHandler().getLastPairAttemptDevice() == null) {
						this.getBluetoothHandler().promptUserToChooseOtherDevice();
					} else {
						this.savePrinter();
					}
				} catch (Exception ex) {
					this.getBluetoothHandler().promptUserToChooseOtherDevice();
				}
			}
		}
	}

	private void broadcastDeviceDiscovery(Context context, Intent intent) {
		Log.d(TAG,"broadcastDeviceDiscovery");
		this.getBluetoothHandler().handleDeviceDiscoveryBroadcastIntent(intent);
	}

	private void broadcastDevicePairingRequest(Context context, Intent intent) {
		Log.d(TAG,"broadcastDevicePairingRequest");
		this.getBluetoothHandler().handleDevicePairingRequestBroadcastIntent(intent);
	}

	private void broadcastDevicePairingResult(Context context, Intent intent) {
		Log.d(TAG,"broadcastDevicePairingResult");
		this.getBluetoothHandler().handleDevicePairingResultBroadcastIntent(intent);
	}

	private void broadcastPrinterReady() {
		Log.d(TAG,"broadcastPrinterReady");
		// The broadcast intent is not read; the stored address is shown, or a placeholder text
		// when none is saved.
		String printer=GPersistentString.Get("printer");
		if("".equals(printer)){
			printer="No printer selected";
		}
		this.textviewPrinter.setText(printer);
	}

	private void broadcastDiscoveryFinished(){
		Log.d(TAG,"broadcastDiscoveryFinished");
		// Saves the device from the last pair attempt, if there is one, once discovery has ended.
		this.savePrinter();
	}

	private void setReferences() {
			this.buttonChooseAnotherPrinter=this.findViewById(R.id.PrinterSettings_Button_ChooseAnotherPrinter);
			this.textviewPrinter=this.findViewById(R.id.PrinterSettings_Textview_Printer);
			this.buttonTestPrinter=this.findViewById(R.id.PrinterSettings_Button_TestPrinter);
	}
	private void setContent() {
		// Shows the saved address as stored, which can be an empty string, unlike
		// broadcastPrinterReady, which replaces an empty value with a placeholder.
		this.textviewPrinter.setText(GPersistentString.Get("printer"));
	}
	private void setCallbacks() {
		this.setButtonCallbacks();
		this.setBroadcastReceiverCallbacks();
	}

	private void setButtonCallbacks() {
		this.buttonChooseAnotherPrinter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				APrinterSettings.this.buttonChooseAnotherPrinter();
			}
		});
		this.buttonTestPrinter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			APrinterSettings.this.buttonTestPrinter();
			}
		});
	}
	private void setBroadcastReceiverCallbacks() {
		this.bluetoothEnabledBroadcastReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				APrinterSettings.this.broadcastBluetoothEnabled(context, intent);
			}
		};

		this.bluetoothDeviceDiscoveryBroadcastReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				APrinterSettings.this.broadcastDeviceDiscovery(context, intent);
			}
		};

		this.bluetoothDevicePairingRequestBroadcastReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				APrinterSettings.this.broadcastDevicePairingRequest(context, intent);
			}
		};

		this.bluetoothDevicePairingResultBroadcastReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				APrinterSettings.this.broadcastDevicePairingResult(context, intent);
			}
		};

		this.printerReadyBroadcastReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				APrinterSettings.this.broadcastPrinterReady();
			}
		};
		this.bluetoothDiscoveryFinishedBroadcastReceiver=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
			APrinterSettings.this.broadcastDiscoveryFinished();
			}
		};
	}
	private void savePrinter() {
		try {
			// With no pair attempt the call chain throws inside the try, so nothing is stored and
			// only a log entry is written.
			String printer=this.getBluetoothHandler().getLastPairAttemptDevice().getAddress();
			GPersistentString.Set("printer",printer);
			this.textviewPrinter.setText(printer);
		}catch(Exception ex){
			Log.d(TAG,ex.getMessage()+ex.getStackTrace());
		}
	}


	/**
	 * Created on first use and then reused, so every broadcast and the choose button work with the
	 * same handler and its remembered last pair attempt.
	 */
	public BluetoothHandler getBluetoothHandler() {
		if (this.bluetoothHandler == null) {
			this.bluetoothHandler = new BluetoothHandler(this);
		}
		return this.bluetoothHandler;
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the result on to the requester, which decides how to continue with its own
		// permission sequence.
		permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void showPermissionSettingsDialog(String permission) {
		new AlertDialog.Builder(this)
				.setMessage("This permission is essential for certain features. Please enable it in the app settings.")
				.setPositiveButton(
						"Settings",
						(dialog, which) -> {
							// Opens this app's system details page in a new task, where the user
							// can grant the permission by hand.
							Intent intent = new Intent(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", getPackageName(), null));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						})
				.setNegativeButton(
						"Cancel",
						(dialog, which) -> dialog.dismiss())
				.create()
				.show();
	}
}

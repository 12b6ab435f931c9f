package si.valrinia.POS_local.printing.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.printing.PrintBench.await;
import static si.valrinia.POS_local.printing.PrintBench.click;
import static si.valrinia.POS_local.printing.PrintBench.contains;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mocoo.hang.rtprinter.driver.HsBluetoothPrintDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.Charset;
import java.util.Arrays;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.printing.PrintBench;

@RunWith(RobolectricTestRunner.class)
public class APrinterSettingsTest {

    private PrintBench printer;

    @After
    public void stopPrinter() {
        if (printer != null) printer.stop();
    }

    @Test
    public void choosesADiscoveredPrinterStoresItAndTestPrintsOnIt() throws Exception {
        printer = PrintBench.pairedPrinter("RPP02N");
        HsBluetoothPrintDriver qrDriver = HsBluetoothPrintDriver.getInstance();
        qrDriver.printed.clear();
        APrinterSettings screen = Robolectric.buildActivity(APrinterSettings.class).setup().get();

        // It asks for one permission at a time; the system grants each and answers as it does.
        ShadowActivity.PermissionsRequest asked, answered = null;
        while ((asked = shadowOf(screen).getLastRequestedPermission()) != answered) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
            shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:",
                    asked.requestCode, Activity.RESULT_OK, answer);
            answered = asked;
        }

        click(screen, "Izberi tiskalnik");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(headset).setName("Slusalke");
        BluetoothDevice rpp = adapter.getRemoteDevice(PrintBench.ADDRESS);
        for (BluetoothDevice found : Arrays.asList(headset, rpp)) {
            screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, chooser.getCount());
        shadowOf(chooser).performItemClick(0);

        // The printer asks for its PIN, then reports the bond.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, rpp));
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, rpp)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("0000".getBytes(), shadowOf(rpp).getPin());
        assertEquals(PrintBench.ADDRESS, GPersistentString.Get("printer"));
        assertEquals(PrintBench.ADDRESS,
                ((TextView) screen.findViewById(R.id.PrinterSettings_Textview_Printer)).getText().toString());

        click(screen, "Preizkusni tisk");
        byte[] ibm852 = "\u001bt\u0012IBM852:       šđčćž".getBytes(Charset.forName("IBM852"));
        await("the test print", () -> contains(printer.bytes(), ibm852));
        String text = printer.text(Charset.forName("ISO-8859-1"));
        // The title's leading space right-aligns that line only.
        assertTrue(text.startsWith("\u001b!\u0000\u001ba\u0000" + "\u001ba\u0000\u001b!\u0000\t\u001ba\u0002TEST\n"
                + "\u001ba\u0000\u001b!\u0000Default:      sdccz\n"));
        assertTrue(text.endsWith("\n\n\n"));
        assertSame(rpp, qrDriver.connected);
        assertEquals(Arrays.asList("QR_CODE 319250611969715048178968355446236339895104977491808291705126",
                "CR", "LF", "CR", "LF", "CR", "LF", "CR", "LF"), qrDriver.printed);
    }
}

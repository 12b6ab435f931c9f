/*
 * Drives the printer settings screen under Robolectric against a PrintBench that acts as a paired
 * Bluetooth printer, and against stubbed built-in printers reached through NeptuneLiteUser and
 * IWoyouService. Each test builds the activity and taps labelled views with PrintBench.click. It
 * then polls with PrintBench.await until the screen shows a status line or the captured output
 * holds the expected text. Choices persist through GPersistentString, which is the same store the
 * tests write to before building the screen and read from afterwards. The printer field is shared
 * with the @After hook, so a bench started by a test is stopped even when that test fails.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.printing.PrintBench.await;
import static si.valrinia.POS_local.printing.PrintBench.click;
import static si.valrinia.POS_local.printing.PrintBench.find;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.pax.neptunelite.api.NeptuneLiteUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.Charset;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.printing.PrintBench;
import si.valrinia.POS_local.printing.printer.sunmi.SunmiPrinterService;
import woyou.aidlservice.jiuiv5.IWoyouService;

@RunWith(RobolectricTestRunner.class)
public class TiskalnikiNastavitveActivityTest {

    private PrintBench printer;

    @After
    public void stopPrinter() {
        if (printer != null) printer.stop();
    }

    @Test
    public void choosesBluetoothPrinterChecksItAndPrintsTestPages() throws Exception {
        // The paired device is registered before the activity is built, so the device picker can
        // list it.
        printer = PrintBench.pairedPrinter("RPP02N");
        TiskalnikiNastavitveActivity screen =
                Robolectric.buildActivity(TiskalnikiNastavitveActivity.class).setup().get();

        // Choosing the Bluetooth type is written to persistent settings at once. With no address
        // stored yet, the screen reports that no printer is chosen.
        click(screen, "Bluetooth");
        assertEquals("bluetooth", GPersistentString.Get("printerTip"));
        assertNotNull(find(screen, "Tiskalnik ni izbran"));

        click(screen, "Izberi tiskalnik");
        ListView devices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The picker offers two rows. Tapping index 1 must make the bench's name and
        // PrintBench.ADDRESS show as the chosen printer.
        assertEquals(2, devices.getCount());
        shadowOf(devices).performItemClick(1);
        await("the chosen printer", () -> find(screen, "RPP02N (" + PrintBench.ADDRESS + ")") != null);

        // The status check only makes sense once a printer is chosen; await polls for the
        // connected message instead of asserting right after the click.
        click(screen, "Stanje tiskalnika");
        await("the connection", () -> find(screen, "Povezava je vzpostavljena, ob") != null);

        click(screen, "Preizkusni tisk");
        await("the test page", () -> find(screen, "Preizkusna stran natisnjena ob") != null);
        // The captured bytes are decoded as IBM852, and both the page heading and the printer name
        // must be in them.
        await("the test page on paper", () -> printer.text(Charset.forName("IBM852")).contains("PREIZKUSNI TISK"));
        assertTrue(printer.text(Charset.forName("IBM852")).contains("RPP02N"));

        click(screen, "Preizkus kodnih strani");
        await("the code page test", () -> find(screen, "Preizkus kodnih strani natisnjen ob") != null);
        // The code page test is detected by an ESC 't' command in the raw bytes, and only then is
        // its heading checked as US-ASCII text.
        await("the code page test on paper", () -> PrintBench.contains(printer.bytes(), new byte[]{0x1B, 't', 63}));
        assertTrue(printer.text(Charset.forName("US-ASCII")).contains("PREIZKUS KODNIH STRANI"));
    }

    @Test
    public void reportsPrinterFaultsAndPrintsOnTheBuiltInPaxPrinter() throws Exception {
        printer = PrintBench.pairedPrinter("RPP02N");
        // These settings name the printer Stari at an address the bench never paired, so the first
        // test print must fail with the not-paired message that quotes that name.
        GPersistentString.Set("printerTip", "bluetooth");
        GPersistentString.Set("printer", "AA:BB:CC:DD:EE:FF");
        GPersistentString.Set("printer_name", "Stari");
        TiskalnikiNastavitveActivity screen =
                Robolectric.buildActivity(TiskalnikiNastavitveActivity.class).setup().get();

        click(screen, "Preizkusni tisk");
        await("the unpaired printer", () -> find(screen,
                "Napaka pri tiskanju: Tiskalnik 'Stari' ni med sparjenimi napravami.") != null);

        // Pointing the settings at the bench's address keeps pairing valid, so the next failure
        // can come only from the closed socket.
        GPersistentString.Set("printer", PrintBench.ADDRESS);
        GPersistentString.Set("printer_name", "RPP02N");
        // A printer switched off: the socket can't connect.
        printer.socket.close();
        click(screen, "Stanje tiskalnika");
        await("the failed connection", () -> find(screen,
                "Povezava s tiskalnikom 'RPP02N' ni uspela. Preverite, da je tiskalnik vklopljen in v dosegu.") != null);

        // With the default adapter disabled, the test print reports that Bluetooth is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(screen, "Preizkusni tisk");
        await("Bluetooth off", () -> find(screen, "Bluetooth je izklopljen. Prosimo, vklopite Bluetooth.") != null);

        NeptuneLiteUser.Printer pax = NeptuneLiteUser.getInstance().printer;
        // The built-in printer keeps its output in printed; clearing it first means the later
        // check sees only this test page.
        pax.printed.clear();
        click(screen, "PAX (vgrajen)");
        // Once the built-in printer is chosen, the status row and the device picker row are no
        // longer on the screen.
        assertNull(find(screen, "Stanje tiskalnika"));
        assertNull(find(screen, "Izberi tiskalnik"));
        click(screen, "Preizkusni tisk");
        await("the test page on the PAX printer", () -> pax.printed.toString().contains("PREIZKUSNI TISK"));
        // The Bluetooth bench must not hold this page, which shows the print went only to the
        // built-in printer.
        assertFalse(new String(printer.bytes(), Charset.forName("IBM852")).contains("PREIZKUSNI TISK"));
    }

    @Test
    public void checksAndPrintsOnTheBuiltInSunmiPrinter() throws Exception {
        // Registers an installed service for the IWoyouService action and binds that intent to a
        // local stub, so the screen finds a built-in printer service to connect to.
        Intent action = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        ComponentName service = new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.PrinterService");
        ResolveInfo installed = new ResolveInfo();
        installed.serviceInfo = new ServiceInfo();
        installed.serviceInfo.packageName = service.getPackageName();
        installed.serviceInfo.name = service.getClassName();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(action, installed);
        IWoyouService.Stub sunmi = new IWoyouService.Stub();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(action, service, sunmi);
        // The service connection is process-wide and would keep another test's printer.
        Field bound = SunmiPrinterService.class.getDeclaredField("service");
        bound.setAccessible(true);
        bound.set(SunmiPrinterService.getInstance(), null);

        TiskalnikiNastavitveActivity screen =
                Robolectric.buildActivity(TiskalnikiNastavitveActivity.class).setup().get();
        // With that service present, the screen shows the automatic built-in choice and offers no
        // Bluetooth device picker.
        assertNotNull(find(screen, "Samodejno: SUNMI (vgrajen)"));
        assertNull(find(screen, "Izberi tiskalnik"));

        click(screen, "Stanje tiskalnika");
        await("the connection", () -> find(screen, "Povezava je vzpostavljena, ob") != null);
        click(screen, "Preizkusni tisk");
        await("the test page", () -> find(screen, "Preizkusna stran natisnjena ob") != null);
        // The stub records calls as strings. The entry just before the heading line must be "align
        // 1", and the last entry must be "wrap 3". If the heading were missing, indexOf would
        // return -1 and get(-2) would throw.
        int title = sunmi.printed.indexOf("PREIZKUSNI TISK\n");
        assertEquals("align 1", sunmi.printed.get(title - 1));
        assertEquals("wrap 3", sunmi.printed.get(sunmi.printed.size() - 1));
    }
}

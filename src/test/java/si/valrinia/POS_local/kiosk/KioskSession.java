/*
 * Test helper that sets up and tears down a kiosk session and finds and clicks views by their
 * text. open starts the data server, writes an articles file, clears the static state earlier
 * tests leave behind and logs an operator in. It then loads the articles, the touchscreen layout,
 * the printer type and the invoice header. Tests call open first and close in their tear-down.
 * await, click and find drive Robolectric's main looper and the view tree.
 */
package si.valrinia.POS_local.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pax.neptunelite.api.NeptuneLiteUser;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;
import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.ellypos.android.dialog.EllyPos;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.entry.FetchAndStoreSifrant;
import si.valrinia.POS_local.entry.LicenceCheck;
import si.valrinia.POS_local.entry.SessionAccessor;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.printing.printer.PrinterType;
import stubs.data.DataServiceStandIn;

/** The state a logged-in kiosk session has, stored the way the app stores it, over the data stand-in. */
public final class KioskSession {

    /**
     * Account folder name used on the data server and in the paths the tests check; it begins with
     * the operator's tax number set in open.
     */
    static final String ACCOUNT = "12345679_geslo";

    private KioskSession() {
    }

    /** Two categories: drinks (Kava 2,00, Čaj 1,50) and cakes (Torta 3,50). */
    static DataServiceStandIn open(Path root, String licence) throws Exception {
        DataServiceStandIn data = DataServiceStandIn.start(root);
        // Writes the articles file: a header row followed by three articles with code, name, price
        // with tax and tax rate.
        data.put(ACCOUNT, "Art_1_1.json", "{\"ColumnWidths\":[100,100,100,100],\"Rows\":["
                + row("Šifra artikla", "Naziv", "Cena z davkom", "Davek")
                + "," + row("K1", "Kava", "2,00", "22") + "," + row("C1", "Čaj", "1,50", "22")
                + "," + row("T1", "Torta", "3,50", "9,5") + "]}");

        // The database, cart, active payment dialog, printer buffer and touchscreen store are
        // static, so they are reset here or they would carry over from the previous test.
        Database.resetInstance();
        KioskCart.forget();
        EllyPos.activeInstance = null;
        NeptuneLiteUser.getInstance().printer.printed.clear();
        TouchscreenSifrantStore.invalidate();
        // The picture index is a singleton holding the previous test's application.
        java.lang.reflect.Field images = KioskImages.class.getDeclaredField("instance");
        images.setAccessible(true);
        images.set(null, null);

        // The licence text is written into the licence check's cache, which is how each test
        // chooses its modules.
        GPersistentString.Set(LicenceCheck.CACHE_KEY, licence);
        ValriniaOperater operator = new ValriniaOperater();
        operator.username = "ana";
        operator.password = "1234";
        operator.taxnum = "12345679";
        GGlobals.vpisaniOperater = operator;
        // The session opens on ACCOUNT once the operator is set.
        SessionAccessor.open(ACCOUNT);

        // Loads the "Art_" files from the data server into the "artikli" storage, after the
        // session has been opened.
        EntryActivity.fetchAndStoreSifrant = new FetchAndStoreSifrant();
        EntryActivity.fetchAndStoreSifrant.fetchSifrantAndStoreToPersistentStorage(
                DataAccessorSingleton.getInstance(), "Art_", "artikli");
        // Touchscreen layout: entries with element 0 are categories holding children, and entries
        // with element 1 name articles by their code.
        GPersistentTouchscreen.Set("[{\"element\":0,\"sifra\":\"PIJ\",\"opis\":\"Pijače\",\"nCol\":1,\"children\":["
                + "{\"element\":1,\"sifra\":\"K1\",\"opis\":\"Kava\"},{\"element\":1,\"sifra\":\"C1\",\"opis\":\"Čaj\"}]},"
                + "{\"element\":0,\"sifra\":\"SLA\",\"opis\":\"Sladice\",\"nCol\":2,\"children\":["
                + "{\"element\":1,\"sifra\":\"T1\",\"opis\":\"Torta\"}]}]");

        // With the PAX printer chosen, the tests read what was printed from NeptuneLiteUser's
        // printer buffer.
        GPersistentString.Set(PrinterType.KEY, PrinterType.PAX);
        Map<String, String> head = new LinkedHashMap<>();
        head.put("Ime podjetja", "Kavarna Lipa");
        head.put("Naslov", "Glavna 1");
        head.put("Poštna številka", "1000");
        head.put("Mesto", "Ljubljana");
        // The company name in this invoice header is the text the tests find on screen and count
        // on the slips.
        PersistentMap.Set("persistInvoiceHeaderContent", head);
        return data;
    }

    /**
     * Undoes what open set: stops the server and clears the globals, the cart and the touchscreen
     * store.
     */
    static void close() {
        DataServiceStandIn.stop();
        DataAccessorSingleton.setInstance(null);
        GGlobals.vpisaniOperater = null;
        EllyPos.activeInstance = null;
        KioskCart.forget();
        TouchscreenSifrantStore.invalidate();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the nearest clickable view around the text shown under {@code root}. */
    public static void click(View root, String text) {
        View found = find(root, text);
        if (found == null) throw new AssertionError("no view shows " + text);
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible view that shows exactly this text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Builds one row of Data columns. For example, row("K1","Kava") gives
     * {"Columns":[{"Type":"Data","Value":"K1"},{"Type":"Data","Value":"Kava"}]}. Values go in as
     * they are, so they must not contain quotes.
     */
    private static String row(String... values) {
        StringBuilder row = new StringBuilder("{\"Columns\":[");
        for (int i = 0; i < values.length; i++) {
            row.append(i == 0 ? "" : ",").append("{\"Type\":\"").append("Data")
                    .append("\",\"Value\":\"").append(values[i]).append("\"}");
        }
        return row.append("]}").toString();
    }
}

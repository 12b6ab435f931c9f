package si.valrinia.POS_local.export;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.entry.FetchAndStoreSifrant;
import si.valrinia.POS_local.entry.SessionAccessor;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.order_finishing.FiscallizeOperation;
import si.valrinia.POS_local.order_finishing.SaveOrderFromCursorOperation;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.printing.DocumentComposerWrapper;
import si.valrinia.POS_local.printing.printer.PrinterType;
import si.valrinia.POS_local.till.TillOrder;
import stubs.data.DataServiceStandIn;
import stubs.furs.FursStandIn;
import si.valrinia.POS_local.printing.printer.sunmi.SunmiPrinterService;
import woyou.aidlservice.jiuiv5.IWoyouService;

/** A logged-in till with a registered premise, documents issued through the finishing flow, and the stand-ins. */
public final class DocsKit {

    /** The data service account key: tax number and password. */
    public static final String ACCOUNT = "12345679_geslo";

    private DocsKit() {
    }

    /** Articles L0001 Kava 1,50 and L0002 Čaj 2,00; operator 1 (admin); premise PP1, device B1 with the test certificate. */
    public static void logIn() throws Exception {
        // The app keeps its database open in a static field; a test's app starts with its own.
        Database.resetInstance();
        GPersistentApiKey.Set(ACCOUNT);
        SessionAccessor.open(ACCOUNT);
        ArticleStore articles = ArticleStore.Factory.getStore(null);
        articles.insert(article("1", "Kava", "1,50"));
        articles.insert(article("2", "Čaj", "2,00"));
        ValriniaOperater operater = new ValriniaOperater();
        operater.username = "1";
        operater.password = "1";
        operater.taxnum = "12345679";
        operater.admin = true;
        GGlobals.vpisaniOperater = operater;
        GGlobals.buyerSetIndex = -1;
        Permissions.loadFor(GGlobals.APPLICATION_CONTEXT, operater.username, operater.admin);
        EntryActivity.fetchAndStoreSifrant = new FetchAndStoreSifrant();
        EntryActivity.fetchAndStoreSifrant.setupSifrantArtiklov();
        EntryActivity.fetchAndStoreSifrant.setupSifrantKupcev();

        GPersistentFursData.Set("{\"taxnum\":\"12345679\",\"businessPremiseId\":\"PP1\","
                + "\"electronicDeviceId\":\"B1\",\"davcniZavezanec\":true}");
        byte[] p12 = Files.readAllBytes(new File(System.getProperty("stubs.dir"), "client.p12").toPath());
        PersistedFiscallizationCertificate.storeCertificate(RuntimeEnvironment.getApplication(),
                Base64.getEncoder().encodeToString(p12), "test");
    }

    private static ArticleRecord article(String code, String name, String price) {
        ArticleRecord record = new ArticleRecord();
        record.setCode(code);
        record.setName(name);
        record.setPrice(price);
        record.setBarcode("");
        record.setTaxRate("22");
        record.setUnit("kos");
        record.setHasPrice(true);
        return record;
    }

    /** Rings up the codes on the current table and saves them as the finishing flow does; the table is emptied. */
    public static OrderViewModel issue(Activity activity, String paymentMethod, String... codes) throws Exception {
        ITableCursor cursor = GGlobals.tableCursorFactoryCreate();
        for (String code : codes) TillOrder.add(cursor, code);
        OrderViewModel[] saved = new OrderViewModel[1];
        SaveOrderFromCursorOperation save = new SaveOrderFromCursorOperation(activity, null);
        save.setIzstavljalec(GGlobals.vpisaniOperater);
        save.setCursor(cursor);
        save.SetFursFiscalData(GPersistentFursData.Get("createInvoice"));
        save.setOnSavedOrder(ovm -> saved[0] = ovm);
        HashMap<String, String> data = new HashMap<>();
        data.put("paymentMethod", paymentMethod);
        save.Execute(data, null);
        idle();
        cursor.clearOrderList();
        return saved[0];
    }

    /** Reports the document to FURS as the fiscal finishing flow does after saving: offline it keeps only the ZOI. */
    public static OrderViewModel fiscalize(Activity activity, OrderViewModel document) throws Exception {
        new FiscallizeOperation(activity, false, null).Execute(new HashMap<>(), document);
        return document;
    }

    /** Starts the data service (with this account) and FURS stand-ins. */
    public static DataServiceStandIn startServers(Path dataRoot) throws Exception {
        DataServiceStandIn data = DataServiceStandIn.start(dataRoot);
        data.addAccount(ACCOUNT);
        FursStandIn.start();
        return data;
    }

    public static void stopServers() {
        DataServiceStandIn.stop();
        FursStandIn.stop();
    }

    /** The built-in (SUNMI) printer stand-in; one for the whole run, since the app keeps its binding. */
    public static final IWoyouService.Stub PRINTER = new IWoyouService.Stub();

    /** Chooses the built-in printer, gives the documents a head and empties the printer's record. */
    public static void usePrinter() {
        GPersistentString.Set(PrinterType.KEY, PrinterType.SUNMI);
        Map<String, String> head = new HashMap<>();
        head.put("Ime podjetja", "Podjetje d.o.o.");
        head.put("Naslov", "Cesta 1");
        head.put("Poštna številka", "1000");
        head.put("Mesto", "Ljubljana");
        PersistentMap.Set(DocumentComposerWrapper.PERSIST_INVOICE_HEADER, head);
        String action = "woyou.aidlservice.jiuiv5.IWoyouService";
        ComponentName name = new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.PrinterService");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addServiceIfNotPresent(name);
        packages.addIntentFilterForService(name, new IntentFilter(action));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(name.getPackageName()), name, PRINTER);
        PRINTER.printed.clear();
        try { // the app's binding is process-wide and may hold another test's printer
            Field bound = SunmiPrinterService.class.getDeclaredField("service");
            bound.setAccessible(true);
            bound.set(SunmiPrinterService.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the printer was given as text. */
    public static String printed() {
        StringBuilder sb = new StringBuilder();
        for (Object item : new ArrayList<>(PRINTER.printed)) if (item instanceof String) sb.append(item);
        return sb.toString();
    }

    /** Makes a mail app answer mailto: and HTML sends. */
    public static void installMailApp() throws ReflectiveOperationException {
        // FileProvider caches each authority's folders statically; each test's app has new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.mail";
        info.activityInfo.name = "org.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), info);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    /** The shown views under root whose text contains this. */
    public static List<TextView> withText(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text, found);
        }
    }

    /** Clicks the first shown view with this text in any window (activity, dialog or popup): a list item or the view itself. */
    public static void click(String text) {
        for (View root : windows()) {
            List<TextView> found = withText(root, text);
            if (found.isEmpty()) continue;
            View view = found.get(0);
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    idle();
                    return;
                }
            }
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
            idle();
            return;
        }
        throw new AssertionError("No view shows '" + text + "'");
    }

    /** The text of every shown window, newest last. */
    public static String screenText() {
        StringBuilder sb = new StringBuilder();
        for (View root : windows()) {
            for (TextView view : withText(root, "")) sb.append(view.getText()).append('\n');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = new ArrayList<>();
            // Newest first, and only this test's app: windows of earlier tests stay listed.
            for (View root : (List<View>) views.get(instance)) {
                if (root.getContext().getApplicationContext() == RuntimeEnvironment.getApplication()) roots.add(0, root);
            }
            return roots;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a row that reads its taps with a GestureDetector: once (then waits out the double-tap time) or twice. */
    public static void tap(View view, int times) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < times; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
            t += 50;
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }
}

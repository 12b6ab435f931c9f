/*
 * Issues fiscal receipts from the till's order list against FursStandIn and DataServiceStandIn and
 * checks the chain that follows: the stored order gets an EOR and ZOI, is exported as an eslog
 * file, is printed once, and the table's order list is emptied. setUp builds a fresh database and
 * account, marks every item as provisioned and routes printing to a SUNMI service bound inside
 * Robolectric, so both tests start from the same state. issueReceipt puts the coffee on the list
 * and confirms payment; the tests then poll for the asynchronous results, and tearDown destroys
 * the activity before stopping both servers.
 */
package si.valrinia.POS_local.till.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.orders_full.fiscalization.FursSession.click;
import static si.valrinia.POS_local.orders_full.fiscalization.FursSession.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.FursSession;
import si.valrinia.POS_local.till.TillActivity;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.printing.DocumentComposerWrapper;
import si.valrinia.POS_local.printing.printer.PrinterType;
import stubs.data.DataServiceStandIn;
import stubs.furs.FursStandIn;
import woyou.aidlservice.jiuiv5.IWoyouService;

@RunWith(RobolectricTestRunner.class)
public class SeznamFragmentTest {

    /**
     * The account key that the data service is given in setUp and that exported files are read
     * back under; it joins the FursSession tax number and password with an underscore.
     */
    private static final String ACCOUNT = FursSession.TAX_NUMBER + "_" + FursSession.PASSWORD;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FursStandIn furs;
    private DataServiceStandIn data;
    /**
     * Code of the coffee article that FursSession places in the catalogue; both tests add lines by
     * this code.
     */
    private String code;
    /**
     * Set only by issueReceipt, so it stays null when a test fails before the till is launched;
     * tearDown checks for that.
     */
    private ActivityController<TillActivity> controller;

    @Before
    public void setUp() throws Exception {
        furs = FursStandIn.start();
        data = DataServiceStandIn.start(folder.getRoot().toPath());
        data.addAccount(ACCOUNT);
        Application app = RuntimeEnvironment.getApplication();
        // Each test starts on a new database and a new server.
        Database.resetInstance();
        // Clears the shared accessor too, so it is set up again for this test rather than kept
        // from an earlier one.
        DataAccessorSingleton.setInstance(null);
        GPersistentApiKey.Set(ACCOUNT);
        Provisioning.record(EnumSet.allOf(ProvisionedItem.class));
        FursSession.loggedIn(app);
        FursSession.registered(app);
        code = FursSession.coffeeInCatalogue(app);
        // The till prints its document head on its built-in SUNMI printer.
        Map<String, String> head = new HashMap<>();
        head.put("Ime podjetja", "Kavarna d.o.o.");
        head.put("Naslov", "Trg 1");
        head.put("Poštna številka", "1000");
        head.put("Mesto", "Ljubljana");
        // The four header fields are stored under the invoice-header key, from which the printed
        // document head is composed.
        PersistentMap.Set(DocumentComposerWrapper.PERSIST_INVOICE_HEADER, head);
        GPersistentString.Set(PrinterType.KEY, PrinterType.SUNMI);
        Intent sunmi = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "woyou.aidlservice.jiuiv5";
        service.serviceInfo.name = "woyou.aidlservice.jiuiv5.IWoyouService";
        // The ResolveInfo makes the SUNMI service intent resolve in the package manager, and the
        // next call makes a bind to that intent connect to a bare IWoyouService.Stub; together
        // they let the SUNMI printer type chosen above bind inside Robolectric.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(sunmi, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sunmi,
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"),
                new IWoyouService.Stub());
    }

    @After
    public void tearDown() {
        // The activity is paused, stopped and destroyed before the servers go down.
        if (controller != null) controller.pause().stop().destroy();
        FursStandIn.stop();
        DataServiceStandIn.stop();
    }

    @Test
    public void issuesAFiscalReceiptFromTheOrderList() throws Exception {
        TillActivity till = issueReceipt(2, "3,60");

        OrderStore store = OrderStore.Factory.getStore(till);
        // Fiscalization and export finish in the background, so the test polls until there is
        // exactly one order with a non-empty EOR that is flagged as exported.
        waitFor("the receipt to be fiscalized and exported", () -> {
            List<OrderViewModel> orders = store.getAllOrders();
            return orders.size() == 1 && orders.get(0).getEor() != null && !orders.get(0).getEor().isEmpty()
                    && orders.get(0).getExported();
        });
        OrderViewModel receipt = store.getAllOrders().get(0);
        // Printing is checked on its own: exactly one print must be stored for this order's id;
        // the ZOI is then expected to be 32 characters long.
        waitFor("the receipt to be printed", () -> store.getPrints(receipt.getId()).size() == 1);
        assertEquals("racun", receipt.getDocumentType());
        assertEquals(32, receipt.getZoi().length());
        assertEquals(1, furs.invoiceCount());
        // The file is looked up under the account by a name made from PP1-BL1, the order's invoice
        // number and -eslog.xml.
        String exported = data.readText(ACCOUNT, "PP1-BL1-" + receipt.getInvoiceNumber() + "-eslog.xml");
        assertNotNull(exported);
        // Two coffees totalling 3,60 export as 360 cents, with Gotovina as the payment method; the
        // file text is the failure message.
        assertTrue(exported, exported.contains("\"sumCents\":\"360\"") && exported.contains("Gotovina"));
        awaitTableEmptied(till);
    }

    @Test
    public void reportsANonTaxableLineToFursInCents() throws Exception {
        ArticleStore articles = ArticleStore.Factory.getStore(RuntimeEnvironment.getApplication());
        // The coffee record is changed in place, with price 2,50 and Razvrstitev 0, and then
        // written back.
        ArticleRecord stamp = articles.getByCode(code);
        stamp.setPrice("2,50");
        stamp.setRazvrstitev("0");
        articles.update(stamp);
        // The article list is loaded again so the till issues the receipt with the new price and
        // classification.
        EntryActivity.fetchAndStoreSifrant.setupSifrantArtiklov();
        TillActivity till = issueReceipt(1, "2,50");

        waitFor("the receipt to be fiscalized", () -> furs.invoiceCount() == 1);
        // The 2,50 entered with a comma reaches FURS as NontaxableAmount written with a dot and
        // two decimals; the whole request is the failure message.
        assertTrue(furs.lastRequest(), furs.lastRequest().contains("NontaxableAmount>2.50<"));
        awaitTableEmptied(till);
    }

    /** Puts the coffee on the order list that many times and issues a cash receipt for it. */
    private TillActivity issueReceipt(int lines, String total) throws Exception {
        // openOnSeznam gives an intent that opens the till straight on the order list, and setup
        // runs the activity's start-up lifecycle; keeping controller lets tearDown destroy it.
        controller = Robolectric.buildActivity(TillActivity.class,
                TillActivity.openOnSeznam(RuntimeEnvironment.getApplication())).setup();
        TillActivity till = controller.get();
        // Each call adds one coffee line to the current table's cursor; refreshCurrentScreen then
        // redraws the list.
        for (int i = 0; i < lines; i++) TillOrder.add(till.getCursor(), code);
        till.refreshCurrentScreen();
        View screen = till.getWindow().getDecorView();
        // The total is matched as shown text, e.g. "3,60" for two lines; waiting on it makes sure
        // the list is drawn before the button is pressed.
        waitFor("the order on the list", () -> FursSession.withText(screen, total) != null);

        click(screen, "Izstavi račun");
        // The receipt button opens a payment-method prompt, and Ok accepts the choice it offers,
        // which the first test sees exported as Gotovina.
        waitFor("the payment prompt", () -> FursSession.dialogShows("Izberite način plačila"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        return till;
    }

    private static void awaitTableEmptied(TillActivity till) throws Exception {
        // getCursor may throw while the receipt is still being finished, so any exception counts
        // as not yet emptied and polling goes on.
        waitFor("the table to be emptied", () -> {
            try {
                return till.getCursor().getOrderList().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }
}

package si.valrinia.POS_local.background.background_fiscalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.orders_full.fiscalization.FursSession.click;
import static si.valrinia.POS_local.orders_full.fiscalization.FursSession.dialogShows;
import static si.valrinia.POS_local.orders_full.fiscalization.FursSession.waitFor;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.order_finishing.FiscallizeOperation;
import si.valrinia.POS_local.orders_full.fiscalization.FursSession;
import si.valrinia.POS_local.till.TillActivity;
import si.valrinia.POS_local.till.TillOrder;
import stubs.data.DataServiceStandIn;
import stubs.furs.FursStandIn;

@RunWith(RobolectricTestRunner.class)
public class FiscalizationServiceTest {

    /**
     * The account name joins tax number and password with an underscore, and the same string is
     * used as the stored API key.
     */
    private static final String ACCOUNT = FursSession.TAX_NUMBER + "_" + FursSession.PASSWORD;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private OrderStore store;
    private ActivityController<TillActivity> controller;
    private TillActivity till;

    @Before
    public void setUp() throws Exception {
        FursStandIn.stop(); // the tax server is unreachable when the receipt is issued
        DataServiceStandIn.start(folder.getRoot().toPath()).addAccount(ACCOUNT);
        app = RuntimeEnvironment.getApplication();
        GPersistentApiKey.Set(ACCOUNT);
        Provisioning.record(EnumSet.allOf(ProvisionedItem.class));
        // A static flag that can carry over from another test, so it is reset here.
        ServiceModeDialog.isServiceModeActive = false;
        FursSession.loggedIn(app);
        FursSession.registered(app);
        String code = FursSession.coffeeInCatalogue(app);
        store = OrderStore.Factory.getStore(app);

        // The till opens on the intent from openOnSeznam, and the coffee code from the catalogue
        // is added to its cursor before the screen is refreshed.
        controller = Robolectric.buildActivity(TillActivity.class, TillActivity.openOnSeznam(app)).setup();
        till = controller.get();
        TillOrder.add(till.getCursor(), code);
        till.refreshCurrentScreen();
        View screen = till.getWindow().getDecorView();
        click(screen, "Izstavi račun");
        waitFor("the payment prompt", () -> dialogShows("Izberite način plačila"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        waitFor("the receipt to be left unfiscalized", () ->
                FiscallizeOperation.NO_CONNECTION.equals(ShadowToast.getTextOfLatestToast()));
        // The ZOI is made locally even without a connection.
        assertEquals(32, store.getUnfiscalizedRacuni().get(0).getZoi().length());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // stops the till's connection watcher and EventBus subscription
        FursStandIn.stop();
        DataServiceStandIn.stop();
    }

    @Test
    public void warnsAboutUnfiscalizedReceiptsAndFiscalizesThemInABatch() throws Exception {
        // The command is started with flags 0 and start id 1.
        Robolectric.buildService(FiscalizationService.class, new Intent(app, FiscalizationService.class))
                .create().startCommand(0, 1);
        waitFor("the warning", () -> dialogShows("Imate nefiskalizirane račune"));

        FursStandIn furs = FursStandIn.start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the click's own task runs, not the batch's later posts, so the summary must still
        // be absent.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the click's own task
        // It comes back before the batch ends: the till's UI thread is not held for it.
        assertFalse(dialogShows("uspešno fiskalizirani"));

        waitFor("the summary", () -> dialogShows("uspešno fiskalizirani"));
        assertEquals(1, furs.invoiceCount());
        List<OrderViewModel> orders = store.getAllOrders();
        assertFalse(orders.get(0).getEor().isEmpty());
        assertTrue(store.getUnfiscalizedRacuni().isEmpty());
    }

    @Test
    public void locksTheTillAfter48HoursAndRetriesWhenTheServerIsBack() throws Exception {
        // The warning is taken while the receipt is still fresh, and the last step of this test
        // replays it.
        FiscalizationEvent warning = FiscalizationService.checkAndHandleUnfiscalizedInvoices(app);

        // A receipt left unfiscalized for more than 48 hours stops the till.
        OrderViewModel receipt = store.getUnfiscalizedRacuni().get(0);
        Date issued = receipt.getDate();
        // 49 hours is 176,400,000 ms before the issue time, one hour past the 48-hour limit.
        receipt.setDate(new Date(issued.getTime() - 49L * 3600 * 1000));
        store.updateOrder(receipt);
        // The event is given to the consumer directly rather than through the EventBus.
        new FiscalizationEventConsumer(till).CunsumeEvent(FiscalizationService.checkAndHandleUnfiscalizedInvoices(app));
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(dialogShows("Nadaljna uporaba blagajne ni mogoča"));
        // The lock dialog cannot be dismissed with back; only its button leaves it.
        assertFalse(shadowOf(lock).isCancelable());
        ((AlertDialog) lock).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EntryActivity.class.getName(), shadowOf(till).getNextStartedActivity().getComponent().getClassName());
        receipt.setDate(issued); // its ZOI was made with the real issue time
        store.updateOrder(receipt);

        // When the connection comes back, the till's watcher fiscalizes what is pending.
        FursStandIn furs = FursStandIn.start();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Calling onAvailable on every registered callback stands in for the network coming back,
        // which is what the till's watcher waits for.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        waitFor("the pending receipt to be fiscalized", () -> store.getUnfiscalizedRacuni().isEmpty());
        assertEquals(1, furs.invoiceCount());

        // Fiscalizing from the earlier warning takes over the EOR instead of reporting the receipt again.
        new FiscalizationEventConsumer(till).CunsumeEvent(warning);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the summary", () -> dialogShows("Pozor"));
        assertTrue(dialogShows("uspešno fiskalizirani"));
        // The count stays at 1, so confirming the old warning did not send the receipt to the tax
        // server again.
        assertEquals(1, furs.invoiceCount());
    }
}

package si.valrinia.POS_local.order_finishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static si.valrinia.POS_local.till.TillSession.click;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.signature.SignatureView;
import si.valrinia.POS_local.till.TillActivity;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.TillScreen;
import si.valrinia.POS_local.till.TillSession;
import stubs.data.DataServiceStandIn;

/**
 * The qualifiers give the runner a screen 600 dp wide and 1000 dp high, so layouts for that size
 * are used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class DobavnicaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so the test can read the exported file back from the account that setup added.
     */
    private DataServiceStandIn dataService;

    @Before
    public void logIn() throws Exception {
        dataService = DataServiceStandIn.start(folder.getRoot().toPath());
        dataService.addAccount(TillSession.ACCOUNT);
        TillSession.logIn();
        // A till registered with FURS, offering the delivery note and asking for a signature.
        GPersistentFursData.Set("{\"taxnum\":\"12345679\",\"businessPremiseId\":\"PP1\",\"electronicDeviceId\":\"B1\"}");
        GPersistentString.Set("NACINPLACILADOBAVNICA", "true");
        GPersistentString.Set("NACINPLACILAVKLOPIPODPIS", "true");
    }

    @After
    public void stop() {
        DataServiceStandIn.stop();
    }

    @Test
    public void deliveryNoteIsSignedSavedExportedAndEmptiesTheTable() throws Exception {
        TillActivity till = TillSession.open().get();
        ITableCursor order = till.getCursor();
        TillOrder.add(order, "1");
        click(till.findViewById(R.id.till_nav_dock), "Seznam");

        // Without a buyer the delivery note is refused and nothing is kept.
        issueDobavnica(till);
        // The toast appears only after the click is handled, so the test waits for any toast
        // before comparing its text.
        TillSession.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Shranjevanje seznama neuspešno!Na dobavnici je kupec obvezen podatek!",
                ShadowToast.getTextOfLatestToast());
        // The refusal is checked in the order store itself, not only on screen: zero stored
        // orders.
        assertEquals(0, OrderStore.Factory.getStore(till).getAllOrders().size());

        // Assigning buyer 1 to the current order lets the second attempt pass the check that
        // refused the first.
        GGlobals.SetBuyer(order, 1);
        issueDobavnica(till);

        // Exactly one view with the "Podpis:" label in the latest dialog means the signature
        // dialog is the one on top.
        TillSession.await(() -> TillSession.withText(dialogView(), "Podpis:").size() == 1);
        // A stroke on the signature pad.
        View pad = find(dialogView(), SignatureView.class);
        // Down at (10,10), move to (80,40) at 10 ms, up at 20 ms: one stroke of non-zero length,
        // which later lets a signature be found for the order.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 80, 40, 0));
        click(dialogView(), "Potrdi");
        // Polls until the exported file exists; any exception from the read counts as "not there
        // yet", so the wait continues instead of failing.
        TillSession.await(() -> {
            try {
                // The file name begins with the premise id PP1 and the device id B1 that logIn
                // stored as FURS data.
                return dataService.read(TillSession.ACCOUNT, "PP1-B1--1-eslog.xml") != null;
            } catch (Exception e) {
                return false;
            }
        });

        // Once the export exists, the store must hold exactly one order, typed "dobavnica", with a
        // signature kept under its id.
        List<OrderViewModel> saved = OrderStore.Factory.getStore(till).getAllOrders();
        assertEquals(1, saved.size());
        assertEquals("dobavnica", saved.get(0).getDocumentType());
        assertNotNull(OrderStore.Factory.getStore(till).getSignature(saved.get(0).getId()));
        assertNotNull(dataService.readText(TillSession.ACCOUNT, "PP1-B1--1-eslog.xml"));
        // The cursor is fetched again; an empty order list shows that issuing cleared the table.
        assertEquals(0, till.getCursor().getOrderList().size());
    }

    /**
     * Opens the issuing dialog from the list page, selects the "Dobavnica" entry in its dropdown
     * and confirms with Ok; used for both the refused and the accepted attempt.
     */
    private static void issueDobavnica(TillActivity till) {
        click(TillSession.page(till, TillScreen.SEZNAM), "Izstavi račun");
        View methods = dialogView();
        Spinner dropdown = find(methods, Spinner.class);
        int dobavnica = 0;
        while (!"Dobavnica".equals(dropdown.getItemAtPosition(dobavnica))) dobavnica++;
        dropdown.setSelection(dobavnica);
        click(methods, "Ok");
    }

    private static View dialogView() {
        // Always returns the most recently shown dialog, so callers must only call it after the
        // dialog they want has opened.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * view of the type, or null if none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}

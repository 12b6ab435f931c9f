package si.valrinia.POS_local.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.till.TillActivity;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Logging in resets the database and stores the account key, so it must run before the
        // servers start and before any order is issued.
        DocsKit.logIn();
        DocsKit.startServers(folder.getRoot().toPath());
    }

    @After
    public void tearDown() {
        DocsKit.stopServers();
    }

    @Test
    public void exportsDeletesAndRestoresOrdersToTheTill() throws Exception {
        // A plain activity is enough as the host that the save operation needs.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OrderViewModel kava = DocsKit.issue(host, "Gotovina", "L0001");
        OrderViewModel caj = DocsKit.issue(host, "Gotovina", "L0002");
        OrderViewModel both = DocsKit.issue(host, "Gotovina", "L0001", "L0002");
        OrderStore store = OrderStore.Factory.getStore(null);

        ExportActivity screen = Robolectric.buildActivity(ExportActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listViewOrders);
        TextView counter = screen.findViewById(R.id.orderCounter);
        // Three orders were issued, so the list and the counter both show 3.
        assertEquals(3, list.getCount());
        assertEquals("3", counter.getText().toString());
        // Newest first.
        assertEquals(1, DocsKit.withText(list.getChildAt(0), "Račun #" + both.getInvoiceNumber()).size());

        // Export the newest to the data service.
        DocsKit.tap(list.getChildAt(0), 1);
        screen.findViewById(R.id.btnExport).performClick();
        // The export does not finish within the click, so the stored flag is polled for up to 10 s
        // while the main looper idles.
        assertTrue(DocsKit.await(() -> store.getOrderById(both.getId()).getExported()));
        File account = new File(folder.getRoot(), DocsKit.ACCOUNT);
        // The account's folder is named after ACCOUNT under the temporary root. One exported order
        // gives exactly one file there.
        assertEquals(1, account.list().length);

        // Delete the middle one after the confirmation.
        DocsKit.tap(list.getChildAt(1), 1);
        screen.findViewById(R.id.btnDelete).performClick();
        DocsKit.click("DA");
        assertNull(store.getOrderById(caj.getId()));
        assertEquals(2, list.getCount());
        assertEquals("2", counter.getText().toString());
        // The oldest order, kava, is still stored and unexported, so the delete touched only the
        // selected row.
        assertFalse(store.getOrderById(kava.getId()).getExported());

        // A double tap puts the oldest back on the empty till and opens it on the list.
        DocsKit.tap(list.getChildAt(1), 2);
        // The restore starts the till with its list-opening extra and finishes the export screen.
        // The till's table then holds the one restored order.
        Intent till = shadowOf(screen).getNextStartedActivity();
        assertEquals(TillActivity.class.getName(), till.getComponent().getClassName());
        assertTrue(till.getBooleanExtra("till_open_seznam", false));
        assertTrue(screen.isFinishing());
        assertEquals(1, GGlobals.tableCursorFactoryCreate().getOrderList().size());
    }

    @Test
    public void refusesToReExportOrToRestoreOntoATillInUse() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OrderViewModel kava = DocsKit.issue(host, "Gotovina", "L0001");
        OrderViewModel caj = DocsKit.issue(host, "Gotovina", "L0002");
        OrderStore store = OrderStore.Factory.getStore(null);
        // Marking caj exported and putting L0002 on the till directly sets up both refusal
        // conditions without going through the UI.
        store.markExported(caj.getId());
        GGlobals.tableCursorFactoryCreate().addArticleOnOrderList(GGlobals.barkodaToRow("L0002"));

        ExportActivity screen = Robolectric.buildActivity(ExportActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listViewOrders);
        // The list is newest first, so row 0 is caj and row 1 is kava. Selecting both puts an
        // already exported order into the export.
        DocsKit.tap(list.getChildAt(1), 1);
        DocsKit.tap(list.getChildAt(0), 1);
        screen.findViewById(R.id.btnExport).performClick();
        DocsKit.idle();
        assertEquals("Ne morem izvoziti že izvoženih naročil. Izberite zgolj neizvožena!", ShadowToast.getTextOfLatestToast());
        // The refusal comes before anything is sent, so the unexported kava stays unexported as
        // well.
        assertFalse(store.getOrderById(kava.getId()).getExported());

        // A double tap on kava while the till holds a row starts nothing and keeps the screen
        // open. The till still has only its single L0002 row.
        DocsKit.tap(list.getChildAt(1), 2);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertEquals(1, GGlobals.tableCursorFactoryCreate().getOrderList().size());
    }
}

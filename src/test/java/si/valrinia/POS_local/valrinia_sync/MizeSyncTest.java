/*
 * Checks that the till follows tables kept open in Valrinia through mize.json on
 * DataServiceStandIn: a table listed there is filled on the till with its lines, and once a later
 * snapshot no longer lists it, a sweep empties it and reports this in a toast. Sync is switched on
 * before each test, and the watcher is stopped before the data service afterwards.
 */
package si.valrinia.POS_local.valrinia_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import si.valrinia.POS_local.till.TillActivity;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.TillSession;
import si.valrinia.POS_local.till.TillTables;
import stubs.data.DataServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MizeSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DataServiceStandIn dataService;

    @Before
    public void logIn() throws Exception {
        // The data service is started on the temporary folder before login, so it is up when the
        // till first syncs.
        dataService = DataServiceStandIn.start(folder.getRoot().toPath());
        TillSession.logIn();
        // Prodaja > table sync switched on.
        ValriniaSyncSettings.setEnabled(true);
    }

    @After
    public void stop() {
        // Stops the watcher before the data service it reads from is shut down.
        ValriniaSyncWatcher.stopWatching();
        DataServiceStandIn.stop();
    }

    @Test
    public void tillFollowsOpenTablesAndEmptiesTablesBilledThere() throws Exception {
        // Table 5 is open in Valrinia with three coffees.
        dataService.put(TillSession.ACCOUNT, "mize.json", "{\"ReadAt\":\"2026-12-16 20:00:00\",\"Tables\":"
                + "[{\"TableNumber\":5,\"Lines\":[{\"ArticleCode\":\"1\",\"Name\":\"Kava\",\"Quantity\":3,"
                + "\"UnitPriceCents\":150,\"LineTotalCents\":450}]}]}");
        TillActivity till = TillSession.open().get();
        // Opening the till picks up the snapshot; the wait ends once table 5 is occupied, and its
        // cursor then holds quantity 3 of article 1.
        TillSession.await(() -> TillTables.occupiedTables().contains(5));
        assertEquals(new BigDecimal("3"), TillOrder.quantityOf(till.getCursor(5), "1"));

        // Billed there: no longer open, so the table is emptied here.
        dataService.put(TillSession.ACCOUNT, "mize.json", "{\"ReadAt\":\"2026-12-16 20:05:00\",\"Tables\":[]}");
        // sweep runs a sync pass at once instead of waiting for the watcher, and idle lets its
        // main-thread work finish.
        MizeSync.sweep();
        TillSession.idle();
        assertFalse(TillTables.occupiedTables().contains(5));
        assertEquals(0, till.getCursor(5).getOrderList().size());
        // The toast names the emptied table by number.
        assertEquals("Miza 5: racun je izdan v Birokratu, miza je izpraznjena.", ShadowToast.getTextOfLatestToast());
    }
}

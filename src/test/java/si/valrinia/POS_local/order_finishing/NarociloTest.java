package si.valrinia.POS_local.order_finishing;

import static org.junit.Assert.assertEquals;
import static si.valrinia.POS_local.till.TillSession.click;

import android.view.View;

import com.pax.neptunelite.api.NeptuneLiteUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.printing.printer.PrinterType;
import si.valrinia.POS_local.till.TillActivity;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.TillScreen;
import si.valrinia.POS_local.till.TillSession;
import stubs.data.DataServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class NarociloTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void logIn() throws Exception {
        DataServiceStandIn.start(folder.getRoot().toPath()).addAccount(TillSession.ACCOUNT);
        TillSession.logIn();
    }

    @After
    public void stop() {
        DataServiceStandIn.stop();
    }

    @Test
    public void sentLinesReachTheDataServiceAndAreLocked() throws Exception {
        // Choosing the PAX printer type sends printing to the stubbed device whose printed buffer
        // this test reads.
        GPersistentString.Set(PrinterType.KEY, PrinterType.PAX);
        // Clearing first means the later "Kava" check only sees output printed by this test.
        NeptuneLiteUser.getInstance().printer.printed.clear();
        TillActivity till = TillSession.open().get();
        ITableCursor order = till.getCursor();
        TillOrder.add(order, "1");
        // The second add of the same code raises the line's quantity rather than adding a line, as
        // the checks after sending show (one line, quantity 2).
        TillOrder.add(order, "1");
        click(till.findViewById(R.id.till_nav_dock), "Seznam");
        View seznam = TillSession.page(till, TillScreen.SEZNAM);
        click(seznam, "Pošlji naročilo");

        File account = new File(folder.getRoot(), TillSession.ACCOUNT);
        TillSession.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Naročilo je bilo poslano v Valrinia", ShadowToast.getTextOfLatestToast());
        assertEquals(1, account.list().length);
        // The sent file is decoded as Cp1250 and compared verbatim.
        String sent = new String(Files.readAllBytes(account.listFiles()[0].toPath()), Charset.forName("Cp1250"));
        assertEquals("[[[0]]]||3830000000017,1.50,2,;", sent);
        // Printing is awaited separately from the toast, since the toast can appear before
        // anything is printed.
        TillSession.await(() -> NeptuneLiteUser.getInstance().printer.printed.toString().contains("Kava"));

        // What was sent can't be taken back or cleared off the table, and isn't sent again.
        TillOrder.setQuantity(order, "1", BigDecimal.ONE);
        // Lowering the sent line to 1 is ignored: it stays at 2.
        assertEquals(new BigDecimal("2"), TillOrder.quantityOf(order, "1"));
        click(seznam, "Izprazni");
        // Emptying the table leaves the sent line in place.
        assertEquals(1, order.getOrderList().size());
        click(seznam, "Pošlji naročilo");
        TillSession.await(() -> "Ni novih artiklov za Valrinia".equals(ShadowToast.getTextOfLatestToast()));
        // Still one file, so the second send wrote nothing.
        assertEquals(1, account.list().length);
    }
}

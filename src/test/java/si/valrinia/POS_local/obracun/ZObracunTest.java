/*
 * Covers the X report preview and till closing, which makes a Z report. DocsKit logs in and starts
 * the servers before each test. The first test issues two cash receipts, previews the X report,
 * closes the till, and checks the mail, the print, the emptied pending orders, the backup and the
 * Z report list. The second checks the warnings when nothing is pending and that a second close
 * stores nothing.
 */
package si.valrinia.POS_local.obracun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.export.DocsKit;
import si.valrinia.POS_local.till.TillActivity;

@RunWith(RobolectricTestRunner.class)
public class ZObracunTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        DocsKit.logIn();
        DocsKit.startServers(folder.getRoot().toPath());
    }

    @After
    public void tearDown() {
        DocsKit.stopServers();
    }

    @Test
    public void xReportThenClosingTheTillStoresBacksUpPrintsMailsAndListsTheZReport() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DocsKit.fiscalize(host, DocsKit.issue(host, "Gotovina", "L0001"));
        // Two cash receipts that together come to 5,00.
        DocsKit.fiscalize(host, DocsKit.issue(host, "Gotovina", "L0001", "L0002"));
        GPersistentString.Set("obracun_mail_recipients", "racunovodstvo@example.com");
        DocsKit.installMailApp();
        DocsKit.usePrinter();

        TillActivity till = Robolectric.buildActivity(TillActivity.class).setup().get();
        DocsKit.idle();

        // The X report previews what is pending.
        DocsKit.click("\u2630");
        // The X report preview is opened with id 0; the -1 default would show the extra was
        // missing.
        DocsKit.click("X obračun");
        Intent x = shadowOf(till).getNextStartedActivity();
        assertEquals(0L, x.getLongExtra(ZObracunPreviewActivity.EXTRA_ZOBRACUN_ID, -1));
        Activity xPreview = Robolectric.buildActivity(ZObracunPreviewActivity.class, x).setup().get();
        String xText = ((TextView) xPreview.findViewById(R.id.tvDocument)).getText().toString();
        assertTrue(xText, xText.contains("X Obračun") && xText.contains("5,00"));

        // Closing asks, stamps the pending documents, backs up, prints and opens the mail.
        DocsKit.click("\u2630");
        DocsKit.click("Zaključi blagajno");
        // Confirming starts the close, which ends by opening the mail app; its start is what the
        // test waits for.
        DocsKit.click("DA");
        assertTrue(DocsKit.await(() -> shadowOf(till).peekNextStartedActivity() != null));
        Intent mail = shadowOf(till).getNextStartedActivity();
        // Only the part before " - " is compared, leaving out the date range.
        assertEquals("Z obračun št. 1", mail.getStringExtra(Intent.EXTRA_SUBJECT).split(" - ")[0]);
        assertEquals("racunovodstvo@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(DocsKit.printed().contains("Z Obračun št.: 1"));
        // Closing stamps the pending documents, so none are left pending.
        assertTrue(OrderStore.Factory.getStore(null).getPendingOrders().isEmpty());
        assertTrue(new File(folder.getRoot(), DocsKit.ACCOUNT + "/Backups").list().length > 0);

        // The list shows it and opens its preview.
        ZObracunActivity list = Robolectric.buildActivity(ZObracunActivity.class).setup().get();
        // The list's RecyclerView is the first child of the container.
        RecyclerView rows = (RecyclerView) ((android.view.ViewGroup) list.findViewById(R.id.listContainer)).getChildAt(0);
        assertEquals(1, rows.getAdapter().getItemCount());
        // Measuring and laying out makes the adapter bind its rows; without it getChildAt(0) would
        // return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 800, 1000);
        rows.getChildAt(0).performClick();
        Intent z = shadowOf(list).getNextStartedActivity();
        Activity zPreview = Robolectric.buildActivity(ZObracunPreviewActivity.class, z).setup().get();
        String zText = ((TextView) zPreview.findViewById(R.id.tvDocument)).getText().toString();
        assertTrue(zText, zText.contains("Z Obračun št.: 1") && zText.contains("5,00"));
    }

    @Test
    public void withNothingPendingTheXReportWarnsAndClosingStoresNothing() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With no documents yet, the X report only warns and opens no screen.
        ObracunActions.xObracun(host);
        assertTrue(DocsKit.screenText().contains("Nimamo še nobenih dokumentov. Obračun ni potreben!"));
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        DocsKit.fiscalize(host, DocsKit.issue(host, "Gotovina", "L0001"));
        ObracunActions.zakljuciBlagajno(host);
        DocsKit.click("DA");
        // A second close right after the first finds no new documents, so it warns and only one Z
        // report is stored.
        ObracunActions.zakljuciBlagajno(host);
        DocsKit.click("DA");
        assertTrue(DocsKit.screenText().contains("Nimamo nobenih novih dokumentov. Obračun ni potreben!"));
        assertEquals(1, new ObracunRepository(host).getAllZObracun().size());
    }
}

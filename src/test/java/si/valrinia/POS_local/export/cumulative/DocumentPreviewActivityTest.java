package si.valrinia.POS_local.export.cumulative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
import java.nio.file.Files;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.export.DocsKit;
import stubs.furs.FursStandIn;

@RunWith(RobolectricTestRunner.class)
public class DocumentPreviewActivityTest {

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
    public void receiptIsListedPreviewedFiscalizedExportedPrintedChangedMailedAndStornoed() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Issued while FURS is unreachable: it has its ZOI but no EOR.
        FursStandIn.stop();
        // fiscalize is given the freshly saved document. With FURS stopped it comes back without
        // an EOR, which fiscalized() reports as false.
        OrderViewModel racun = DocsKit.fiscalize(host, DocsKit.issue(host, "Gotovina", "L0001", "L0002"));
        assertFalse(fiscalized(racun));
        assertFalse(racun.getZoi().isEmpty());
        FursStandIn.start();
        OrderStore store = OrderStore.Factory.getStore(null);
        // These setups come after issuing. usePrinter also clears the printer's record, so only
        // later prints are counted.
        DocsKit.installMailApp();
        DocsKit.usePrinter();

        // The year's receipts list opens the preview.
        VsiRacuniActivity list = Robolectric.buildActivity(VsiRacuniActivity.class).setup().get();
        assertEquals("Pregled računov", ((TextView) list.findViewById(R.id.tvListTitle)).getText().toString());
        RecyclerView rows = (RecyclerView) ((ViewGroup) list.findViewById(R.id.listContainer)).getChildAt(0);
        assertEquals(1, rows.getAdapter().getItemCount());
        // Nothing has laid the RecyclerView out yet, so it is measured and laid out by hand to
        // give it a child row to click.
        rows.measure(0, 0);
        rows.layout(0, 0, 800, 1000);
        rows.getChildAt(0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        // Robolectric does not launch started activities by itself, so the intent the list started
        // is fed to a new preview activity.
        DocumentPreviewActivity preview = Robolectric.buildActivity(DocumentPreviewActivity.class, open).setup().get();
        assertEquals("Račun #" + racun.getInvoiceNumber(), ((TextView) preview.findViewById(R.id.tvDocumentTitle)).getText().toString());
        String text = ((TextView) preview.findViewById(R.id.tvDocument)).getText().toString();
        // Kava at 1,50 plus Čaj at 2,00 gives the total 3,50 that is expected here and on the
        // print.
        assertTrue(text, text.contains("Kava") && text.contains("3,50"));

        // Fiscalize at the FURS stand-in, then export to the data service.
        preview.findViewById(R.id.btnFiskaliziraj).performClick();
        // With FURS back, fiscalizing fills the EOR of the stored order. The store is read again,
        // since the in-memory racun object is not what changes.
        assertTrue(DocsKit.await(() -> fiscalized(store.getOrderById(racun.getId()))));
        preview.findViewById(R.id.btnIzvozi).performClick();
        assertTrue(DocsKit.await(() -> store.getOrderById(racun.getId()).getExported()));

        // Print a copy: the printer gets it and the screen counts it.
        preview.findViewById(R.id.btnTiskaj).performClick();
        assertTrue(DocsKit.await(() -> preview.findViewById(R.id.tvDocumentCopies).getVisibility() == View.VISIBLE));
        assertTrue(DocsKit.printed().contains("ZA PLAČILO EUR: 3,50"));
        // Each print adds one record, so a single print click gives exactly one.
        assertEquals(1, store.getPrints(racun.getId()).size());

        // Change the payment method from the menu.
        preview.findViewById(R.id.documentMenuButton).performClick();
        DocsKit.idle();
        // Each click finds the first shown view with that text in any window, newest window first.
        // It then clicks the enclosing list item, or the nearest clickable ancestor.
        DocsKit.click("Spremeni način plačila");
        DocsKit.click("Kartica");
        DocsKit.click("Spremeni");
        assertEquals("Kartica", store.getOrderById(racun.getId()).getPaymentMethod());
        assertTrue(DocsKit.screenText().contains("Način plačila je spremenjen"));
        DocsKit.click("OK");

        // Exported again from the list, it replaces the data service's copy.
        list.findViewById(R.id.button_menu).performClick();
        DocsKit.idle();
        DocsKit.click("Izvozi");
        DocsKit.click("Izvozi vse");
        // The receipt was already exported, so the list first shows a notice about already
        // exported documents. That notice must be confirmed before the export runs.
        assertTrue(DocsKit.await(() -> DocsKit.screenText().contains("od njih je že izvoženih")));
        DocsKit.click("OK");
        assertTrue(DocsKit.await(() -> DocsKit.screenText().contains("Izvoz je uspel.")));
        File[] exported = new File(folder.getRoot(), DocsKit.ACCOUNT).listFiles((d, n) -> n.endsWith("-eslog.xml"));
        assertEquals(1, exported.length);
        // The eSLOG file is decoded as Cp1250. Finding Kartica shows the re-export replaced the
        // old copy with the changed payment method, and the count of 1 shows no second file was
        // added.
        assertTrue(new String(Files.readAllBytes(exported[0].toPath()), "Cp1250").contains("Kartica"));
        DocsKit.click("OK");

        // Mail it as HTML.
        preview.findViewById(R.id.documentMenuButton).performClick();
        DocsKit.idle();
        DocsKit.click("Pošlji na email");
        Intent mail = shadowOf(preview).getNextStartedActivity();
        assertEquals("Račun #" + racun.getInvoiceNumber(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        android.net.Uri html = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The subject carries the invoice number, and the stream points to an HTML file. The file
        // is served through FileProvider, whose static cache installMailApp cleared.
        assertTrue(html.toString().endsWith(".html"));

        // Storno: a fiscalized storno document, the original marked, the preview closed.
        preview.findViewById(R.id.btnStorniraj).performClick();
        assertTrue(DocsKit.await(preview::isFinishing));
        List<OrderViewModel> all = store.getAllOrders();
        assertEquals(2, all.size());
        // The order of getAllOrders is not relied on: the storno is picked by its flag from either
        // position.
        OrderViewModel storno = all.get(1).getIsStornoInvoice() ? all.get(1) : all.get(0);
        assertTrue(storno.getIsStornoInvoice());
        assertTrue(fiscalized(storno));
        // The storno receives its own invoice number, and the original is flagged as stornoed.
        assertNotEquals(racun.getInvoiceNumber(), storno.getInvoiceNumber());
        assertTrue(store.getOrderById(racun.getId()).getIsStornoed());
    }

    /**
     * A document counts as fiscalized only when its EOR is non-null and non-empty; a ZOI alone
     * does not count.
     */
    private static boolean fiscalized(OrderViewModel document) {
        return document.getEor() != null && !document.getEor().isEmpty();
    }
}

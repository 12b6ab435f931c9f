/*
 * Tests article import on its settings screen. A spreadsheet is fetched from a data service run by
 * DataServiceStandIn, previewed as counts of new, changed and faulty rows, and then written to
 * ArticleStore, with categories assigned in the touchscreen list. Afterwards the screen saves a
 * template through the create-document flow and reads it back through the open-document flow;
 * importing that template adds nothing. The @Before hook logs in, seeds one article with a barcode
 * and builds the activity. The shown and tapCard helpers idle the main looper so dialogs and
 * clicks settle before each check.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.entry.SessionAccessor;
import si.valrinia.POS_local.sifranti.ListsSession;
import stubs.data.DataServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UvozArtiklovActivityTest {

    private static final String ACCOUNT = "12345679_geslo";
    private ArticleStore store;
    private UvozArtiklovActivity screen;

    @Before
    public void session() {
        // The seeded article is matched later by its barcode, which makes the first sheet row a
        // change rather than an addition.
        ListsSession.login();
        store = ArticleStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
        ArticleRecord kava = new ArticleRecord();
        kava.setName("Kava");
        kava.setPrice("1.50");
        kava.setTaxRate("9,5");
        kava.setBarcode("3830000000011");
        kava.setHasPrice(true);
        store.insert(kava);
        screen = Robolectric.buildActivity(UvozArtiklovActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Stopping the data service in @After runs even when a test fails.
        DataServiceStandIn.stop();
    }

    @Test
    public void importsASheetFromTheDataServiceAndSavesTheTemplate() throws Exception {
        // The sheet holds a header row and three data rows. The first is the seeded article at a
        // new price with an empty tax, the second a new article with a category, and the third a
        // row with no price, which is the one the preview counts as faulty.
        DataServiceStandIn.start(Files.createTempDirectory("data")).put(ACCOUNT, "cenik.xlsx", sheet(
                new String[]{"Naziv", "Cena z davkom", "Davek", "Barkoda", "Kategorija"},
                new String[]{"Kava", "1,80", "", "3830000000011", ""},
                new String[]{"Sok", "2,20", "22", "", "Pijače"},
                new String[]{"Čaj", "", "22", "", ""}));
        SessionAccessor.open(ACCOUNT);

        tapCard("Z Valrinia strežnika");
        // Waits for a dialog listing the uploaded file, then presses its Naprej button to load it.
        ListsSession.await(() -> ListsSession.dialog() != null && shown().contains("cenik.xlsx"));
        ListsSession.withText(ListsSession.dialog().getWindow().getDecorView(), "Naprej").get(0).performClick();
        ListsSession.await(() -> shown().contains("Novi artikli: 1"));
        String plan = shown();
        // The preview must show one new, one changed and one faulty row; the positive button then
        // runs the import.
        assertTrue(plan, plan.contains("Spremenjeni artikli: 1") && plan.contains("Vrstice z napako: 1"));
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        ListsSession.await(() -> shown().contains("UVOZ KONČAN"));
        assertTrue(shown().contains("Dodanih artiklov: 1"));

        List<ArticleRecord> all = store.getAll();
        // Two articles remain, the updated original and the new one; the faulty row adds none.
        assertEquals(2, all.size());
        // Replacing the dot with a comma makes the comparison hold whether the store keeps the
        // price with a dot or a comma.
        assertEquals("1,80", store.getByBarcode("3830000000011").getPrice().replace('.', ','));
        ArticleRecord sok = store.search("Sok", 0, 0).get(0);
        // The new article is placed in the category named in its row.
        SifrantCategory pijace = TouchscreenSifrantEditor.categoriesHolding(sok.getCode()).get(0);
        assertEquals("Pijače", pijace.getName());

        // The template goes where the document picker points; its first sheet holds the captions.
        ListsSession.dialog().dismiss();
        // Registering an output stream for this URI makes the save write into memory once the
        // picker result carries the URI.
        Uri target = Uri.parse("content://documents/uvoz_artiklov.xlsx");
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        shadowOf(screen.getContentResolver()).registerOutputStream(target, template);
        tapCard("Shrani predlogo");
        // Saving first launches ACTION_CREATE_DOCUMENT; the test answers it with RESULT_OK and the
        // URI, as a document picker would.
        Intent save = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        shadowOf(screen).receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown().contains("Predloga je shranjena"));

        // Read back from the device: the template's first sheet holds only the captions.
        ListsSession.dialog().dismiss();
        Uri picked = Uri.parse("content://documents/picked.xlsx");
        // The saved template bytes are served back under a different URI for the open flow.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(template.toByteArray()));
        tapCard("Iz naprave");
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent().setData(picked));
        // Because the template holds only captions, the import reports nothing to import and the
        // article count stays at two.
        ListsSession.await(() -> shown().contains("V datoteki ni artiklov za uvoz."));
        assertEquals(2, store.getAll().size());
    }

    /**
     * Idles the main looper so pending dialog updates are applied, then returns all text of the
     * current dialog, or an empty string when no dialog is open.
     */
    private String shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ListsSession.dialog() == null ? "" : ListsSession.texts(ListsSession.dialog().getWindow().getDecorView());
    }

    private void tapCard(String title) {
        // Climbs from the view holding the title to the first view with a click listener, so the
        // tap goes to whichever view carries it: the label itself or an enclosing card.
        View v = ListsSession.withText(screen.getWindow().getDecorView(), title).get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A one-sheet workbook of text cells. */
    private static byte[] sheet(String[]... rows) throws Exception {
        // Builds an xlsx with only a workbook part and one sheet part. Each cell is an inline
        // string addressed by column letter and 1-based row; for example, the second cell of the
        // third row becomes B3. Columns are single letters, so a row can fit at most 26 cells.
        StringBuilder data = new StringBuilder();
        for (int r = 0; r < rows.length; r++) {
            data.append("<row r=\"").append(r + 1).append("\">");
            for (int c = 0; c < rows[r].length; c++) {
                data.append("<c r=\"").append((char) ('A' + c)).append(r + 1)
                        .append("\" t=\"inlineStr\"><is><t>").append(rows[r][c]).append("</t></is></c>");
            }
            data.append("</row>");
        }
        String ns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip in try-with-resources finishes the archive before its bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("xl/workbook.xml"));
            zip.write(("<workbook xmlns=\"" + ns + "\"><sheets><sheet name=\"Artikli\"/></sheets></workbook>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write(("<worksheet xmlns=\"" + ns + "\"><sheetData>" + data + "</sheetData></worksheet>").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}

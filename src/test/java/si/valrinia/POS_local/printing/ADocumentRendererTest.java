/*
 * Drives the document-renderer screen under Robolectric against a PrintBench printer that records
 * what the app sends. One test enters a head and a foot through the screen's dialogs, checks that
 * they are stored in PersistentMap and shown in order in the preview, then prints and reads the
 * slip back from the socket bytes decoded as IBM852. The other passes a held receipt to the screen
 * through PrintImmediatelyOrDelay_Switch and checks that the stored head frames it. With no
 * printer address stored, it expects a warning dialog and no call to the success hook.
 */
package si.valrinia.POS_local.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.printing.PrintBench.await;
import static si.valrinia.POS_local.printing.PrintBench.click;
import static si.valrinia.POS_local.printing.PrintBench.find;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.order_finishing.printing.PrintImmediatelyOrDelay_Switch;
import si.valrinia.POS_local.printing.printer.UpnQrCode;

@RunWith(RobolectricTestRunner.class)
public class ADocumentRendererTest {

    /**
     * Each test sets this; it stays null if a test fails before pairing, and stopPrinter allows
     * for that.
     */
    private PrintBench printer;

    @After
    public void stopPrinter() {
        if (printer != null) printer.stop();
        // The success hook is static, so a value set by one test would survive into the next.
        ADocumentRenderer.onPrintSuccessFunction = null;
    }

    @Test
    public void editsHeadAndFootPreviewsAndPrintsThem() throws Exception {
        // pairedPrinter also clears the ThermalPrinter2 singleton, so the screen opens a fresh
        // connection to this bench's socket.
        printer = PrintBench.pairedPrinter("RPP02N");
        // The print path reads both settings: the printer type and the address of the bonded
        // device.
        GPersistentString.Set("printerTip", "bluetooth");
        GPersistentString.Set("printer", PrintBench.ADDRESS);

        // An empty list of lines leaves only the head and foot in the preview.
        Intent setUp = new Intent(RuntimeEnvironment.getApplication(), ADocumentRenderer.class)
                .putExtra(ADocumentRenderer.EXTRA_LINES_TO_PRINT, new ArrayList<String>());
        ADocumentRenderer screen = Robolectric.buildActivity(ADocumentRenderer.class, setUp).setup().get();
        // Setting up the screen with no stored head opens this dialog, found as the latest one; it
        // is checked by its text and closed before the screen's buttons are used.
        Dialog missing = ShadowDialog.getLatestDialog();
        assertNotNull(find(missing.getWindow().getDecorView(), "Manjka glava računa"));
        missing.dismiss();

        // click finds the label by prefix and climbs to its clickable parent; confirm then fills
        // the dialog that opens.
        click(screen, "Glava računa");
        confirm(new String[][]{{"Ime podjetja", "Trgovina Lipa d.o.o."}, {"Naslov", "Cankarjeva 5"},
                {"Poštna številka", "1000"}, {"Mesto", "Ljubljana"}, {"Dodatno (PE)", "PE Center"}});
        click(screen, "Zaključek računa");
        confirm(new String[][]{{"Vrstica 2", "Hvala za nakup!"}});

        // The head is stored as a map keyed by the same labels the dialog shows.
        assertEquals("Ljubljana", PersistentMap.Get(ADocumentRenderer.PERSIST_INVOICE_HEADER).get("Mesto"));
        String preview = ((TextView) screen.findViewById(R.id.tvDocument)).getText().toString();
        for (String shown : new String[]{"Trgovina Lipa d.o.o.", "Cankarjeva 5", "1000 Ljubljana", "PE Center", "Hvala za nakup!"}) {
            assertTrue(shown + " in " + preview, preview.contains(shown));
        }
        // The head's last line comes before the foot in the preview.
        assertTrue(preview.indexOf("PE Center") < preview.indexOf("Hvala za nakup!"));

        screen.findViewById(R.id.btnPrint).performClick();
        // Printing finishes off the main thread, so await idles the looper and polls until the
        // foot appears in the received bytes.
        await("the slip on paper", () -> printer.text(Charset.forName("IBM852")).contains("Hvala za nakup!"));
        String paper = printer.text(Charset.forName("IBM852"));
        assertTrue(paper, paper.contains("Trgovina Lipa d.o.o.") && paper.contains("1000 Ljubljana"));
    }

    @Test
    public void showsAHeldReceiptFramedAndWarnsWhenNoPrinterIsChosen() throws Exception {
        printer = PrintBench.pairedPrinter("RPP02N");
        GPersistentString.Set("printerTip", "bluetooth");
        Map<String, String> head = new HashMap<>();
        // Each field's value is its label plus " X", so the expected "Poštna številka X Mesto X"
        // is postal code and city joined on one line, like "1000 Ljubljana" in the first test.
        for (String field : new String[]{"Ime podjetja", "Naslov", "Poštna številka", "Mesto"}) head.put(field, field + " X");
        PersistentMap.Set(ADocumentRenderer.PERSIST_INVOICE_HEADER, head);
        // A one-element array lets the lambda record the call.
        boolean[] printed = {false};
        ADocumentRenderer.onPrintSuccessFunction = () -> printed[0] = true;

        Activity till = Robolectric.buildActivity(Activity.class).setup().get();
        // In this setup Go starts an activity on the till instead of printing; that intent is
        // taken from the till's shadow and used to build the renderer.
        new PrintImmediatelyOrDelay_Switch(false, till, () -> { })
                .Go(new ArrayList<>(Arrays.asList("RAČUN P1-B1-15", UpnQrCode.lineOf("UPNQR\n"))));
        Intent held = shadowOf(till).getNextStartedActivity();
        ADocumentRenderer screen = Robolectric.buildActivity(ADocumentRenderer.class, held).setup().get();

        String preview = ((TextView) screen.findViewById(R.id.tvDocument)).getText().toString();
        // The stored head comes before the receipt title, and the QR line is previewed as the
        // "[UPN QR]" placeholder.
        assertTrue(preview, preview.indexOf("Ime podjetja X") < preview.indexOf("RAČUN P1-B1-15")
                && preview.contains("[UPN QR]") && preview.contains("Poštna številka X Mesto X"));

        screen.findViewById(R.id.btnPrint).performClick();
        // The warning appears after the click has been handled, so the test waits for it instead
        // of checking at once.
        await("the warning", () -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), "Tiskalnik ni nastavljen. Izberite tiskalnik v nastavitvah.") != null);
        // A failed print must not run the success hook.
        assertFalse(printed[0]);
    }

    /** Fills the named fields of the open head or foot dialog and confirms it. */
    private static void confirm(String[][] fields) {
        // The cast relies on the latest dialog being the AlertDialog opened by the preceding
        // click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        for (String[] field : fields) {
            // Each label and its input share a parent row, so the input is looked up by id inside
            // the label's row.
            View row = (View) find(root, field[0]).getParent();
            ((EditText) row.findViewById(R.id.document_text_input)).setText(field[1]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posts, so stored values and the preview are up
        // to date before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

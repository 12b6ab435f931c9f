/*
 * Pays a kiosk order in cash and checks what is sent, numbered, printed and shown. The licence
 * carries no terminal module, so only cash is offered. The order number comes from a configured
 * range whose last value is already at its top. The test waits for the done screen, then reads the
 * single order JSON, the stored last number, the printer buffer and the done screen's texts.
 */
package si.valrinia.POS_local.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.kiosk.KioskSession.await;
import static si.valrinia.POS_local.kiosk.KioskSession.click;
import static si.valrinia.POS_local.kiosk.KioskSession.find;

import android.content.Intent;
import android.view.View;

import com.pax.neptunelite.api.NeptuneLiteUser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import si.valrinia.POS_local.data.persistent.GPersistentString;

@RunWith(RobolectricTestRunner.class)
public class KioskPaymentActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        KioskSession.close();
    }

    @Test
    public void cashOrderIsSentNumberedPrintedAndShownDone() throws Exception {
        KioskSession.open(folder.getRoot().toPath(), "2030-12-31\nfunkcije=ceniki");
        // The range is 40 to 42 and the last number used is 42, the top of the range.
        GPersistentString.Set("kioskcfg_number_from", "40");
        GPersistentString.Set("kioskcfg_number_to", "42");
        GPersistentString.Set("kioskcfg_last_number", "42");
        KioskCart.add("K1");
        // Kava 2,00 + Torta 3,50 = 5,50, which is the 550 cents expected in the JSON.
        KioskCart.add("T1");

        KioskPaymentActivity pay = Robolectric.buildActivity(KioskPaymentActivity.class).setup().get();
        View screen = pay.getWindow().getDecorView();
        assertNotNull(find(screen, "Skupaj 5,50 €"));
        // The licence lacks the terminal module: cash only.
        assertNull(find(screen, "Kartica"));

        // Choosing cash sends the order; the done screen starting marks the flow as finished.
        click(screen, "Gotovina na blagajni");
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);

        // After 42 the range starts over at 40.
        File[] sent = new File(folder.getRoot(), KioskSession.ACCOUNT + "/" + KioskNarocilo.FOLDER).listFiles();
        assertEquals(1, sent.length);
        assertTrue(sent[0].getName().endsWith("-Kiosk_40.json"));
        String json = new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8);
        // A cash order is stored unpaid, with its number, its total in cents and the payment kind.
        assertTrue(json, json.contains("\"Number\":40") && json.contains("\"Paid\":false")
                && json.contains("\"TotalCents\":550") && json.contains("\"Payment\":\"Gotovina\""));
        // The stored last number moves to the one just handed out, so the next order would take
        // 41.
        assertEquals("40", GPersistentString.Get("kioskcfg_last_number"));
        List<Object> printed = NeptuneLiteUser.getInstance().printer.printed;
        assertTrue(printed.toString(), printed.toString().contains("Stevilka: 40"));

        Intent done = shadowOf(pay).getNextStartedActivity();
        assertEquals(KioskDoneActivity.class.getName(), done.getComponent().getClassName());
        View thanks = Robolectric.buildActivity(KioskDoneActivity.class, done).setup().get().getWindow().getDecorView();
        assertNotNull(find(thanks, "Hvala!"));
        assertNotNull(find(thanks, "40"));
        // The cash done screen asks the guest to pay at the till with the number, and shows no
        // note about a failed print.
        assertNotNull(find(thanks, "Plačajte na blagajni\nin povejte številko."));
        assertNull(find(thanks, "Potrdila ni bilo mogoče natisniti - zapomnite si številko."));
    }
}

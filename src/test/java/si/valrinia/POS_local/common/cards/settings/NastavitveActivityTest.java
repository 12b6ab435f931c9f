/*
 * Tests the main settings screen under Robolectric: its groups, choosing two category rows for the
 * till, turning the camera off in the scanner settings it opens, turning service mode on with a
 * code, and switching tables off. Each step is checked against what GPersistentString stores and
 * what the card subtitles show.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.common.cards.settings.SettingsScreens.*;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import si.valrinia.POS_local.common.ServiceMode;
import si.valrinia.POS_local.data.persistent.GPersistentString;

@RunWith(RobolectricTestRunner.class)
public class NastavitveActivityTest {

    @Before
    public void setUp() {
        freshSession();
    }

    @Test
    public void groupsTillScreenScannerAndServiceModeChangeWhatIsStored() {
        ActivityController<NastavitveActivity> controller = Robolectric.buildActivity(NastavitveActivity.class).setup();
        NastavitveActivity settings = controller.get();
        for (String group : new String[] {"Naprave", "Prodaja", "Zaslon blagajne", "Dokumenti in obračun", "Sistem"})
            assertTrue(group, shows(settings.getWindow().getDecorView(), group));

        // till screen: two rows of categories
        row(settings, "Število vrstic kategorij").performClick();
        ListView choices = ((androidx.appcompat.app.AlertDialog) dialog()).getListView();
        // Index 1 is the second choice in the list, which stores "2".
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        idle();
        assertEquals("2", GPersistentString.Get("till_category_rows"));
        assertEquals("2", subtitle(settings, "Število vrstic kategorij"));

        // scanner: the camera switched off hides the scan mode and speed
        row(settings, "Vklopi čitalec").performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(NastavitveSkeniranjaActivity.class.getName(), opened.getComponent().getClassName());
        NastavitveSkeniranjaActivity scanner = Robolectric.buildActivity(NastavitveSkeniranjaActivity.class, opened).setup().get();
        assertTrue(shows(scanner.getWindow().getDecorView(), "Hitrost skeniranja"));
        // Turning the camera off stores IZKLOPI and hides the scan speed row.
        row(scanner, "Kamera").performClick();
        idle();
        assertEquals("IZKLOPI", GPersistentString.Get("kamera"));
        assertFalse(shows(scanner.getWindow().getDecorView(), "Hitrost skeniranja"));
        // The subtitle is checked after a pause and resume, as happens when returning from the
        // scanner screen.
        controller.pause().resume();
        assertEquals("Skener izklopljen", subtitle(settings, "Vklopi čitalec"));

        // service mode: a wrong code leaves it off, today's code turns it on
        row(settings, "Vklopi servisni način").performClick();
        type("12345678");
        assertFalse(ServiceMode.isOn());
        // serviceCode() formats the date five days from now as yyyyMMdd, and that code switches
        // service mode on.
        type(serviceCode());
        assertTrue(ServiceMode.isOn());
        assertEquals("Vklopljen do odjave · artikle in partnerje lahko urejate", subtitle(settings, "Vklopi servisni način"));
    }

    @Test
    public void switchingTablesOffNamesTheOtherTablesWithOpenOrders() {
        // TABLE_COLOR maps table numbers to a flag: 0, 2 and 5 are true and 3 is false, yet the
        // message names only 2 and 5, in ascending order.
        GPersistentString.Set("TABLE_COLOR", "{\"0\":true,\"5\":true,\"2\":true,\"3\":false}");
        NastavitveActivity settings = Robolectric.buildActivity(NastavitveActivity.class).setup().get();

        row(settings, "Vklopi mize").performClick();
        assertEquals("true", GPersistentString.Get("till_hide_mize"));
        assertTrue(dialogText().contains("Na mizah Miza 2, Miza 5 so še odprta naročila"));

        // Clearing the dialog record means dialogText() stays empty unless switching tables back
        // on shows a new dialog.
        org.robolectric.shadows.ShadowDialog.reset();
        row(settings, "Vklopi mize").performClick();
        assertEquals("false", GPersistentString.Get("till_hide_mize"));
        assertEquals("", dialogText());
    }
}

/*
 * Walks one guest through the kiosk menu: filling the cart, taking an upsell offer, ordering and
 * cancelling. The session from KioskSession supplies two categories, and upsell settings are
 * written before the activity is built. Each click idles the main looper, so the totals on screen
 * can be checked right after it.
 */
package si.valrinia.POS_local.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.kiosk.KioskSession.click;
import static si.valrinia.POS_local.kiosk.KioskSession.find;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Runs on a landscape 1280×800 dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class KioskMenuActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        KioskSession.close();
    }

    @Test
    public void guestFillsTheCartTakesTheUpsellOnceAndOrders() throws Exception {
        KioskSession.open(folder.getRoot().toPath(), "2030-12-31");
        // Upsell is on: adding anything from the drinks category offers items from the cakes
        // category.
        GPersistentString.Set("kioskcfg_upsell", "DA");
        GPersistentString.Set("kioskcfg_upsell_triggers", KioskUpsellRule.join(Collections.singletonList("Pijače")));
        GPersistentString.Set("kioskcfg_upsell_suggests", KioskUpsellRule.join(Collections.singletonList("Sladice")));

        // The main looper is idled after setup so the menu has finished loading before the screen
        // is searched.
        KioskMenuActivity menu = Robolectric.buildActivity(KioskMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = menu.getWindow().getDecorView();
        assertNotNull(find(screen, "Kavarna Lipa"));
        assertNotNull(find(screen, "Košarica je prazna"));

        // A drink is a trigger: the cakes are offered, and one is taken from the offer.
        click(screen, "Kava");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(offer.getWindow().getDecorView(), "Torta"));
        click(offer.getWindow().getDecorView(), "Dodaj");
        // Taking Torta in the offer and confirming it: Kava 2,00 + Torta 3,50 = 5,50.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(screen, "5,50 €"));

        // The stepper adds another coffee; a second drink brings no second offer.
        click(screen, "+");
        click(screen, "Čaj");
        // The same dialog object is still the latest one, which shows no second offer was opened.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        // Two coffees at 2,00, one Torta at 3,50 and one Čaj at 1,50 give 9,00 and four units.
        assertNotNull(find(screen, "9,00 €"));
        assertEquals(4, KioskCart.unitCount());

        click(screen, "Naroči");
        // Ordering moves on to the payment screen.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(KioskPaymentActivity.class.getName(), next.getComponent().getClassName());

        // Cancelling a full cart asks first, then empties it and goes back to the start.
        click(screen, "Prekliči");
        // The positive button confirms emptying the full cart.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, KioskCart.unitCount());
        assertEquals(KioskActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Walks through the EllyPOS settings screen under Robolectric. With a licence cache that lists the
 * ellypos module and a logged-in operator, it turns the integration on, fills each connection
 * field through its dialog and picks a payment method. It then checks the stored values and when
 * EllyPaySettings.startsTerminal would start the card terminal.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.kiosk.KioskSession.click;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.entry.LicenceCheck;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.payment_methods.PaymentMethods;

@RunWith(RobolectricTestRunner.class)
public class EllyposNastavitveActivityTest {

    @After
    public void tearDown() {
        // The operator is a static global and is cleared so it cannot leak into other tests.
        GGlobals.vpisaniOperater = null;
    }

    @Test
    public void settingsConnectTheTerminalToTheChosenPaymentMethod() {
        // The cached licence text is a first line followed by a funkcije= line that names the
        // licensed modules.
        GPersistentString.Set(LicenceCheck.CACHE_KEY, "2030-12-31\nfunkcije=ellypos");
        GGlobals.vpisaniOperater = new ValriniaOperater();
        // The method that will be chosen as the trigger has to exist before the screen is built.
        PaymentMethods.add("Kartica Visa", "V");

        View screen = Robolectric.buildActivity(EllyposNastavitveActivity.class).setup().get()
                .getWindow().getDecorView();
        click(screen, "Omogoči integracijo z EllyPOS");
        type(screen, "EllyPOS URL", "http://localhost:8089");
        type(screen, "Elly ID", "T-1");
        type(screen, "ECR ID", "ECR-1");
        type(screen, "ECR Secret", "tajno");
        type(screen, "Timeout", "45");
        click(screen, "Kartica Visa");

        assertEquals("true", GPersistentString.Get(EllyPaySettings.INTEGRACIJA_ELLYPOS));
        assertEquals("http://localhost:8089", GPersistentString.Get(EllyPaySettings.ELLYPOS_URL));
        assertEquals("45", GPersistentString.Get(EllyPaySettings.TIMEOUT));
        assertEquals("Kartica Visa", EllyPaySettings.triggerMethod());
        assertTrue(EllyPaySettings.startsTerminal("Kartica Visa"));
        // The trigger is matched on the whole name, so a shorter name that is a prefix of it does
        // not start the terminal.
        assertFalse(EllyPaySettings.startsTerminal("Kartica"));

        // The terminal needs the licensed module and every connection value.
        GPersistentString.Set(LicenceCheck.CACHE_KEY, "2030-12-31\nfunkcije=ceniki");
        // With only ceniki licensed the terminal stays off, even though the stored settings are
        // unchanged.
        assertFalse(EllyPaySettings.startsTerminal("Kartica Visa"));
        GPersistentString.Set(LicenceCheck.CACHE_KEY, "2030-12-31\nfunkcije=ellypos");
        // A blank timeout also keeps the terminal off.
        type(screen, "Timeout", " ");
        assertFalse(EllyPaySettings.startsTerminal("Kartica Visa"));
    }

    /**
     * Opens the card's dialog, writes into its first EditText, confirms, and idles so the value is
     * saved before the next step.
     */
    private static void type(View screen, String card, String value) {
        click(screen, card);
        Dialog dialog = ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(value);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first in child order and returns null when the tree has no EditText.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

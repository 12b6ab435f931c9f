/*
 * Tests the payment-method settings screen: adding a custom method mapped to a Valrinia type,
 * switching it off, and renaming or deleting it. Both renaming and deleting are refused while a
 * document paid with the method is not yet exported. A second test checks that the last method
 * left on cannot be switched off. Documents are written straight into the orders and
 * order_payments tables, and dialog fields are found with a local depth-first view search.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static si.valrinia.POS_local.common.cards.settings.SettingsScreens.*;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.payment_methods.PaymentMethod;
import si.valrinia.POS_local.payment_methods.PaymentMethods;

@RunWith(RobolectricTestRunner.class)
public class NaciniPlacilaActivityTest {

    @Before
    public void setUp() {
        // Clears the static app state that earlier tests leave behind.
        freshSession();
        GPersistentApiKey.Set("12345679_geslo");   // activated: documents go to Valrinia
    }

    @Test
    public void addEditDisableAndDeleteWaitForUnexportedDocuments() {
        NaciniPlacilaActivity screen = Robolectric.buildActivity(NaciniPlacilaActivity.class).setup().get();

        screen.findViewById(R.id.screen_header_add).performClick();
        Dialog add = dialog();
        field(add).setText("Bon");
        // Choosing Kartica gives the valriniaCode K that is asserted below.
        radio(add, "Kartica").setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        PaymentMethod bon = PaymentMethods.custom().get(0);
        assertEquals("Bon", bon.name);
        assertEquals("K", bon.valriniaCode);
        assertEquals("V Valrinia kot Kartica · pridržite za urejanje", subtitle(screen, "Bon"));

        // The method was on after being added, so a plain tap on its row switches it off.
        row(screen, "Bon").performClick();
        idle();
        assertFalse(PaymentMethods.find(bon.id).enabled);

        // a document paid with Bon and not yet exported keeps its name and the method itself
        long order = unexportedOrderPaidWith("Bon");
        row(screen, "Bon").performLongClick();
        Dialog edit = dialog();
        field(edit).setText("Darilni bon");
        ((AlertDialog) edit).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rename is refused with the count of unexported documents that use the method, here
        // the single order inserted above.
        assertTrue(String.valueOf(field(edit).getError()).contains("1 dokumentov, ki še niso izvoženi"));
        ((AlertDialog) edit).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Delete is refused for the same reason, and the stored name stays Bon.
        assertTrue(dialogText().contains("Najprej jih izvozite."));
        assertEquals("Bon", PaymentMethods.find(bon.id).name);

        // Once the order is exported, confirming the same open dialog succeeds and the rename is
        // applied.
        OrderStore.Factory.getStore(RuntimeEnvironment.getApplication()).markExported((int) order);
        ((AlertDialog) edit).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Darilni bon", PaymentMethods.find(bon.id).name);
        assertTrue(shows(screen.getWindow().getDecorView(), "Darilni bon"));

        row(screen, "Darilni bon").performLongClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // With no unexported documents left, delete asks for confirmation instead of refusing.
        assertTrue(dialogText().contains("Izbrišem način plačila \"Darilni bon\"?"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(PaymentMethods.find(bon.id));
        assertFalse(shows(screen.getWindow().getDecorView(), "Darilni bon"));
    }

    @Test
    public void theLastMethodSwitchedOnStaysOn() {
        NaciniPlacilaActivity screen = Robolectric.buildActivity(NaciniPlacilaActivity.class).setup().get();
        // Switching cash off is allowed because the card method is still on.
        row(screen, "Gotovinsko plačilo").performClick();
        assertFalse(PaymentMethods.isBuiltInOn("NACINPLACILAGOTOVINA"));

        // The card method is then the only one on, so the tap shows LAST_ONE, and both the method
        // and its switch stay on.
        row(screen, "Plačilo s kartico").performClick();
        assertTrue(dialogText().contains(PaymentMethodDialog.LAST_ONE));
        assertTrue(PaymentMethods.isBuiltInOn("NACINPLACILAKARTICA"));
        assertTrue(((androidx.appcompat.widget.SwitchCompat) row(screen, "Plačilo s kartico")
                .findViewById(R.id.switch_card_toggle)).isChecked());
    }

    /**
     * Inserts a minimal invoice and one payment for its full amount, linked by the method's name,
     * and returns the order row id used for markExported.
     */
    private static long unexportedOrderPaidWith(String method) {
        SQLiteDatabase db = Database.get(RuntimeEnvironment.getApplication()).writable();
        ContentValues order = new ContentValues();
        order.put("document_type", "racun");
        order.put("number", 1);
        order.put("business_year", 2026);
        order.put("issued_at", "2026-12-16 10:00:00");
        order.put("total_cents", 500);
        // insertOrThrow fails the test on a schema or constraint error instead of returning -1.
        long id = db.insertOrThrow("orders", null, order);
        ContentValues payment = new ContentValues();
        payment.put("order_id", id);
        payment.put("method", method);
        payment.put("amount_cents", 500);
        db.insertOrThrow("order_payments", null, payment);
        return id;
    }

    private static EditText field(Dialog dialog) {
        return (EditText) find(dialog.getWindow().getDecorView(), EditText.class, null);
    }

    private static RadioButton radio(Dialog dialog, String label) {
        return (RadioButton) find(dialog.getWindow().getDecorView(), RadioButton.class, label);
    }

    /**
     * Returns the first view of the given type in depth-first order; a null text matches any such
     * view, otherwise the text must match exactly, which needs type to be a TextView subclass.
     */
    private static android.view.View find(android.view.View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((android.widget.TextView) view).getText().toString()))) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View inside = find(((android.view.ViewGroup) view).getChildAt(i), type, text);
                if (inside != null) return inside;
            }
        return null;
    }
}

/*
 * Tests the operator list screen against the OperatorStore after an admin login. One test takes an
 * operator through add, edit, withheld permission, deactivation, reactivation and deletion,
 * checking both the store and the texts shown on screen. The other shows that the add form refuses
 * a taken name, a tax number that fails validation and an empty password. Dialog fields are found
 * by their hint; a card is opened by its exact text and its menu action is chosen by label.
 */
package si.valrinia.POS_local.sifranti.operaterji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.sifranti.ListsSession;

@RunWith(RobolectricTestRunner.class)
public class OperaterjiActivityTest {

    /**
     * The store the screen writes to, read directly to check each step.
     */
    private OperatorStore store;
    private OperaterjiActivity screen;

    @Before
    public void session() {
        // The login must come before the store and screen are created, because it resets the
        // database and session globals they use.
        ListsSession.login();
        store = OperatorStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
        screen = Robolectric.buildActivity(OperaterjiActivity.class).setup().get();
    }

    @Test
    public void addEditWithholdPermissionsDeactivateAndDeleteAnOperator() {
        // The header's add button opens the operator form.
        screen.findViewById(R.id.screen_header_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fill("Uporabniško ime", "ana");
        fill("Davčna številka", "12345679");
        fill("Geslo", "skrivnost");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        // The password check passes only if the form saved it.
        assertTrue(store.verifyLocalPassword("ana", "skrivnost"));
        assertTrue(shown().contains("ana · na napravi"));

        open("ana", "Uredi");
        fill("Ime in priimek", "Ana Novak");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown().contains("Ana Novak"));
        // The edit left the password field empty, yet the stored password is still accepted.
        assertTrue("the password is kept", store.verifyLocalPassword("ana", "skrivnost"));

        // Withhold storno: the login then loads it as withheld.
        open("Ana Novak", "Pravice");
        // Choosing STORNO in the permissions list withholds it for this operator.
        ListsSession.chooseItem(Permission.STORNO.label);
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        // Permissions are reloaded for the operator as a login would load them.
        Permissions.loadFor(screen, "ana", false);
        assertFalse(Permissions.allows(Permission.STORNO));
        // Only the chosen permission is withheld; CENA is still allowed.
        assertTrue(Permissions.allows(Permission.CENA));

        open("Ana Novak", "Deaktiviraj");
        // findActive returns null for a deactivated operator.
        assertNull(store.findActive("ana"));
        assertTrue(shown().contains("ana · na napravi · deaktiviran"));
        open("Ana Novak", "Aktiviraj");
        assertNotNull(store.findActive("ana"));

        open("Ana Novak", "Izbriši");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        // Deleting after confirmation removes the only operator from the store.
        assertEquals(0, store.getAll().size());
        assertFalse(shown().contains("Ana Novak"));
    }

    @Test
    public void theFormRefusesATakenNameABadTaxNumberAndNoPassword() {
        screen.findViewById(R.id.screen_header_add).performClick();
        fill("Uporabniško ime", "ana");
        fill("Geslo", "x");
        // An empty tax number is accepted, so this first operator is saved.
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);

        // Each row holds name, tax number, password and the expected warning; "12345678" must be
        // refused, while the session's "12345679" is valid.
        String[][] tries = {{"ana", "", "x", "Uporabniško ime ana že obstaja."},
                {"bor", "12345678", "x", "Nepravilna davčna številka."},
                {"bor", "", "", "Vpišite geslo."}};
        for (String[] t : tries) {
            screen.findViewById(R.id.screen_header_add).performClick();
            fill("Uporabniško ime", t[0]);
            fill("Davčna številka", t[1]);
            fill("Geslo", t[2]);
            ListsSession.press(DialogInterface.BUTTON_POSITIVE);
            String warning = ListsSession.texts(ListsSession.dialog().getWindow().getDecorView());
            // Only the first 12 characters of the expected warning are compared.
            assertTrue(warning, warning.contains(t[3].substring(0, 12)));
            ListsSession.dialog().dismiss();
        }
        // None of the refused forms was saved, so only the first operator remains.
        assertEquals(1, store.getAll().size());
    }

    private String shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ListsSession.texts(screen.getWindow().getDecorView());
    }

    private void open(String card, String action) {
        shadowOf(Looper.getMainLooper()).idle();
        // The first view with exactly the card text is used; the loop climbs to its clickable
        // card.
        View v = ListsSession.withText(screen.getWindow().getDecorView(), card).get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the card shows a list dialog, and the action is chosen from it.
        ListsSession.chooseItem(action);
    }

    private static void fill(String hint, String value) {
        EditText field = find((ViewGroup) ListsSession.dialog().getWindow().getDecorView(), hint);
        field.setText(value);
    }

    private static EditText find(ViewGroup group, String hint) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View c = group.getChildAt(i);
            // The hint must match exactly; the search is depth first and returns null when nothing
            // matches.
            if (c instanceof EditText && hint.contentEquals(((EditText) c).getHint())) return (EditText) c;
            if (c instanceof ViewGroup) {
                EditText f = find((ViewGroup) c, hint);
                if (f != null) return f;
            }
        }
        return null;
    }
}

/*
 * Adds, edits and deletes preset comments on the comment list screen and checks the JSON list
 * stored under PRESET_COMMENTS_LIST. Then a new instance of the screen is opened to confirm it
 * shows the stored list. The helpers open the add dialog, confirm with Ok and fetch list rows,
 * idling the main looper so dialogs and list rows exist before they are used.
 */
package si.valrinia.POS_local.orders_full.orders_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.sifranti.ListsSession;

@RunWith(RobolectricTestRunner.class)
public class SeznamKomentarjevActivityTest {

    @Test
    public void addEditAndDeletePresetComments() {
        ListsSession.login();
        Activity screen = Robolectric.buildActivity(SeznamKomentarjevActivity.class).setup().get();
        enter(screen, "  Brez sladkorja ");
        enter(screen, "   ");
        enter(screen, "Za s seboj");
        // Three entries give two stored items: surrounding spaces are trimmed and the
        // whitespace-only entry is dropped.
        assertEquals("[\"Brez sladkorja\",\"Za s seboj\"]", GPersistentString.Get("PRESET_COMMENTS_LIST"));

        // Row 0 is edited to "Brez mleka"; row 1 ("Za s seboj") is then deleted after the
        // confirmation is accepted.
        row(screen, 0).findViewById(R.id.btn_uredi_komentar).performClick();
        ListsSession.type("Brez mleka");
        ok();
        row(screen, 1).findViewById(R.id.btn_izbrisi_komentar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[\"Brez mleka\"]", GPersistentString.Get("PRESET_COMMENTS_LIST"));

        // The stored list is what the screen shows next time.
        Activity again = Robolectric.buildActivity(SeznamKomentarjevActivity.class).setup().get();
        // The new instance has only the stored list to go on, so its rows prove the list
        // persisted.
        String shown = ListsSession.texts(again.findViewById(R.id.listViewKomentarji));
        assertTrue(shown, shown.contains("Brez mleka") && !shown.contains("Za s seboj"));
    }

    private static void enter(Activity screen, String text) {
        screen.findViewById(R.id.screen_header_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListsSession.type(text);
        ok();
    }

    private static void ok() {
        // Takes the first view in the latest dialog whose text matches "Ok", then idles so the
        // dialog's handler runs.
        ListsSession.withText(ListsSession.dialog().getWindow().getDecorView(), "Ok").get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Activity screen, int index) {
        // Idling first lets the list lay out, so its rows exist as child views.
        shadowOf(Looper.getMainLooper()).idle();
        return ((android.view.ViewGroup) screen.findViewById(R.id.listViewKomentarji)).getChildAt(index);
    }
}

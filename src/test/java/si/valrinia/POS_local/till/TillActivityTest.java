/*
 * Checks the till's navigation and how operator rights shape its menus. The first test covers the
 * dock pages, the screens the side menu launches, and the back confirmation that returns to login.
 * The second inserts two non-admin operators, one with six rights withheld. For each it loads
 * permissions, opens a till with Kava on the order, and counts which side menu entries and line
 * dialog fields are shown.
 */
package si.valrinia.POS_local.till;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.till.TillSession.click;
import static si.valrinia.POS_local.till.TillSession.withText;

import android.content.Intent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import si.valrinia.POS_local.GGlobals;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.cards.settings.NastavitveActivity;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.obracun.ZObracunActivity;

@RunWith(RobolectricTestRunner.class)
public class TillActivityTest {

    @Before
    public void logIn() {
        TillSession.logIn();
    }

    @Test
    public void navBarSwitchesPagesSideMenuOpensScreensAndBackGoesToLogin() throws Exception {
        TillActivity till = TillSession.open().get();
        View root = till.findViewById(R.id.till_root);
        ViewPager2 pager = till.findViewById(R.id.till_content);
        View dock = till.findViewById(R.id.till_nav_dock);

        // No touchscreen layout: Mize, Iskanje and Seznam; the default page is Iskanje.
        assertEquals(1, withText(dock, "Mize").size());
        assertEquals(0, withText(dock, "Artikli").size());
        // Pager index 1 is Iskanje, the default page.
        assertEquals(1, pager.getCurrentItem());

        click(dock, "Seznam");
        assertEquals(2, pager.getCurrentItem());
        // The empty order shows its placeholder text.
        assertEquals(1, withText(root, "Seznam je prazen.").size());

        // The side menu opens the screens that have no other opener.
        View seznam = TillSession.page(till, TillScreen.SEZNAM);
        // The U+2630 button on the Seznam page opens the side menu.
        click(seznam, "\u2630");
        click(root, "Nastavitve");
        assertEquals(NastavitveActivity.class.getName(),
                shadowOf(till).getNextStartedActivity().getComponent().getClassName());
        click(seznam, "\u2630");
        click(root, "Z obračun");
        assertEquals(ZObracunActivity.class.getName(),
                shadowOf(till).getNextStartedActivity().getComponent().getClassName());

        // Back asks, then returns to the login screen.
        till.onBackPressed();
        TillSession.idle();
        TillSession.dialogButton(android.R.id.button1);
        // The login screen starts after a wait, so the test idles until an intent is queued.
        TillSession.await(() -> shadowOf(till).peekNextStartedActivity() != null);
        Intent entry = shadowOf(till).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task, so the till does not stay behind the login
        // screen.
        assertTrue((entry.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void rightsWithheldFromAnOperatorLeaveTheSideMenuAndTheLineDialog() throws Exception {
        OperatorStore operators = OperatorStore.Factory.getStore(null);
        long restricted = operators.insert(OperatorRecord.local("2", "2", "12345679", false));
        // Withholds six rights from operator 2; operator 3 has none withheld.
        operators.setWithheldPermissions(restricted, Set.of("popust", "cena", "zakljuci_blagajno", "x_obracun",
                "periodicno_porocilo", "nastavitve"));
        operators.insert(OperatorRecord.local("3", "3", "12345679", false));
        for (String login : new String[] {"2", "3"}) {
            // Operator 3 should see each gated item once, operator 2 none of them.
            int shown = login.equals("3") ? 1 : 0;
            // Loads this login's rights as non-admin, replacing the admin rights logIn loaded.
            Permissions.loadFor(GGlobals.APPLICATION_CONTEXT, login, false);
            TillActivity till = TillSession.open().get();
            // Kava on the order gives the Seznam page a line to tap.
            TillOrder.add(till.getCursor(), "1");
            click(till.findViewById(R.id.till_nav_dock), "Seznam");
            View seznam = TillSession.page(till, TillScreen.SEZNAM);
            click(seznam, "\u2630");
            View root = till.findViewById(R.id.till_root);
            // Računi is not gated and shows for both operators.
            assertEquals(1, withText(root, "Računi").size());
            for (String entry : new String[] {"Nastavitve", "Zaključi blagajno", "X obračun", "Obračun za obdobje"}) {
                assertEquals(entry, shown, withText(root, entry).size());
            }
            click(seznam, "Kava");
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals(1, withText(dialog, "Količina").size());
            // The price and discount fields show only for operator 3, who keeps the cena and
            // popust rights.
            assertEquals(shown, withText(dialog, "Cena z DDV").size());
            assertEquals(shown, withText(dialog, "Popust %").size());
        }
    }
}

/*
 * Exercises the order list (Seznam) line by line on a tall tablet-sized screen. The first test
 * checks totals and savings from a partner price list and a bundle rule, picks a buyer whose list
 * then applies, and edits a line's quantity, price, discount and comment in its dialog. The second
 * test saves comments through SeznamKomentarjevActivity and picks one into a line. Every check
 * reads text on the Seznam page, so each value must reach the screen.
 */
package si.valrinia.POS_local.till.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.till.TillSession.click;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.orders_full.orders_activity.SeznamKomentarjevActivity;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.pricing.BundleRule;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceLists;
import si.valrinia.POS_local.pricing.PriceRule;
import si.valrinia.POS_local.sifranti.ListsSession;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.BuyersActivity;
import si.valrinia.POS_local.till.TillActivity;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.TillScreen;
import si.valrinia.POS_local.till.TillSession;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class SeznamLinesTest {

    @Before
    public void logIn() {
        TillSession.logIn();
    }

    @Test
    public void editLinesChooseABuyerAndApplyPriceListsAndBundles() throws Exception {
        // Podjetje d.o.o. pays 10 % less for Kava; everyone gets a third Sok free.
        PriceList partners = PriceLists.create("Podjetje");
        // Applies only to buyers with partner code P1 and takes 10 % off article 1.
        partners.partnerCodes.add("P1");
        partners.rules.add(PriceRule.discount(PriceRule.SCOPE_ARTICLE, "1", 10));
        PriceLists.put(partners);
        PriceList action = PriceLists.create("Akcija");
        action.allBuyers = true;
        // Applies to every buyer; it is a 2 and 1 bundle on article 3, which the totals below show
        // as the third Sok being free.
        action.bundles.add(BundleRule.of("article", "3", 2, 1));
        PriceLists.put(action);

        TillActivity till = TillSession.open().get();
        ITableCursor order = till.getCursor();
        TillOrder.add(order, "1");
        for (int i = 0; i < 3; i++) TillOrder.add(order, "3");
        click(till.findViewById(R.id.till_nav_dock), "Seznam");
        View seznam = TillSession.page(till, TillScreen.SEZNAM);
        // The totals fit Kava at 1,50 and Sok at 3,00: one Kava and three Sok come to 10,50, and
        // one free Sok gives the 3,00 saving and the 7,50 total.
        assertEquals(1, TillSession.withText(seznam, "Skupaj: 7,50 €").size());
        assertEquals(1, TillSession.withText(seznam, "Prihranek: 3,00 €").size());

        // The buyer comes from the partner list; its price list applies.
        click(seznam, "Kupec");
        // Kupec starts BuyersActivity for a result; the test answers it directly with result code
        // 1 and buyer 1 instead of using that screen.
        Intent pick = shadowOf(till).getNextStartedActivity();
        assertEquals(BuyersActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(till).receiveResult(pick, 1, new Intent().putExtra(BuyersActivity.EXTRA_CHOSEN_BUYER, 1));
        TillSession.idle();
        assertEquals(1, TillSession.withText(seznam, "Kupec: Podjetje d.o.o.").size());
        // The buyer's list takes 10 % off the 1,50 Kava, so the total drops by 0,15 from 7,50 to
        // 7,35.
        assertEquals(1, TillSession.withText(seznam, "Skupaj: 7,35 €").size());

        // Quantity, price, discount and comment of the Kava line.
        click(seznam, "Kava");
        List<EditText> fields = new ArrayList<>();
        // The line dialog's EditTexts are collected in layout order, and the test takes them as
        // quantity, price, discount and comment.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
        fields.get(0).setText("2");
        fields.get(1).setText("2,00");
        fields.get(2).setText("25");
        fields.get(3).setText("brez sladkorja");
        TillSession.dialogButton(android.R.id.button1);
        // A typed price is marked ročna cena; 2 × 2,00 with 25 % off is 3,00, plus 6,00 for the
        // two paid Sok gives 9,00, so the partner's 10 % no longer shows in the total.
        assertEquals(1, TillSession.withText(seznam, "2 × 2,00 €   popust 25 %   ročna cena").size());
        assertEquals(1, TillSession.withText(seznam, "brez sladkorja").size());
        assertEquals(1, TillSession.withText(seznam, "Skupaj: 9,00 €").size());
    }

    @Test
    public void aSavedCommentIsPickedIntoTheLinesComment() throws Exception {
        android.app.Activity comments = Robolectric.buildActivity(SeznamKomentarjevActivity.class).setup().get();
        for (String comment : new String[] {"brez ledu", "za s seboj"}) {
            // Each comment is added through the header's add button, typed into the dialog and
            // confirmed with Ok.
            comments.findViewById(R.id.screen_header_add).performClick();
            TillSession.idle();
            ListsSession.type(comment);
            ListsSession.withText(ListsSession.dialog().getWindow().getDecorView(), "Ok").get(0).performClick();
        }

        TillActivity till = TillSession.open().get();
        TillOrder.add(till.getCursor(), "1");
        click(till.findViewById(R.id.till_nav_dock), "Seznam");
        View seznam = TillSession.page(till, TillScreen.SEZNAM);
        click(seznam, "Kava");
        Dialog line = ShadowDialog.getLatestDialog();
        // Pripravljeni komentarji opens the saved comments; the chosen one fills the line's
        // comment, which button1 then saves.
        click(line.getWindow().getDecorView(), "Pripravljeni komentarji");
        ListsSession.chooseItem("za s seboj");
        line.findViewById(android.R.id.button1).performClick();
        TillSession.idle();
        assertEquals(1, TillSession.withText(seznam, "za s seboj").size());
    }

    /**
     * Adds every EditText under view to fields, depth-first in child order, so the list follows
     * the layout.
     */
    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }
}

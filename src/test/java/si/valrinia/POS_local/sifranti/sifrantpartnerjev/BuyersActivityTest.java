package si.valrinia.POS_local.sifranti.sifrantpartnerjev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentBuyersCodeList;
import si.valrinia.POS_local.data.sqlite.PartnerRecord;
import si.valrinia.POS_local.data.sqlite.PartnerRowMapper;
import si.valrinia.POS_local.data.sqlite.PartnerStore;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.ListsSession;
import stubs.vies.ViesStandIn;

@RunWith(RobolectricTestRunner.class)
public class BuyersActivityTest {

    private PartnerStore store;
    private Intent started;

    @Before
    public void session() {
        // One imported partner, cached the way FetchAndStoreSifrant stores the download.
        PartnerRecord imported = new PartnerRecord();
        imported.setCode("P1");
        imported.setName("Mercator d.d.");
        imported.setCity("Ljubljana");
        GPersistentBuyersCodeList.SetPages(1);
        GPersistentBuyersCodeList.Set(GsonProvider.get().toJson(PartnerRowMapper.toSifrant(Arrays.asList(imported))), 1);
        ListsSession.login();
        store = PartnerStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
    }

    @After
    public void stopVies() {
        ViesStandIn.stop();
    }

    @Test
    public void addFromViesShowDetailsEditRevertAndDeletePartners() throws Exception {
        Path register = Files.createTempDirectory("vies");
        // Registers SI 12345679 with a name, a street and a combined post code and city line.
        ViesStandIn.start(register).register("SI", "12345679", "Podjetje d.o.o.", "Dunajska 5", "1000 Ljubljana");
        BuyersActivity list = Robolectric.buildActivity(BuyersActivity.class,
                new Intent().putExtra(BuyersActivity.EXTRA_MANAGE, true)).setup().get();
        View root = list.findViewById(R.id.Items_table_buyers);
        // Waits for the imported partner to show.
        ListsSession.await(() -> ListsSession.texts(root).contains("Mercator d.d."));

        // Add: the VIES lookup fills in the company.
        list.findViewById(R.id.btnArtikelAdd).performClick();
        PartnerFormActivity form = openForm(list);
        ((EditText) form.findViewById(R.id.partner_tax_number)).setText("12345679");
        // Starts the lookup for the typed tax number; the result arrives later, so the test waits
        // on the name field.
        form.findViewById(R.id.partner_vies).performClick();
        EditText name = form.findViewById(R.id.partner_name);
        ListsSession.await(() -> name.getText().toString().equals("Podjetje d.o.o."));
        assertEquals("Dunajska 5", text(form, R.id.partner_street));
        assertEquals("1000", text(form, R.id.partner_post_code));
        assertEquals("Ljubljana", text(form, R.id.partner_city));
        // The VAT id is the country code SI followed by the tax number.
        assertEquals("SI12345679", text(form, R.id.partner_vat_id));
        save(list, form);
        ListsSession.await(() -> ListsSession.texts(root).contains("Podjetje d.o.o."));
        PartnerRecord added = store.search("Podjetje", 0).get(0);
        // A partner filled in from VIES is stored as VAT liable, with the tax number without its
        // country prefix.
        assertTrue(added.isVatLiable());
        assertEquals("12345679", added.getTaxNumber());

        // Details list every column of the row.
        tap(root, "Podjetje d.o.o.");
        ListsSession.chooseItem("Podrobnosti");
        // Gathers all text of the details dialog into one string, which also serves as the failure
        // message below.
        String details = ListsSession.texts(ListsSession.dialog().getWindow().getDecorView());
        assertTrue(details, details.contains("Dunajska 5") && details.contains("12345679"));
        // Dismissed so it is no longer on show when the next row is tapped.
        ListsSession.dialog().dismiss();

        // Edit the imported partner, then revert it to the imported version.
        tap(root, "Mercator d.d.");
        ListsSession.chooseItem("Uredi");
        form = openForm(list);
        ((EditText) form.findViewById(R.id.partner_city)).setText("Maribor");
        save(list, form);
        ListsSession.await(() -> ListsSession.texts(root).contains("Maribor"));
        tap(root, "Mercator d.d.");
        ListsSession.chooseItem("Povrni na Birokratovo različico");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        // After the revert no row shows Maribor, and the store has the imported city back.
        ListsSession.await(() -> !ListsSession.texts(root).contains("Maribor"));
        assertEquals("Ljubljana", store.search("Mercator", 0).get(0).getCity());

        // Delete.
        tap(root, "Podjetje d.o.o.");
        ListsSession.chooseItem("Izbriši");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        ListsSession.await(() -> !ListsSession.texts(root).contains("Podjetje d.o.o."));
        // Only the imported Mercator partner remains.
        assertEquals(1, store.getAll().size());
    }

    @Test
    public void theTillPicksOrRemovesTheBuyer() throws Exception {
        // Without EXTRA_MANAGE the list opens in picking mode, which shows the chosen-buyer
        // section.
        BuyersActivity list = Robolectric.buildActivity(BuyersActivity.class).setup().get();
        View root = list.findViewById(R.id.Items_table_buyers);
        ListsSession.await(() -> ListsSession.texts(root).contains("Mercator d.d."));
        View rootView = list.getWindow().getDecorView();
        assertTrue(ListsSession.texts(rootView).contains("Izbrani kupec"));

        tap(root, "Mercator d.d.");
        // The row dialog's Dodaj na račun finishes the list with the row's index.
        ListsSession.withText(ListsSession.dialog().getWindow().getDecorView(), "Dodaj na račun").get(0).performClick();
        // Result code 1 is Activity.RESULT_FIRST_USER, not RESULT_OK, which is -1.
        assertEquals(1, shadowOf(list).getResultCode());
        // The default of -5 keeps a missing extra from passing as the -1 used for removal below.
        int index = shadowOf(list).getResultIntent().getIntExtra(BuyersActivity.EXTRA_CHOSEN_BUYER, -5);
        // The till sets the row at that index as the order's buyer.
        ITableCursor order = GGlobals.tableCursorFactoryCreate();
        // Applies the index as the till would; Mercator is the only partner, so it sits at that
        // index.
        GGlobals.SetBuyer(order, index);
        assertEquals("Mercator d.d.", order.getPartner().getName());

        BuyersActivity again = Robolectric.buildActivity(BuyersActivity.class).setup().get();
        // Odstrani clears the buyer and finishes with index -1, the same value logIn gives
        // buyerSetIndex.
        ListsSession.withText(again.getWindow().getDecorView(), "Odstrani").get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(again).getResultCode());
        assertEquals(-1, shadowOf(again).getResultIntent().getIntExtra(BuyersActivity.EXTRA_CHOSEN_BUYER, -5));
    }

    /**
     * Current text of the TextView with this id.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private PartnerFormActivity openForm(Activity list) {
        // Consumes the list's next started-for-result intent and keeps it for save.
        started = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PartnerFormActivity.class, started).setup().get();
    }

    private void save(Activity list, Activity form) {
        form.findViewById(R.id.form_save).performClick();
        // Saving must set RESULT_OK; the result intent is then delivered to the list by hand.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, shadowOf(form).getResultIntent());
    }

    /**
     * Climbs from the text to the nearest ancestor with a click listener, clicks it, and runs the
     * posted work so the row's dialog is shown.
     */
    private static void tap(View root, String text) {
        View v = ListsSession.withText(root, text).get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

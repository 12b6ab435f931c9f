/*
 * Drives the price-list screens end to end under Robolectric. A list is created from the list
 * screen, and its start date, time, weekdays, a partner and two pricing rules are set through
 * dialogs and picker activities. The test then checks what the screen shows, what PriceLists
 * stores and what reaches the account's price_lists.json on a local data server. The second test
 * covers import: an empty server file keeps this device's lists and sends them again, while a
 * non-empty file replaces them. Setup inserts the article and the partner that the pickers later
 * choose, then opens the session for ACCOUNT.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.PartnerRecord;
import si.valrinia.POS_local.data.sqlite.PartnerStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.entry.SessionAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceListSync;
import si.valrinia.POS_local.pricing.PriceLists;
import si.valrinia.POS_local.sifranti.ListsSession;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleActivity;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.BuyersActivity;
import stubs.data.DataServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CenikActivityTest {

    /**
     * The same key registers the account on the server, opens the session and names the account
     * whose file shared() reads, so all three must match.
     */
    private static final String ACCOUNT = "12345679_geslo";
    private DataServiceStandIn server;
    private Activity screen;

    @Before
    public void session() throws Exception {
        ListsSession.login(ProvisionedItem.LAYOUT);
        ArticleRecord kava = new ArticleRecord();
        kava.setName("Kava");
        kava.setPrice("1.50");
        kava.setTaxRate("22");
        kava.setHasPrice(true);
        ArticleStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT).insert(kava);
        PartnerRecord partner = new PartnerRecord();
        partner.setName("Gostilna Pri Lipi");
        PartnerStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT).insert(partner);
        EntryActivity.fetchAndStoreSifrant.setupSifrantArtiklov();
        EntryActivity.fetchAndStoreSifrant.setupSifrantKupcev();
        // A new temp directory for each test means each test starts with no shared
        // price_lists.json.
        server = DataServiceStandIn.start(Files.createTempDirectory("data"));
        server.addAccount(ACCOUNT);
        // The session is opened only after the account exists on the server.
        SessionAccessor.open(ACCOUNT);
    }

    @After
    public void stopServer() {
        // Stops the server started in session() so the next test can start its own.
        DataServiceStandIn.stop();
    }

    @Test
    public void createAPriceListSetItsLimitsPartnerRuleAndBundleAndShareIt() {
        Activity lists = Robolectric.buildActivity(CenikiActivity.class).setup().get();
        lists.findViewById(R.id.screen_header_add).performClick();
        ListsSession.type("Vikend");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        // The add dialog on the list screen starts the editor, and building the editor from that
        // intent carries the new list's id.
        screen = Robolectric.buildActivity(CenikActivity.class, shadowOf(lists).getNextStartedActivity()).setup().get();
        String id = screen.getIntent().getStringExtra(CenikActivity.EXTRA_ID);

        tap("Velja od");
        DatePickerDialog date = (DatePickerDialog) ListsSession.dialog();
        // The month argument is zero-based, so 11 is stored as month 12 in validFrom.
        date.updateDate(2026, 11, 24);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap("Ura od");
        TimePickerDialog time = (TimePickerDialog) ListsSession.dialog();
        time.updateTime(16, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap("Dnevi");
        // Saturday and Sunday are later asserted as weekdays 6 and 7, with Monday as 1.
        ListsSession.chooseItem("Sobota");
        ListsSession.chooseItem("Nedelja");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);

        // A partner picked from the partner list.
        tap("Dodaj partnerja");
        // The partner card starts the partner list for a result; the test builds that activity
        // itself, picks a row and hands the result back to the editor.
        Intent pickPartner = shadowOf(screen).getNextStartedActivityForResult().intent;
        BuyersActivity buyers = Robolectric.buildActivity(BuyersActivity.class, pickPartner).setup().get();
        pick(buyers, "Gostilna Pri Lipi");
        shadowOf(screen).receiveResult(pickPartner, shadowOf(buyers).getResultCode(), shadowOf(buyers).getResultIntent());
        // Idling delivers the result, so the partner is shown before the next tap.
        shadowOf(Looper.getMainLooper()).idle();

        // A fixed price for an article picked from the article list, and a bundle for all articles.
        tap("Dodaj pravilo");
        ListsSession.chooseItem("Artikel");
        Intent pickArticle = shadowOf(screen).getNextStartedActivityForResult().intent;
        ArticleActivity articles = Robolectric.buildActivity(ArticleActivity.class, pickArticle).setup().get();
        pick(articles, "Kava");
        shadowOf(screen).receiveResult(pickArticle, shadowOf(articles).getResultCode(), shadowOf(articles).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The fixed-price option is chosen in the rule dialog before typing, so 1,20 goes into the
        // price field.
        ListsSession.withText(ListsSession.dialog().getWindow().getDecorView(), "Cena (€)").get(0).performClick();
        ListsSession.type("1,20");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        tap("Dodaj pravilo");
        ListsSession.chooseItem("Vse artikle");
        ((RadioButton) ListsSession.withText(ListsSession.dialog().getWindow().getDecorView(), "Komplet (plačaš / brezplačno)").get(0)).setChecked(true);
        // The paid count 2 is typed first, then the free field, found by its hint, gets 1; the
        // screen shows this bundle as "3 za 2".
        ListsSession.type("2");
        ((EditText) ListsSession.withText(ListsSession.dialog().getWindow().getDecorView(), "").stream()
                .filter(v -> v instanceof EditText && "Brezplačno".contentEquals(((EditText) v).getHint())).findFirst().get()).setText("1");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);

        String shown = ListsSession.texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Gostilna Pri Lipi") && shown.contains("1,20 €") && shown.contains("3 za 2")
                && shown.contains("16:30"));
        PriceList list = PriceLists.find(id);
        assertEquals("2026-12-24", list.validFrom);
        assertTrue(list.hasWeekday(6) && list.hasWeekday(7) && !list.hasWeekday(1));
        assertEquals(1, list.partnerCodes().size());
        // The test polls because the upload is not assumed to be finished when the dialog closes;
        // the file holds the partner by its code, not its name.
        ListsSession.await(() -> shared().contains("\"bundles\"") && shared().contains("2026-12-24")
                && shared().contains(list.partnerCodes().get(0)) && shared().contains("16:30"));
    }

    @Test
    public void atEntryTheServersListsAreTakenOrThisDevicesAreSent() throws Exception {
        // The local list must be on the server before the empty file overwrites it, so the test
        // waits for the upload first.
        PriceList own = PriceLists.create("Lokalni");
        PriceLists.put(own);
        ListsSession.await(() -> shared().contains("Lokalni"));
        server.put(ACCOUNT, "price_lists.json", "");
        PriceListSync.importFromServer(DataAccessorSingleton.getInstance());
        assertTrue("an empty file is replaced by this device's lists", shared().contains("Lokalni"));

        // A non-empty server file wins: after import only the server's list remains, both in
        // PriceLists and on the list screen.
        server.put(ACCOUNT, "price_lists.json", PriceLists.serialize(Arrays.asList(PriceLists.create("Skupni"))));
        PriceListSync.importFromServer(DataAccessorSingleton.getInstance());
        assertEquals(1, PriceLists.all().size());
        assertEquals("Skupni", PriceLists.all().get(0).name);
        Activity lists = Robolectric.buildActivity(CenikiActivity.class).setup().get();
        String shown = ListsSession.texts(lists.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Skupni") && !shown.contains("Lokalni"));
    }

    /**
     * Idles first so pending layout and dialogs settle, then climbs from the matching text to the
     * nearest ancestor with a click listener, because the label itself may not take clicks.
     */
    private void tap(String card) {
        shadowOf(Looper.getMainLooper()).idle();
        View v = ListsSession.withText(screen.getWindow().getDecorView(), card).get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the named row to load, clicks it the same way as tap, and requires the picker to
     * finish with RESULT_OK.
     */
    private static void pick(Activity list, String name) {
        View rows = list.findViewById(R.id.Items_table_buyers);
        ListsSession.await(() -> ListsSession.texts(rows).contains(name));
        View v = ListsSession.withText(rows, name).get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    private String shared() {
        try {
            String json = server.readText(ACCOUNT, "price_lists.json");
            // A missing file reads as empty text, so the contains() checks return false instead of
            // failing on null.
            return json == null ? "" : json;
        } catch (Exception e) {
            // Wrapping the checked exception lets shared() be called inside the condition lambdas
            // passed to await.
            throw new RuntimeException(e);
        }
    }
}

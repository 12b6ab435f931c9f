package si.valrinia.POS_local.orders_full.orders_activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.touchscreen_sifrant.OwnTouchscreenLayout;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.entry.SessionAccessor;
import si.valrinia.POS_local.sifranti.ListsSession;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleActivity;
import stubs.data.DataServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UrediKategorijeActivityTest {

    private static final String ACCOUNT = "12345679_geslo";
    private DataServiceStandIn server;

    @Before
    public void session() throws Exception {
        ListsSession.login(ProvisionedItem.LAYOUT);
        ArticleRecord kava = new ArticleRecord();
        kava.setName("Kava");
        kava.setPrice("1.50");
        kava.setTaxRate("22");
        kava.setHasPrice(true);
        // The catalogue gets one article, and the article list is then rebuilt so the picker can
        // show it.
        ArticleStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT).insert(kava);
        EntryActivity.fetchAndStoreSifrant.setupSifrantArtiklov();
        // A new temporary directory per run keeps the shared file from earlier runs out of the
        // way.
        server = DataServiceStandIn.start(Files.createTempDirectory("data"));
        server.addAccount(ACCOUNT);
        SessionAccessor.open(ACCOUNT);
    }

    @After
    public void stopServer() {
        DataServiceStandIn.stop();
    }

    @Test
    public void editCategoriesAndTilesKeepOwnLayoutAndPublishIt() throws Exception {
        UrediKategorijeActivity categories = Robolectric.buildActivity(UrediKategorijeActivity.class).setup().get();
        View screen = categories.getWindow().getDecorView();
        categories.findViewById(R.id.btn_dodaj_kategorijo).performClick();
        ListsSession.type("Pijače");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        // A new category's row shows its name and a tile count of 0.
        assertTrue(ListsSession.texts(screen).contains("Pijače\nPloščic: 0"));
        // Publishing is not immediate, so the test waits until the shared file contains the new
        // name.
        ListsSession.await(() -> shared().contains("Pijače"));

        // The category's tiles: add the article picked from the article list.
        ListsSession.withText(screen, "Artikli").get(0).performClick();
        // The Artikli button starts the tiles screen; the test builds it from the recorded intent.
        UrediArtikleActivity tiles = Robolectric.buildActivity(UrediArtikleActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup().get();
        tiles.findViewById(R.id.btn_dodaj_artikel).performClick();
        // The tiles screen asks for an article by result; the test runs ArticleActivity with that
        // intent and hands its result back.
        Intent pickIntent = shadowOf(tiles).getNextStartedActivityForResult().intent;
        ArticleActivity picker = Robolectric.buildActivity(ArticleActivity.class, pickIntent).setup().get();
        View rows = picker.findViewById(R.id.Items_table_buyers);
        ListsSession.await(() -> ListsSession.texts(rows).contains("Kava"));
        View row = ListsSession.withText(rows, "Kava").get(0);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        shadowOf(tiles).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The article's code is assigned by the store; it is the only article, so index 0.
        String code = ArticleStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT).getAll().get(0).getCode();
        // A tile shows the article name and code on two lines.
        assertTrue(ListsSession.texts(tiles.getWindow().getDecorView()).contains("Kava\n" + code));
        ListsSession.await(() -> shared().contains(code));

        // Own layout: a rename stays on this device until it is published.
        categories.findViewById(R.id.btn_vec_kategorije).performClick();
        ListsSession.chooseItem("Lastna razporeditev na tej napravi");
        // Choosing the own layout turns OwnTouchscreenLayout on at once.
        assertTrue(OwnTouchscreenLayout.isOn());
        shadowOf(Looper.getMainLooper()).idle();
        ListsSession.withText(screen, "Uredi").get(0).performClick();
        ListsSession.chooseItem("Preimenuj");
        ListsSession.type("Topli napitki");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ListsSession.texts(screen).contains("Topli napitki\nPloščic: 1"));
        // The rename must not yet appear in the shared file.
        assertFalse(shared().contains("Topli napitki"));

        categories.findViewById(R.id.btn_vec_kategorije).performClick();
        ListsSession.chooseItem("Objavi to razporeditev kot skupno");
        ListsSession.await(() -> shared().contains("Topli napitki") && !OwnTouchscreenLayout.isOn());
        // The published layout replaces the whole shared file, so the old category name is gone.
        assertFalse(shared().contains("Pijače"));

        // Taking the shared layout back replaces this device's own.
        server.put(ACCOUNT, "touchscreen_sifrant.json", shared().replace("Topli napitki", "Sladice"));
        categories.findViewById(R.id.btn_vec_kategorije).performClick();
        // Own layout is turned on again, so there is a device layout for the shared one to
        // replace.
        ListsSession.chooseItem("Lastna razporeditev na tej napravi");
        categories.findViewById(R.id.btn_vec_kategorije).performClick();
        ListsSession.chooseItem("Prevzemi skupno razporeditev");
        // The screen shows the server's name with its one tile.
        ListsSession.await(() -> ListsSession.texts(screen).contains("Sladice\nPloščic: 1"));
        assertFalse(OwnTouchscreenLayout.isOn());
    }

    private String shared() {
        try {
            String json = server.readText(ACCOUNT, "touchscreen_sifrant.json");
            // An absent file reads as "", so every contains check is simply false.
            return json == null ? "" : json;
        } catch (Exception e) {
            // Checked exceptions are wrapped so shared() can be called inside await lambdas.
            throw new RuntimeException(e);
        }
    }
}

/*
 * Drives the article list screen in manage mode from end to end: it filters by search text, adds
 * an article through the form, deletes it, then edits an imported article and reverts it. session
 * caches one import page with A1 and A2 before login, so the store starts with those two. The list
 * starts the form for a result. openForm builds the form from the intent the list captured, and
 * save clicks save and hands the form's result back to the list, so each openForm must come before
 * its save. tap clicks a row and checks that an action dialog opened.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.persistent.GPersistentArticlesCodeList;
import si.valrinia.POS_local.data.sqlite.ArticleRowMapper;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.sifranti.ListsSession;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

    /**
     * Store that the assertions read back from; it is taken after login, once the import page is
     * in place.
     */
    private ArticleStore store;

    @Before
    public void session() {
        // The articles arrive as an imported page, the way FetchAndStoreSifrant caches the download.
        GPersistentArticlesCodeList.SetPages(1);
        // The tax 9,5 uses a decimal comma, as the typed prices below do.
        GPersistentArticlesCodeList.Set(GsonProvider.get().toJson(ArticleRowMapper.toSifrant(
                Arrays.asList(article("A1", "Kava", "1.50", "22"), article("A2", "Čaj", "2.00", "9,5")))), 1);
        // The page is cached before login, so it is already there when the session starts.
        ListsSession.login();
        store = ArticleStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
    }

    @Test
    public void listSearchAddEditAndDeleteArticles() {
        ArticleActivity list = Robolectric.buildActivity(ArticleActivity.class,
                new Intent().putExtra(ArticleActivity.EXTRA_MANAGE, true)).setup().get();
        View root = list.findViewById(R.id.Items_table_buyers);
        // The rows may fill in after setup, so the test waits for both instead of asserting at
        // once.
        ListsSession.await(() -> ListsSession.texts(root).contains("Kava") && ListsSession.texts(root).contains("Čaj"));

        ((EditText) list.findViewById(R.id.etArtikelSearch)).setText("kav");
        // Advances the main looper clock by 250 ms so that any work the text change posted with a
        // delay runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Lower-case kav keeps Kava and drops Čaj, so the filter ignores case.
        ListsSession.await(() -> !ListsSession.texts(root).contains("Čaj"));
        assertTrue(ListsSession.texts(root).contains("Kava"));

        // Add through the form: the EAN check digit is shown, a wrong one warns.
        list.findViewById(R.id.btnArtikelAdd).performClick();
        ArticleFormActivity form = openForm(list);
        EditText barcode = form.findViewById(R.id.article_barcode);
        // By the EAN-13 rule the first twelve digits weigh to 3+24+3+24=54, which gives check
        // digit 6, so the trailing 4 brings up the mismatch warning.
        barcode.setText("3838000000014");
        assertTrue(ListsSession.texts(form.findViewById(R.id.article_barcode_row).getRootView()).contains("Kontrolna števka se ne ujema"));
        // Here the weighted sum is 89, which gives check digit 1; it matches the last digit, so
        // the valid message shows.
        barcode.setText("4006381333931");
        assertTrue(ListsSession.texts(form.getWindow().getDecorView()).contains("Barkoda je veljavna."));
        ((EditText) form.findViewById(R.id.article_name)).setText("Sok");
        ((EditText) form.findViewById(R.id.article_price)).setText("2,50");
        // Clicks the first shown tax chip labelled 22.
        ListsSession.withText(form.findViewById(R.id.article_tax_chips), "22").get(0).performClick();
        save(list, form);
        // Both the store lookup by barcode and the list must show the new article before the name
        // is checked.
        ListsSession.await(() -> store.getByBarcode("4006381333931") != null
                && ListsSession.texts(root).contains("Sok"));
        assertEquals("Sok", store.getByBarcode("4006381333931").getName());

        // Delete after the confirmation.
        tap(root, "Sok");
        // Izbriši from the row's action menu, then the positive button of the confirmation dialog.
        ListsSession.chooseItem("Izbriši");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        // The article must be gone from the store and from the list.
        ListsSession.await(() -> store.getByBarcode("4006381333931") == null && !ListsSession.texts(root).contains("Sok"));

        // Edit an imported article (a tap in manage mode opens the row's actions), then revert it.
        tap(root, "Kava");
        // Uredi starts the form for a result, carrying the row's data, and openForm picks that
        // intent up.
        ListsSession.chooseItem("Uredi");
        form = openForm(list);
        EditText name = form.findViewById(R.id.article_name);
        // The form opens prefilled from the stored article.
        assertEquals("Kava", name.getText().toString());
        name.setText("Kava XL");
        ((EditText) form.findViewById(R.id.article_price)).setText("1,05");
        save(list, form);
        ListsSession.await(() -> "Kava XL".equals(store.getByCode("A1").getName()) && ListsSession.texts(root).contains("Kava XL"));
        // The price is stored as typed, with its decimal comma.
        assertEquals("1,05", store.getByCode("A1").getPrice());
        // Editing an imported row sets its overridden flag; the revert below brings the imported
        // name back.
        assertTrue(store.getByCode("A1").isOverridden());
        tap(root, "Kava XL");
        // The revert action asks for confirmation and restores the imported name Kava.
        ListsSession.chooseItem("Povrni na Birokratovo različico");
        ListsSession.press(DialogInterface.BUTTON_POSITIVE);
        ListsSession.await(() -> "Kava".equals(store.getByCode("A1").getName()) && !ListsSession.texts(root).contains("Kava XL"));
        // The added article was deleted and A1 was reverted, so only A1 and A2 remain.
        assertEquals(2, store.getAll().size());
    }

    /**
     * Builds an import row with the given code, name, price and tax, unit kos, and the price flag
     * set.
     */
    private static ArticleRecord article(String code, String name, String price, String tax) {
        ArticleRecord r = new ArticleRecord();
        r.setCode(code);
        r.setName(name);
        r.setPrice(price);
        r.setTaxRate(tax);
        r.setUnit("kos");
        r.setHasPrice(true);
        return r;
    }

    /**
     * Intent of the form the list last started; save passes it to receiveResult, so it must come
     * from the same list's latest openForm.
     */
    private Intent started;

    private ArticleFormActivity openForm(Activity list) {
        // Consumes the next intent the list started for a result, and builds the form from exactly
        // that intent so the form sees the list's extras.
        started = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ArticleFormActivity.class, started).setup().get();
    }

    private void save(Activity list, Activity form) {
        form.findViewById(R.id.form_save).performClick();
        // Saving must finish the form with RESULT_OK before its result is delivered.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The form's result intent is handed to the list by hand, as if the started form had
        // returned it.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, shadowOf(form).getResultIntent());
    }

    private static void tap(View root, String text) {
        View v = ListsSession.withText(root, text).get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Runs the posted work so the action dialog is shown before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ListsSession.dialog() == null);
    }
}

/*
 * Logs a local operator in from the login page and follows where Vstop leads. With a licence it
 * opens the till; a wrong password gets a toast and no licence gets a refusal. A cached licence
 * near its end leads through the expiry and no-price confirmations. Setup provisions an account
 * with one local operator who is denied STORNO. It also clears the static state a previous test
 * could leave set: the logged-in operator, the no-price flag and the permission cache.
 */
package si.valrinia.POS_local.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.entry.EntryKit.answer;
import static si.valrinia.POS_local.entry.EntryKit.waitFor;
import static si.valrinia.POS_local.entry.EntryKit.waitForDialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.ArticleCatalogue;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.DllData;
import si.valrinia.POS_local.till.TillActivity;
import stubs.data.DataServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class OperatorLoginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void provisionedStandalone() throws Exception {
        Database.resetInstance();
        DataServiceStandIn.start(folder.getRoot().toPath()).addAccount("12345678_geslo");
        GPersistentApiKey.Set("12345678_geslo");
        Provisioning.record(EnumSet.noneOf(ProvisionedItem.class));
        OperatorStore store = OperatorStore.Factory.getStore(RuntimeEnvironment.getApplication());
        // Operator maja with password m1, the password the successful logins type.
        long id = store.insert(OperatorRecord.local("maja", "m1", "12345678", false));
        // STORNO is withheld by its key, and checked after entry against POPUST, which stays
        // allowed.
        store.setWithheldPermissions(id, Collections.singleton(Permission.STORNO.key));
        // These statics survive between tests, so each is cleared before the next login.
        GGlobals.vpisaniOperater = null;
        FetchAndStoreSifrant.thereAreArticlesWithNoPrice = false;
        Permissions.forget();
    }

    @After
    public void stopDataService() {
        DataServiceStandIn.stop();
    }

    @Test
    public void vstopWithTheGraceLicenceOpensTheTill() {
        // The grace lets the licence check pass without a served licence.
        ServiceLicenceGrace.grant();
        EntryActivity activity = EntryKit.launch();

        login(activity, "m1");
        // peek leaves the intent in place for the get that follows.
        waitFor("the till", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent till = shadowOf(activity).getNextStartedActivity();
        assertEquals(TillActivity.class.getName(), till.getComponent().getClassName());
        assertEquals("maja", GGlobals.vpisaniOperater.username);
        assertFalse(Permissions.allows(Permission.STORNO));
        assertTrue(Permissions.allows(Permission.POPUST));
        // Entry also loads the article and customer code lists into the shared static fetcher.
        assertNotNull(EntryActivity.fetchAndStoreSifrant.sifrantArtiklov);
        assertNotNull(EntryActivity.fetchAndStoreSifrant.sifrantKupcev);
    }

    @Test
    public void vstopRefusesAWrongPasswordAndATillWithNoLicence() {
        EntryActivity activity = EntryKit.launch();

        login(activity, "napacno");
        // A wrong password is rejected with a toast straight after the click, with no waiting and
        // no licence step.
        assertEquals("Uporabniško ime ali geslo je napačno!", ShadowToast.getTextOfLatestToast());
        assertNull(GGlobals.vpisaniOperater);

        login(activity, "m1");
        // The right password reaches the licence check, which refuses and starts no activity.
        waitForDialog("nimate veljavne licence");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLicenceNearItsEndAsksBeforeTheTillAndSoDoArticlesWithNoPrice() {
        // The price cell is left empty, so the stored article has no price, which later raises the
        // artikli brez cen question.
        ArticleCatalogue noPrice = new ArticleCatalogue();
        noPrice.addPage(new Gson().fromJson(EntryKit.articlesPage("A1|Kava|"), DllData.class));
        ArticleStore.Factory.getStore(RuntimeEnvironment.getApplication()).replaceAll(noPrice);
        EntryActivity activity = EntryKit.launch();

        // The date cached under LicenceCheck.CACHE_KEY is what the check uses here; yesterday
        // counts as expired.
        GPersistentString.Set(LicenceCheck.CACHE_KEY, day(-1));
        login(activity, "m1");
        waitForDialog("Licenca vam je potekla!");

        GPersistentString.Set(LicenceCheck.CACHE_KEY, day(5));
        login(activity, "m1");
        // Five days ahead falls inside the warning, whose text names 10 days rather than the five
        // left.
        waitForDialog("Čez 10 dni vam bo potekla licenca");
        answer(null, "NE");
        assertEquals("Vstop v aplikacijo je bil preklican.", ShadowToast.getTextOfLatestToast());
        // Cancelling must also leave no progress dialog showing, or it would cover the login page.
        assertFalse("a progress dialog stays in the way", progressShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        login(activity, "m1");
        waitForDialog("Čez 10 dni vam bo potekla licenca");
        // Accepting expiry leads to the no-price question, and accepting that opens the till.
        answer(null, "DA");
        waitForDialog("artikli brez cen");
        answer(null, "DA");
        waitFor("the till", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TillActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Formats a day offset from today as yyyy-MM-dd, the form stored in the licence cache.
     */
    private static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(day.getTime());
    }

    /**
     * Scans every dialog shown so far, since the latest one may not be the progress dialog.
     */
    private static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /**
     * Checks that maja is preselected, so the typed password is hers, then presses Vstop without
     * waiting.
     */
    private static void login(EntryActivity activity, String password) {
        Spinner operators = activity.findViewById(R.id.Login_OperaterUsername_Spinner);
        assertEquals("maja", operators.getSelectedItem());
        ((EditText) activity.findViewById(R.id.Login_OperaterPassword_EditText)).setText(password);
        activity.findViewById(R.id.Login_Vstop_Button).performClick();
    }
}

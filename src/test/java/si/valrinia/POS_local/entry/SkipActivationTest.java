/*
 * Follows the hidden skip path on the configuration page. Six taps on the logo ask for the service
 * code, a correct code reveals Preskoči, and pressing it stores the typed account with a licence
 * date thirty days ahead, without activating. Because an article was stored beforehand, the app
 * then asks about the imported data. Izbriši clears it before the login page opens with the seeded
 * local operator.
 */
package si.valrinia.POS_local.entry;

import static org.junit.Assert.assertEquals;
import static si.valrinia.POS_local.entry.EntryKit.answer;
import static si.valrinia.POS_local.entry.EntryKit.waitFor;
import static si.valrinia.POS_local.entry.EntryKit.waitForDialog;

import android.view.View;
import android.widget.Spinner;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.ArticleCatalogue;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.DllData;

@RunWith(RobolectricTestRunner.class)
public class SkipActivationTest {

    @Before
    public void freshDatabase() {
        // The database singleton outlives the previous test, so each test starts from a fresh
        // instance.
        Database.resetInstance();
    }

    @Test
    public void preskociAfterTheServiceCodeGrantsThirtyDaysAndAsksAboutImportedData() {
        ArticleStore articles = ArticleStore.Factory.getStore(RuntimeEnvironment.getApplication());
        ArticleCatalogue imported = new ArticleCatalogue();
        imported.addPage(new Gson().fromJson(EntryKit.articlesPage("A1|Kava|1,50"), DllData.class));
        // The article is stored before launch, so the later prompt finds one imported article.
        articles.replaceAll(imported);

        EntryActivity activity = EntryKit.launch();
        View preskoci = activity.findViewById(R.id.Configuration_PreskociButton);
        // Preskoči stays hidden until the service code is confirmed.
        assertEquals(View.GONE, preskoci.getVisibility());
        // Six logo taps open the service code prompt.
        for (int i = 0; i < 6; i++) activity.findViewById(R.id.Configuration_Logo).performClick();
        waitForDialog("Vnesite servisno kodo");
        answer(EntryKit.serviceCode(), "Potrdi");
        assertEquals(View.VISIBLE, preskoci.getVisibility());

        ActivationTest.fill(activity, "12345678", "geslo");
        preskoci.performClick();

        // Thirty days from today in yyyy-MM-dd, expected both in the toast and as the cached
        // licence date.
        Calendar grace = Calendar.getInstance();
        grace.add(Calendar.DAY_OF_MONTH, 30);
        String until = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(grace.getTime());
        assertEquals("Licenca preskočena do " + until, ShadowToast.getTextOfLatestToast());
        assertEquals(until, GPersistentString.Get(LicenceCheck.CACHE_KEY));
        assertEquals("12345678_geslo", GPersistentApiKey.Get());

        // The prompt counts what was imported: one article and no partners.
        waitForDialog("1 artiklov in 0 partnerjev");
        answer(null, "Izbriši");
        waitFor("the login page", () -> activity.findViewById(R.id.Login_Vstop_Button) != null);
        // Izbriši removes the imported articles before login opens.
        assertEquals(0, articles.countImported());
        Spinner operators = activity.findViewById(R.id.Login_OperaterUsername_Spinner);
        // After the deletion, login preselects LocalOperatorSeed's fixture operator.
        assertEquals(LocalOperatorSeed.FIXTURE_USERNAME, operators.getSelectedItem());
    }
}

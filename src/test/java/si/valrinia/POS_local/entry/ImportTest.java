package si.valrinia.POS_local.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static si.valrinia.POS_local.entry.EntryKit.waitFor;

import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.EnumSet;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.PartnerStore;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceLists;
import stubs.data.DataServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    static final String ACCOUNT = "12345678_geslo";
    /**
     * Touchscreen layout JSON with one group holding a child that refers to article A1; it is
     * later compared back verbatim.
     */
    static final String TOUCHSCREEN = "[{\"element\":1,\"sifra\":\"\",\"opis\":\"Pijače\",\"nCol\":4,"
            + "\"children\":[{\"element\":2,\"sifra\":\"A1\",\"opis\":\"Kava\",\"nCol\":0}]}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startDataService() throws Exception {
        // Reset before seeding because the database singleton outlives the previous test.
        Database.resetInstance();
        DataServiceStandIn data = DataServiceStandIn.start(folder.getRoot().toPath());
        // Articles come in two files with one row each; the count of two below shows that both are
        // read.
        data.put(ACCOUNT, "Art_1_2.json", EntryKit.articlesPage("A1|Kava|1,50"));
        data.put(ACCOUNT, "Art_2_2.json", EntryKit.articlesPage("A2|Čaj|2,00"));
        data.put(ACCOUNT, "Par_1_1.json", EntryKit.page("Oznaka|Partner|Davčna številka", "P1|Podjetje d.o.o.|12345679"));
        // Operators are separated by semicolons and their fields by pipes; both must reach the
        // spinner in file order.
        data.put(ACCOUNT, "Users.txt", "ana|a1|12345678|Admin;bor|b2|12345678");
        data.put(ACCOUNT, "touchscreen", TOUCHSCREEN);
        data.put(ACCOUNT, "table_names.json", "{\"1\":\"Terasa\"}");
        data.put(ACCOUNT, "seznam_komentarjev.json", "[\"brez sladkorja\"]");
        // Price lists are stored in the form PriceLists.serialize writes, so the import can read
        // them back.
        data.put(ACCOUNT, "price_lists.json",
                PriceLists.serialize(Collections.singletonList(new PriceList("c1", "Happy hour"))));
    }

    @After
    public void stopDataService() {
        DataServiceStandIn.stop();
    }

    @Test
    public void reimportFromTheLoginPageStoresEveryItemAndReturnsToLogin() {
        GPersistentApiKey.Set(ACCOUNT);
        Provisioning.record(EnumSet.allOf(ProvisionedItem.class));
        EntryActivity activity = EntryKit.launch();

        // The reimport button opens the import page, and Prenesi starts the download; the test
        // then idles until the login page returns.
        activity.findViewById(R.id.Login_PonovnoNalozi_Button).performClick();
        activity.findViewById(R.id.Import_Prenesi_Button).performClick();
        waitFor("the login page", () -> activity.findViewById(R.id.Login_Vstop_Button) != null);

        assertEquals(2, ArticleStore.Factory.getStore(RuntimeEnvironment.getApplication()).countImported());
        assertEquals(1, PartnerStore.Factory.getStore(RuntimeEnvironment.getApplication()).countImported());
        Spinner operators = activity.findViewById(R.id.Login_OperaterUsername_Spinner);
        // Both operators are listed, with ana first as in the file.
        assertEquals(2, operators.getCount());
        assertEquals("ana", operators.getItemAtPosition(0));
        assertEquals(TOUCHSCREEN, GPersistentTouchscreen.Get());
        // Table names and preset comments are kept as the raw JSON text under their persistent
        // keys.
        assertEquals("{\"1\":\"Terasa\"}", GPersistentString.Get("TABLE_IDX_TO_TABLE_NAME2"));
        assertEquals("[\"brez sladkorja\"]", GPersistentString.Get("PRESET_COMMENTS_LIST"));
        // Invalidating drops any cached lists, so find reads what the import stored.
        PriceLists.invalidate();
        assertEquals("Happy hour", PriceLists.find("c1").name);
        // A reimport keeps the account key and the provisioning choice.
        assertEquals(ACCOUNT, GPersistentApiKey.Get());
        assertTrue(Provisioning.isChosen());
    }
}

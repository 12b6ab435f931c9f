/*
 * A per-test data service in a temporary folder holds one account with two files. The test stores
 * that account as the API key and opens the entry screen. It then goes through reload and import
 * and checks that the MojBirobox intent carries the account as its credential. Next it builds
 * MojBirobox from that intent and waits for the file list. It finishes with an unknown credential,
 * which must end in the error dialog.
 */
package si.valrinia.POS_local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.entry.EntryKit.waitFor;
import static si.valrinia.POS_local.entry.EntryKit.waitForDialog;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;

import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.entry.EntryKit;
import stubs.data.DataServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MojBiroboxTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startDataService() throws Exception {
        DataServiceStandIn data = DataServiceStandIn.start(folder.getRoot().toPath());
        data.put("12345678_geslo", "Users.txt", "ana|a1|12345678");
        data.put("12345678_geslo", "Art_1_1.json", "{}");
    }

    @After
    public void stopDataService() {
        DataServiceStandIn.stop();
    }

    @Test
    public void importPageOpensTheAccountsFileList() {
        GPersistentApiKey.Set("12345678_geslo");
        Provisioning.record(EnumSet.allOf(ProvisionedItem.class));
        EntryActivity entry = EntryKit.launch();
        entry.findViewById(R.id.Login_PonovnoNalozi_Button).performClick();
        entry.findViewById(R.id.Import_MojBirobox_Button).performClick();
        // getNextStartedActivity returns the intent without starting the activity, so the screen
        // is built from it on the next lines.
        Intent intent = shadowOf(entry).getNextStartedActivity();
        assertEquals(MojBirobox.class.getName(), intent.getComponent().getClassName());
        assertEquals("12345678_geslo", intent.getStringExtra("credential"));

        MojBirobox screen = Robolectric.buildActivity(MojBirobox.class, intent).setup().get();
        ListView list = findList(screen);
        waitFor("the file list", () -> list.getCount() == 2);
        assertEquals("Art_1_1.json", list.getItemAtPosition(0));
        assertEquals("Users.txt", list.getItemAtPosition(1));

        Intent unknown = new Intent(entry, MojBirobox.class).putExtra("credential", "12345678_napacno");
        Robolectric.buildActivity(MojBirobox.class, unknown).setup();
        waitForDialog("Vsebine Birobox ni bilo mogoče naložiti.");
    }

    private static ListView findList(MojBirobox screen) {
        ViewGroup layout = (ViewGroup)
                ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return (ListView) layout.getChildAt(1);
    }
}

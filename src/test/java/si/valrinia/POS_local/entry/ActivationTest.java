package si.valrinia.POS_local.entry;

import static org.junit.Assert.assertEquals;
import static si.valrinia.POS_local.entry.EntryKit.waitForDialog;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import stubs.data.DataServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startDataService() throws Exception {
        DataServiceStandIn.start(folder.getRoot().toPath()).addAccount("12345678_geslo");
    }

    @After
    public void stopDataService() {
        DataServiceStandIn.stop();
    }

    @Test
    public void zacniProbesTheAccountThenTheLicenceCheckRefuses() {
        EntryActivity activity = EntryKit.launch();

        fill(activity, "12345678", "napacno");
        activity.findViewById(R.id.Configuration_Zacni_Button).performClick();
        // The first attempt must fail at the account probe, before any licence step.
        waitForDialog("Davčna številka ali geslo ni pravilno");

        fill(activity, "12345678", "geslo");
        activity.findViewById(R.id.Configuration_Zacni_Button).performClick();
        waitForDialog("nimate veljavne licence");
        // Passing the account probe alone does not store the key when the licence is then refused.
        assertEquals("", GPersistentApiKey.Get());
    }

    /**
     * Also used by SkipActivationTest; it fills both fields and selects the mode spinner's second
     * entry, the one both activation flows expect.
     */
    static void fill(EntryActivity activity, String taxNumber, String password) {
        ((EditText) activity.findViewById(R.id.Configuration_Taxnum_EditText)).setText(taxNumber);
        ((EditText) activity.findViewById(R.id.Configuration_Password_EditText)).setText(password);
        ((Spinner) activity.findViewById(R.id.Configuration_Mode_Spinner)).setSelection(1);
    }
}

package si.valrinia.POS_local.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.entry.EntryKit.answer;
import static si.valrinia.POS_local.entry.EntryKit.clickText;
import static si.valrinia.POS_local.entry.EntryKit.waitFor;
import static si.valrinia.POS_local.entry.EntryKit.waitForDialog;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import si.valrinia.POS_local.common.cards.settings.NastavitveActivity;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.entry.EntryKit;
import stubs.update.UpdateServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {

    static final byte[] APK = "PK\u0003\u0004 not really an apk".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UpdateServerStandIn server;

    @Before
    public void startUpdateServer() throws Exception {
        EntryKit.forgetFileProviderRoots();
        server = UpdateServerStandIn.start(folder.getRoot().toPath());
        server.put("TaxphoneTest.apk", APK);
    }

    @After
    public void stopUpdateServer() {
        UpdateServerStandIn.stop();
    }

    @Test
    public void quietCheckAtStartOffersTheNewerVersionAndInstallsIt() throws Exception {
        server.put("Versions.json", "{\"TaxphoneBirobox\":\"9.9.9\",\"TaxphoneTest\":\"2.0.9\"}");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        EntryActivity activity = EntryKit.launch();

        waitForDialog("Na voljo je nova različica 2.0.9");
        answer(null, "Prenesi");
        waitFor("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(activity.getCacheDir(), "update/" + install.getData().getLastPathSegment());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void manualCheckFromSettingsReportsEachOutcome() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        Activity settings = Robolectric.buildActivity(NastavitveActivity.class).setup().get();

        server.put("Versions.json", "{\"TaxphoneTest\":\"2.0.7\"}");
        clickText(settings, "Posodobitve aplikacije");
        waitForDialog("Uporabljate najnovejšo različico (2.0.7-taxphonetest-DEBUG).");

        server.put("Versions.json", "{\"TaxphoneTest\":\"2.1.0\"}");
        clickText(settings, "Posodobitve aplikacije");
        waitForDialog("Na voljo je nova različica 2.1.0");
        answer(null, "Prenesi");
        waitForDialog("Dovoljenje za namestitev");
        answer(null, "Nastavitve");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(settings).getNextStartedActivity().getAction());

        UpdateServerStandIn.stop();
        clickText(settings, "Posodobitve aplikacije");
        waitForDialog("Preverjanje ni uspelo");
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}

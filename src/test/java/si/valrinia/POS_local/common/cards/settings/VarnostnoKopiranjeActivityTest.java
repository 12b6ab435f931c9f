/*
 * Tests the backup screen in both directions: to an account on a data service run by
 * DataServiceStandIn, and to a local zip through the create-document and open-document flows.
 * After backing up, each test deletes the custom payment method Bon added in setUp, restores, and
 * checks that Bon is back, which shows that the restore replaced the current data. The helpers
 * row, type, tap, press, waitFor, dialogText and serviceCode come from SettingsScreens. Both
 * restores ask for serviceCode before they go on.
 */
package si.valrinia.POS_local.common.cards.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.common.cards.settings.SettingsScreens.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.entry.SessionAccessor;
import si.valrinia.POS_local.payment_methods.PaymentMethods;
import stubs.data.DataServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class VarnostnoKopiranjeActivityTest {

    /**
     * Lets a lambda that throws IOException be used where the resolver's suppliers allow no
     * checked exception; stream rethrows it as UncheckedIOException.
     */
    private interface Opening<T> { T open() throws IOException; }

    private static <T> T stream(Opening<T> opening) {
        try {
            return opening.open();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final String ACCOUNT = "12345679_geslo";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private DataServiceStandIn storage;
    private VarnostnoKopiranjeActivity screen;

    @Before
    public void setUp() throws Exception {
        // Sets up the session, then the data service with the account, then the stored API key and
        // the opened session, all before the activity is built so it sees each of them.
        freshSession();
        storage = DataServiceStandIn.start(folder.newFolder("data").toPath());
        storage.addAccount(ACCOUNT);
        GPersistentApiKey.Set(ACCOUNT);
        SessionAccessor.open(ACCOUNT);
        PaymentMethods.add("Bon", "G");
        screen = Robolectric.buildActivity(VarnostnoKopiranjeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the data service after each test, whether or not the test failed.
        DataServiceStandIn.stop();
    }

    @Test
    public void backupToTheDataServiceListsAndRestores() throws Exception {
        row(screen, "Varnostno kopiranje na Birobox").performClick();
        waitFor("the backup", () -> dialogText().contains("Backup podatkov je bil uspešno izveden."));
        // The backup files are named by today's date in yyyyMMdd form plus part0.bak or
        // _manifest.json. A manifest with "parts":1 shows that the backup fit in a single part.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertNotNull(storage.read(ACCOUNT, "Backups/" + day + "part0.bak"));
        assertTrue(storage.readText(ACCOUNT, "Backups/" + day + "_manifest.json").contains("\"parts\":1"));
        // The backup also writes settings.json to the account.
        assertNotNull(storage.read(ACCOUNT, "settings.json"));

        PaymentMethods.delete(PaymentMethods.custom().get(0));
        row(screen, "Obnovi iz Biroboxa").performClick();
        type(serviceCode());
        // The list shows the date as dd.MM.yyyy, built by slicing the yyyyMMdd string.
        String shown = day.substring(6) + "." + day.substring(4, 6) + "." + day.substring(0, 4);
        waitFor("the list of backups", () -> dialogText().contains(shown));
        tap("Obnovi");
        // Choosing the restore is not enough; it needs a confirming positive press.
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the restore", () -> dialogText().contains("Uspešno restavrirana baza."));
        assertEquals("Bon", PaymentMethods.custom().get(0).name);
    }

    @Test
    public void localBackupIsSavedAsZipAndRestoredFromTheFile() throws Exception {
        // the document provider the picker would hand the file to
        File zip = new File(folder.getRoot(), "kopija.zip");
        // Both suppliers open the same temporary file, so what the save writes is exactly what the
        // restore reads.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/kopija.zip");
        ShadowContentResolver documents = shadowOf(screen.getContentResolver());
        documents.registerOutputStreamSupplier(document, () -> stream(() -> new FileOutputStream(zip)));
        documents.registerInputStreamSupplier(document, () -> stream(() -> new FileInputStream(zip)));
        row(screen, "Shrani varnostno kopijo lokalno").performClick();
        Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested file name starts with POS_local_backup_.
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).startsWith("POS_local_backup_"));
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        waitFor("the save", () -> dialogText().contains("Varnostna kopija je shranjena."));
        assertTrue(zip.length() > 0);

        PaymentMethods.delete(PaymentMethods.custom().get(0));
        row(screen, "Obnovi iz lokalne kopije").performClick();
        type(serviceCode());
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent().setData(document));
        // Picking the file shows a confirmation dialog before anything is restored.
        assertTrue(dialogText().contains("Obnovitev baze"));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the restore", () -> dialogText().contains("Uspešno restavrirana baza."));
        assertEquals("Bon", PaymentMethods.custom().get(0).name);
    }
}

/*
 * Checks the support contact flow on the settings screen and the till details dialog. Setup resets
 * the database and the file provider roots and registers a mail app that handles mailto send-to
 * intents and zip sends. It also grants the licence grace, signs in operator ana, and keeps the
 * grace end date as text. The first test sends one message without and one with a backup attached,
 * and checks both mail intents. The second opens till details through the overflow entries and
 * checks the licence, operator and version lines.
 */
package si.valrinia.POS_local.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.entry.EntryKit.answer;
import static si.valrinia.POS_local.entry.EntryKit.clickText;
import static si.valrinia.POS_local.entry.EntryKit.dialogText;
import static si.valrinia.POS_local.entry.EntryKit.waitFor;
import static si.valrinia.POS_local.entry.EntryKit.waitForDialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.cards.settings.NastavitveActivity;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.entry.EntryKit;
import si.valrinia.POS_local.entry.ServiceLicenceGrace;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.till.overflow.TillOverflow;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private String graceUntil;

    @Before
    public void loggedInWithAMailApp() throws Exception {
        // Starts from a fresh database instance so data from earlier tests does not carry over.
        Database.resetInstance();
        EntryKit.forgetFileProviderRoots();
        // Registers a mail composer that resolves both mailto send-to intents and application/zip
        // sends, so both paths below have a target.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        pm.addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        pm.addIntentFilterForActivity(mail, mailto);
        pm.addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND, "application/zip"));

        // Grants the licence grace; the licence line is expected to show its end, 30 days from
        // today.
        ServiceLicenceGrace.grant();
        Calendar until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_MONTH, 30);
        // Formatted as dd.MM.yyyy with Locale.ROOT to match the licence line in both the message
        // and the dialog.
        graceUntil = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(until.getTime());
        GGlobals.vpisaniOperater = new ValriniaOperater();
        GGlobals.vpisaniOperater.username = "ana";
    }

    @Test
    public void contactSupportMailsTheMessageWithTheTillDetailsAndTheBackup() throws Exception {
        Activity settings = Robolectric.buildActivity(NastavitveActivity.class).setup().get();

        clickText(settings, "Kontaktiraj podporo");
        // answer types the message into the open dialog and presses Pošlji.
        answer("Tiskalnik ne tiska", "Pošlji");
        Intent compose = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        assertEquals("mailto", compose.getData().getScheme());
        // The recipient's @ is percent-encoded as %40 in the mailto URI, and the subject follows
        // as a query parameter.
        assertTrue(compose.getData().toString().startsWith("mailto:podpora%40pos.example?subject="));
        // The subject carries the device id from EventLog and the build's version name.
        assertEquals("POS_local težava - naprava " + EventLog.deviceId() + " - verzija 2.0.7-taxphonetest-DEBUG",
                compose.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = compose.getStringExtra(Intent.EXTRA_TEXT);
        // The body starts with the typed text, a blank line and the till details header.
        assertTrue(body, body.startsWith("Tiskalnik ne tiska\n\n--- Podatki o blagajni ---\n"));
        assertTrue(body, body.contains("Operater: ana\n"));
        assertTrue(body, body.contains("Veljavnost licence: " + graceUntil + "\n"));

        clickText(settings, "Kontaktiraj podporo");
        // Ticking the backup option turns the send into ACTION_SEND with a zip stream, as the
        // asserts below show.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Priloži varnostno kopijo");
        answer("Blagajna se ustavi", "Pošlji");
        // The zip send is not queued at once, so the test waits until an intent has been started.
        waitFor("the mail app", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent send = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Aimed at the registered mail package.
        assertEquals("com.example.mail", send.getPackage());
        assertEquals("application/zip", send.getType());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus .backupprovider.
        assertEquals(settings.getPackageName() + ".backupprovider", zip.getAuthority());
        // The URI's last path segment names the file inside the cache dir's backup_share folder.
        File archive = new File(settings.getCacheDir(), "backup_share/" + zip.getLastPathSegment());
        try (InputStream in = new FileInputStream(archive)) {
            // The archive must hold at least one entry.
            assertNotNull(new ZipInputStream(in).getNextEntry());
        }
    }

    @Test
    public void tillDetailsShowTheLicenceAndTheOperator() {
        Activity settings = Robolectric.buildActivity(NastavitveActivity.class).setup().get();
        // Finds the overflow entry by its label and runs its open action against the settings
        // activity.
        for (TillOverflow.Entry entry : TillOverflow.entries()) {
            if (entry.label.equals("Podatki o blagajni")) entry.open.accept(settings);
        }
        // Waits until a dialog with the licence line shows.
        waitForDialog("Veljavnost licence: " + graceUntil);
        assertTrue(dialogText().contains("Operater: ana"));
        assertTrue(dialogText().contains("Verzija aplikacije: 2.0.7-taxphonetest-DEBUG"));
    }
}

/*
 * Builds the periodic report for the current month from two fiscalized receipts, then prints it
 * and mails it. DocsKit logs in and starts the servers before each test and stops them after. The
 * test reads the report rows from the list view, waits for the printed text and checks the mail
 * intent's subject and recipient.
 */
package si.valrinia.POS_local.obracun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.export.DocsKit;

@RunWith(RobolectricTestRunner.class)
public class PeriodReportActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        DocsKit.logIn();
        DocsKit.startServers(folder.getRoot().toPath());
    }

    @After
    public void tearDown() {
        DocsKit.stopServers();
    }

    @Test
    public void thisMonthsTotalsAreShownPrintedAndMailed() throws Exception {
        // Plain host activity used only to issue and fiscalize the receipts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DocsKit.fiscalize(host, DocsKit.issue(host, "Gotovina", "L0001"));
        // One cash receipt and one card receipt, whose totals appear as 1,50 and 3,50 in the
        // report.
        DocsKit.fiscalize(host, DocsKit.issue(host, "Kartica", "L0001", "L0002"));
        GPersistentString.Set("obracun_mail_recipients", "racunovodstvo@example.com");
        // A mail app is installed so the send intent has an activity to start.
        DocsKit.installMailApp();
        DocsKit.usePrinter();

        PeriodReportActivity screen = Robolectric.buildActivity(PeriodReportActivity.class).setup().get();
        screen.findViewById(R.id.btnGenerate).performClick();
        DocsKit.idle();
        ListView report = screen.findViewById(R.id.listViewReport);
        StringBuilder text = new StringBuilder();
        // Every row of the list is joined into one text, with a newline after each row.
        for (int i = 0; i < report.getCount(); i++) text.append(report.getItemAtPosition(i)).append('\n');
        assertTrue(text.toString(), text.toString().contains("PERIODIČNO POROČILO")
                && text.toString().matches("(?s).*SKUPAJ: +5,00.*Gotovina +1,50\nKartica +3,50.*"));
        // Once the report is generated, the print dock is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.printDock).getVisibility());

        screen.findViewById(R.id.btnPrint).performClick();
        // The printed card line is padded with spaces, and printing finishes off the main thread,
        // hence the wait.
        assertTrue(DocsKit.await(() -> DocsKit.printed().contains("Kartica                     3,50")));
        assertTrue(DocsKit.printed().contains("PERIODIČNO POROČILO"));

        screen.findViewById(R.id.reportMenuButton).performClick();
        DocsKit.idle();
        DocsKit.click("Pošlji na email");
        Intent mail = shadowOf(screen).getNextStartedActivity();
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The subject spans from the first of this month to today, both in dd.MM.yyyy form.
        assertEquals("Periodično poročilo " + day.format(first.getTime()) + " - " + day.format(Calendar.getInstance().getTime()),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("racunovodstvo@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}

/*
 * Drives a kiosk card payment end to end against a local terminal server run by
 * EllyTerminalStandIn. Before each activity is built, setUp opens a licensed session, points the
 * EllyPay settings at that server and puts one coffee in the cart. Each test picks the terminal's
 * outcome and starts the payment through startOnTerminal. It then checks the payment the terminal
 * recorded, the order files, the printer buffer, the cart and which screen comes next.
 */
package si.valrinia.POS_local.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.kiosk.KioskSession.await;
import static si.valrinia.POS_local.kiosk.KioskSession.click;
import static si.valrinia.POS_local.kiosk.KioskSession.find;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.pax.neptunelite.api.NeptuneLiteUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.ellypos.android.dialog.EllyPos;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;
import stubs.elly.EllyTerminalStandIn;

/** Card payment at the kiosk through the terminal stand-in, with the ELLYPOS module licensed. */
@RunWith(RobolectricTestRunner.class)
public class KioskCardPaymentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EllyTerminalStandIn terminal;
    private KioskPaymentActivity pay;

    @Before
    public void setUp() throws Exception {
        // The licence text carries the ellypos module, which makes the card option appear on the
        // payment screen; without it only cash is offered.
        KioskSession.open(folder.getRoot().toPath(), "2030-12-31\nfunkcije=ellypos");
        // The terminal is started before the settings below, because the URL setting is read from
        // it.
        terminal = EllyTerminalStandIn.start(0, "tajno");
        GPersistentString.Set(EllyPaySettings.INTEGRACIJA_ELLYPOS, "true");
        GPersistentString.Set(EllyPaySettings.ELLYPOS_URL, terminal.url());
        GPersistentString.Set(EllyPaySettings.TERMINAL_ID, "T-1");
        GPersistentString.Set(EllyPaySettings.ECR_ID, "ECR-1");
        // Same secret value the terminal was started with, so the two sides agree.
        GPersistentString.Set(EllyPaySettings.ECR_SECRET, "tajno");
        GPersistentString.Set(EllyPaySettings.TIMEOUT, "30");
        GPersistentString.Set(TestIssuing.PREF, TestIssuing.ON);
        // Kava costs 2,00 in KioskSession, which is where the "2.00" amount asserted below comes
        // from.
        KioskCart.add("K1");
        // Built after every setting and the cart are in place, since the activity reads them when
        // it is created.
        pay = Robolectric.buildActivity(KioskPaymentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        terminal.stop();
        KioskSession.close();
    }

    @Test
    public void paidCardIssuesReceiptPrintsOrderAndShowsDone() throws Exception {
        terminal.setOutcome(EllyTerminalStandIn.Outcome.PAID);
        startOnTerminal();
        // Starting the next activity, the done screen, marks the end of the whole payment flow.
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);

        EllyTerminalStandIn.Payment payment = terminal.payments().get(0);
        assertEquals("2.00", payment.amount);
        assertEquals("SUCCESS", payment.status);
        // The stored current payment id is emptied once the payment has finished.
        assertEquals("", GPersistentString.Get("CURR_ELLY_PAYMENT_ID"));
        // Exactly one order is written to the account's order folder, and it carries the order
        // number.
        File[] sent = new File(folder.getRoot(), KioskSession.ACCOUNT + "/" + KioskNarocilo.FOLDER).listFiles();
        assertEquals(1, sent.length);
        assertTrue(sent[0].getName().endsWith("-Kiosk_101.json"));
        String printed = NeptuneLiteUser.getInstance().printer.printed.toString();
        assertTrue(printed, printed.contains("Kava") && printed.contains("Placano s kartico") && printed.contains("Stevilka: 101"));
        // The fiscal receipt, then the order confirmation: two slips under the company head.
        assertEquals(printed, 2, printed.split("Kavarna Lipa").length - 1);
        // A completed payment empties the cart.
        assertEquals(0, KioskCart.unitCount());

        // The done screen is built from the very intent the payment screen started, so it sees the
        // same extras.
        Intent done = shadowOf(pay).getNextStartedActivity();
        View thanks = Robolectric.buildActivity(KioskDoneActivity.class, done).setup().get().getWindow().getDecorView();
        assertNotNull(find(thanks, "Plačano. Hvala!"));
        assertNotNull(find(thanks, "101"));
        // With both slips printed, the screen shows no note about a failed print.
        assertNull(find(thanks, "Računa ni bilo mogoče natisniti - zapomnite si številko."));
    }

    @Test
    public void declinedOrCancelledCardLeavesTheGuestToChooseAgain() throws Exception {
        terminal.setOutcome(EllyTerminalStandIn.Outcome.DECLINED);
        startOnTerminal();
        // activeInstance returns to null once the EllyPos dialog has finished handling the
        // declined result.
        await(() -> EllyPos.activeInstance == null);
        assertEquals("DECLINED", terminal.payments().get(0).status);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(find(warning.getWindow().getDecorView(), "Plačilo ni bilo uspešno. Prosimo ponovite izstavitev računa."));
        warning.dismiss();

        // A pending outcome keeps the payment open long enough for the guest to cancel it on the
        // second try.
        terminal.setOutcome(EllyTerminalStandIn.Outcome.PENDING);
        startOnTerminal();
        // The second recorded payment must be IN_PROGRESS before the cancel button can act on it.
        await(() -> terminal.payments().size() == 2 && "IN_PROGRESS".equals(terminal.payments().get(1).status));
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "PREKLIČI");
        await(() -> "CANCELLED".equals(terminal.payments().get(1).status));

        // After both failures nothing has moved on: no screen started, nothing printed, the one
        // coffee still in the cart and the card button still offered.
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertTrue(NeptuneLiteUser.getInstance().printer.printed.isEmpty());
        assertEquals(1, KioskCart.unitCount());
        assertNotNull(find(pay.getWindow().getDecorView(), "Kartica"));
    }

    /**
     * Clicks the card button, checks the dialog that opens is the EllyPOS one, and confirms it;
     * the dialog's title is asserted before the OK click.
     */
    private void startOnTerminal() {
        click(pay.getWindow().getDecorView(), "Kartica");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("EllyPOS Payment", shadowOf(dialog).getTitle().toString());
        click(dialog.getWindow().getDecorView(), "V REDU");
    }
}

package si.valrinia.POS_local.orders_full.fiscalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.orders_full.fiscalization.FursSession.TAX_NUMBER;
import static si.valrinia.POS_local.orders_full.fiscalization.FursSession.click;
import static si.valrinia.POS_local.orders_full.fiscalization.FursSession.waitFor;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.cards.settings.NastavitveActivity;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentInvoiceNumber;
import si.valrinia.POS_local.data.sqlite.PremiseRegistrationStore;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.InvoiceExampleActivity;
import si.valrinia.POS_local.printing.ADocumentRenderer;
import stubs.furs.FursStandIn;

@RunWith(RobolectricTestRunner.class)
public class FiscalizationActivityTest {

    /**
     * Asked whether a premise is open, which is how the tests see what reached FURS.
     */
    private FursStandIn furs;
    private Context context;

    @Before
    public void setUp() throws Exception {
        furs = FursStandIn.start();
        context = RuntimeEnvironment.getApplication();
        // Sets an admin operator whose tax number is TAX_NUMBER and loads that operator's
        // permissions.
        FursSession.loggedIn(context);
        // The screen needs all-files access on this SDK; the user has granted it.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    @After
    public void tearDown() {
        FursStandIn.stop();
    }

    @Test
    public void registersThePremiseWithACertificateThenClosesIt() throws Exception {
        // setup() takes the activity through create, start and resume, so its views can be clicked
        // right away.
        Activity settings = Robolectric.buildActivity(NastavitveActivity.class).setup().get();

        // Test issuing: until a premise is registered, documents get the TEST/TEST data.
        click(settings.getWindow().getDecorView(), "Testno izdajanje");
        // With no premise registered, turning test issuing on makes invoice data carry the TEST
        // premise.
        assertEquals("TEST", GPersistentFursData.Get("createInvoice").getBusinessPremiseId());
        // The second click turns test issuing back off, so the rest of the test runs without it.
        click(settings.getWindow().getDecorView(), "Testno izdajanje");
        assertFalse(TestIssuing.isOn());

        click(settings.getWindow().getDecorView(), "Fiskalizacija");
        // Robolectric only records the started intent; the test builds the fiscalization screen
        // from that same intent.
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(FiscalizationActivity.class.getName(), opened.getComponent().getClassName());
        FiscalizationActivity screen = Robolectric.buildActivity(FiscalizationActivity.class, opened).setup().get();

        register(screen, TAX_NUMBER);

        // The screen finishing marks the end of a successful registration.
        waitFor("the registration to finish", screen::isFinishing);
        // The result code plus a true outcome extra is what the caller of this screen receives.
        assertEquals(FiscalizationActivity.RESULT_CODE_FISCALIZATION_ACTIVITY, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(FiscalizationActivity.RESULT_REGISTRATION_OUTCOME, false));
        assertTrue(furs.isOpen(TAX_NUMBER, "PP1"));
        // The stored data matches the form: PP1, BL1, type "A" from spinner index 1.
        FursFiscalData stored = GPersistentFursData.Get("createInvoice");
        assertEquals("PP1", stored.getBusinessPremiseId());
        assertEquals("BL1", stored.getElectronicDeviceId());
        assertEquals("A", stored.getPremiseType());
        // The registration is also kept in the premise registration store.
        assertEquals("PP1", PremiseRegistrationStore.Factory.getStore(context).latest().businessPremiseId);
        // The starting invoice number 7 typed into the form is persisted.
        assertEquals(7, (int) GPersistentInvoiceNumber.Get());

        // Closing the premise: confirm, type the certificate password, FURS accepts.
        click(settings.getWindow().getDecorView(), "Zapiranje delovnega mesta");
        // dialogShows matches by substring against the top dialog, so the title text is enough.
        waitFor("the confirmation", () -> FursSession.dialogShows("ZAPIRANJE DELOVNEGA MESTA"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive click's handler run and show the password dialog before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FursSession.dialogShows("GESLO DIGITALNEGA POTRDILA"));
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the password dialog is where the password goes.
        firstEditText(password.getWindow().getDecorView()).setText(FursSession.PASSWORD);
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Both sides must agree: FURS no longer has PP1 open and the local data is marked closed.
        waitFor("FURS to accept the closure", () -> !furs.isOpen(TAX_NUMBER, "PP1") && GPersistentFursData.GetOrNull().isClosed());
        waitFor("the closure message", () -> FursSession.dialogShows("FURS je sprejel zaprtje"));
        // Get must now throw; the AssertionError thrown inside the try is an Error, not an
        // Exception, so the catch can't swallow it.
        try {
            GPersistentFursData.Get("createInvoice");
            throw new AssertionError("a closed premise still issues invoices");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("zaprt"));
        }
    }

    @Test
    public void aRefusedRegistrationStoresNothing() throws Exception {
        // Built without an intent, unlike the screen opened from settings in the first test.
        FiscalizationActivity screen = Robolectric.buildActivity(FiscalizationActivity.class).setup().get();

        register(screen, "10000003"); // a valid tax number, but not the certificate's

        waitFor("the refusal", () -> FursSession.dialogShows("Registracija ni uspela"));
        // A refusal keeps the screen open with the form editable, persists no FURS data and opens
        // nothing at FURS.
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.business_premise_id).isEnabled());
        assertFalse(GPersistentFursData.Is());
        assertFalse(furs.isOpen("10000003", "PP1"));
    }

    /** Picks the certificate from the document picker, fills in a movable premise and confirms. */
    private void register(FiscalizationActivity screen, String taxNumber) throws Exception {
        // The certificate button starts an ACTION_OPEN_DOCUMENT request for a result, which the
        // test answers itself.
        screen.findViewById(R.id.certifikat_button).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri certificate = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aclient.p12");
        // The bytes are registered under the URI before the result is delivered, so the stream
        // exists when the screen handles the result.
        shadowOf(context.getContentResolver()).registerInputStream(certificate, new ByteArrayInputStream(FursSession.clientCertificate()));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(certificate));
        // The visible badge shows the screen accepted the picked certificate.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.badgeCertifikatNastavljen).getVisibility());

        ((EditText) screen.findViewById(R.id.certifikat_geslo)).setText(FursSession.PASSWORD);
        ((EditText) screen.findViewById(R.id.tax_number)).setText(taxNumber);
        ((EditText) screen.findViewById(R.id.business_premise_id)).setText("PP1");
        ((Spinner) screen.findViewById(R.id.business_premise_type)).setSelection(1); // A: movable premise
        ((EditText) screen.findViewById(R.id.electronic_device_id)).setText("BL1");
        ((EditText) screen.findViewById(R.id.starting_invoice_number)).setText("7");
        // Confirms the form; callers observe the outcome, since registration finishes later.
        screen.findViewById(R.id.business_premise_confirm_button).performClick();
    }

    @Test
    public void sampleInvoiceScreenShowsTheQrCodeOfTheAnswer() throws Exception {
        // Stores the certificate and premise data directly, skipping the registration screen.
        FursSession.registered(context);
        InvoiceExampleActivity screen = Robolectric.buildActivity(InvoiceExampleActivity.class).setup().get();
        ImageView qr = screen.findViewById(R.id.qrimageview);

        screen.findViewById(R.id.invoice_example_again).performClick();

        // The QR image is set once the answer arrives; by then the screen must also have started
        // the document renderer.
        waitFor("the QR code", () -> qr.getDrawable() != null);
        Intent renderer = shadowOf(screen).getNextStartedActivity();
        assertNotNull(renderer);
        assertEquals(ADocumentRenderer.class.getName(), renderer.getComponent().getClassName());
    }

    /**
     * Depth-first search returning the first EditText found, or null if there is none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}

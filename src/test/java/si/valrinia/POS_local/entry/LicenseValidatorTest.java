/*
 * Checks LicenseValidator, built with 10, against dates counted from today. Past, missing, blank
 * or malformed dates throw with a message. A date forty days out calls the entry callback at once.
 * A date five days out shows a confirmation dialog whose negative button cancels entry with a
 * toast.
 */
package si.valrinia.POS_local.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LicenseValidatorTest {

    /**
     * yyyy-MM-dd in the default time zone, the form the validator is given.
     */
    private static String inDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(calendar.getTime());
    }

    private static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An AppCompat theme is needed before the validator can build an androidx AlertDialog on
        // this plain activity.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        return activity;
    }

    /**
     * A refusal is a thrown exception whose message is compared. Both fail calls throw
     * AssertionError, an Error and not an Exception, so they escape the catch and fail the test.
     */
    private static void assertRefused(LicenseValidator validator, String licence, String message) {
        try {
            validator.validateLicense(licence, () -> fail("entered with " + licence));
            fail("no refusal for " + licence);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void expiredMissingOrMalformedLicencesAreRefused() {
        LicenseValidator validator = new LicenseValidator(activity(), 10);
        assertRefused(validator, inDays(-1), "Licenca vam je potekla!");
        assertRefused(validator, null, LicenseValidator.NO_VALID_LICENSE_MESSAGE);
        assertRefused(validator, " ", LicenseValidator.NO_VALID_LICENSE_MESSAGE);
        // Month 13 is treated like a missing licence rather than rolled into the next year.
        assertRefused(validator, "2030-13-01", LicenseValidator.NO_VALID_LICENSE_MESSAGE);
    }

    @Test
    public void aDistantDateEntersAtOnce() throws Exception {
        AtomicBoolean entered = new AtomicBoolean();
        new LicenseValidator(activity(), 10).validateLicense(inDays(40), () -> entered.set(true));
        // Far from expiry, the callback runs synchronously with no dialog.
        assertTrue(entered.get());
    }

    @Test
    public void aDateInTheWarningWindowAsksAndNeCancels() throws Exception {
        AtomicBoolean entered = new AtomicBoolean();
        new LicenseValidator(activity(), 10).validateLicense(inDays(5), () -> entered.set(true));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idle so that the click's queued handling and the toast run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(entered.get());
        assertEquals("Vstop v aplikacijo je bil preklican.", ShadowToast.getTextOfLatestToast());
    }
}

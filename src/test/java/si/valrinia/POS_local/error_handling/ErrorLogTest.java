/*
 * Drives a failed licence check from the configuration page and checks that its error reaches the
 * error log screen. The log is read by building ErrorLogActivity afresh and taking the text of the
 * TextView inside its top-level ScrollView, so each read shows the log as it stands then. The test
 * expects the empty-log text first, then the logged failure after the Podrobnosti answer, then a
 * second entry after a repeated failure dismissed with OK.
 */
package si.valrinia.POS_local.error_handling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.entry.EntryKit.answer;
import static si.valrinia.POS_local.entry.EntryKit.waitForDialog;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.entry.EntryKit;

@RunWith(RobolectricTestRunner.class)
public class ErrorLogTest {

    @Test
    public void podrobnostiOpensTheLogOfTheTechnicalErrors() {
        assertEquals("Ni zabeleženih napak.", logText());

        EntryActivity activity = EntryKit.launch();
        ((EditText) activity.findViewById(R.id.Configuration_Taxnum_EditText)).setText("12345678");
        ((EditText) activity.findViewById(R.id.Configuration_Password_EditText)).setText("geslo");
        ((Spinner) activity.findViewById(R.id.Configuration_Mode_Spinner)).setSelection(1);
        activity.findViewById(R.id.Configuration_Zacni_Button).performClick();

        // With this tax number and password the licence check fails and shows a dialog with this
        // title. waitForDialog and answer come from EntryKit.
        waitForDialog("Licence ni bilo mogoče preveriti");
        answer(null, "Podrobnosti");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorLogActivity.class.getName(), details.getComponent().getClassName());

        String log = logText();
        // The whole log is passed as the assertion message, so a mismatch prints what was actually
        // logged.
        assertTrue(log, log.startsWith("Licence ni bilo mogoče preveriti"));
        assertTrue(log, log.contains("java.lang.Exception: Licence ni bilo mogoče preveriti"));

        activity.findViewById(R.id.Configuration_Zacni_Button).performClick();
        waitForDialog("Licence ni bilo mogoče preveriti");
        answer(null, "OK");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Searching from index 10 skips the entry at the start of the text. A positive index
        // therefore means the failure was logged again, even though this time it was dismissed
        // with OK.
        assertTrue(logText().indexOf("Licence ni bilo", 10) > 0);
    }

    private static String logText() {
        ErrorLogActivity screen = Robolectric.buildActivity(ErrorLogActivity.class).setup().get();
        ScrollView scroll = (ScrollView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }
}

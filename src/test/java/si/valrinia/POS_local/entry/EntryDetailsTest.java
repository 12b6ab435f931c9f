/*
 * Exercises the login page's manual link and its way back to configuration, which is guarded by a
 * service code. A correct code from EntryKit.serviceCode opens the configuration page prefilled
 * from the stored API key, with a password field whose eye button toggles visibility. Three wrong
 * codes finish the activity instead.
 */
package si.valrinia.POS_local.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.valrinia.POS_local.entry.EntryKit.answer;
import static si.valrinia.POS_local.entry.EntryKit.waitForDialog;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;

@RunWith(RobolectricTestRunner.class)
public class EntryDetailsTest {

    static final String MANUAL = "https://manuals.example/navodila/blagajna.pdf";

    @Test
    public void manualPasswordToggleAndBackToConfigurationBehindTheServiceCode() {
        // The password itself holds an underscore, so the prefill must split the key at the first
        // underscore only, giving 12345678 and ge_slo.
        GPersistentApiKey.Set("12345678_ge_slo");
        // With a key and a recorded provisioning choice, launch opens the login page, which the
        // first click needs.
        Provisioning.record(EnumSet.noneOf(ProvisionedItem.class));
        EntryActivity activity = EntryKit.launch();

        activity.findViewById(R.id.Login_NavodilaButton).performClick();
        // getNextStartedActivity consumes the recorded intent, so the later check on the
        // configuration page sees only its own.
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals(MANUAL, manual.getDataString());

        activity.findViewById(R.id.Login_NazajNaKonfiguracijo_Link).performClick();
        waitForDialog("Vnesite servisno kodo");
        // Confirming the service code replaces the login page with configuration in the same
        // activity.
        answer(EntryKit.serviceCode(), "Potrdi");
        EditText password = activity.findViewById(R.id.Configuration_Password_EditText);
        assertNotNull(password);
        assertEquals("12345678", ((EditText) activity.findViewById(R.id.Configuration_Taxnum_EditText)).getText().toString());
        assertEquals("ge_slo", password.getText().toString());

        ImageButton eye = activity.findViewById(R.id.btn_toggle_password_visibility);
        // Each click flips the input type between visible and hidden password and swaps the icon
        // to match; two clicks return to the start.
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals(R.drawable.ic_eye_off, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals(R.drawable.ic_eye, shadowOf(eye.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.Configuration_NavodilaButton).performClick();
        assertEquals(MANUAL, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void threeWrongServiceCodesCloseTheScreen() {
        GPersistentApiKey.Set("12345678_geslo");
        Provisioning.record(EnumSet.noneOf(ProvisionedItem.class));
        EntryActivity activity = EntryKit.launch();

        activity.findViewById(R.id.Login_NazajNaKonfiguracijo_Link).performClick();
        // The screen stays open through the first two wrong codes, and each failure asks again;
        // only the third closes it.
        for (int i = 0; i < 3; i++) {
            assertFalse(activity.isFinishing());
            waitForDialog("Vnesite servisno kodo");
            // A past date in the service code's yyyyMMdd form, so it can never equal today plus
            // five days.
            answer("19990101", "Potrdi");
        }
        assertTrue(activity.isFinishing());
        // Configuration never opens after the lockout.
        assertEquals(null, activity.findViewById(R.id.Configuration_Zacni_Button));
    }
}

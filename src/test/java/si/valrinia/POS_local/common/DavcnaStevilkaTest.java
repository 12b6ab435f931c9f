/*
 * Checks the eight-digit tax number rule, a mod-11 check digit over seven weighted digits, and the
 * watcher that sets an error on an EditText; Robolectric is needed because the watcher works on a
 * real widget.
 */
package si.valrinia.POS_local.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DavcnaStevilkaTest {

    @Test
    public void checkDigitModulo11() {
        // Surrounding spaces are ignored; 1×8+2×7+3×6+4×5+5×4+6×3+7×2 = 112, remainder 2, so the
        // check digit is 11−2 = 9.
        assertTrue(DavcnaStevilka.isValid(" 12345679 "));
        assertFalse(DavcnaStevilka.isValid("12345678"));
        assertFalse(DavcnaStevilka.isValid("1234567"));
        assertFalse(DavcnaStevilka.isValid("1234567a"));
        // 1000001x: 8 + 2 = 10, remainder 10, check digit 1.
        assertTrue(DavcnaStevilka.isValid("10000011"));
        // 0000006x: 6 * 2 = 12, remainder 1, so the check digit 10 counts as 0.
        assertTrue(DavcnaStevilka.isValid("00000060"));
        // 0000000x: remainder 0 has no check digit.
        assertFalse(DavcnaStevilka.isValid("00000000"));
        // Blank input counts as empty and passes, but a complete wrong number still fails.
        assertTrue(DavcnaStevilka.isValidOrEmpty("  "));
        assertFalse(DavcnaStevilka.isValidOrEmpty("12345678"));
    }

    @Test
    public void watchFlagsOnlyACompleteWrongNumber() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        DavcnaStevilka.watch(field);
        // Seven digits is a number still being typed, so no error is shown yet.
        field.setText("1234567");
        assertNull(field.getError());
        field.setText("12345678");
        assertEquals(DavcnaStevilka.ERROR, field.getError().toString());
        field.setText("12345679");
        assertNull(field.getError());
    }
}

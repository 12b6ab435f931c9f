/*
 * Checks a tax number by its modulo-11 check digit and can attach a live check to an EditText.
 * isValid needs exactly eight digits after trimming. isValidOrEmpty also accepts null or blank
 * input. watch shows ERROR on the field only once at least eight characters have been typed.
 */
package si.valrinia.POS_local.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Preverjanje davčne številke po kontrolni vsoti (modulo 11).
 */
public final class DavcnaStevilka {

    private static final int LENGTH = 8;
    private static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2};

    public static final String ERROR = "Nepravilna davčna številka.";

    private DavcnaStevilka() {
    }

    public static boolean isValid(String davcnaStevilka) {
        if (davcnaStevilka == null) return false;
        String sedmica = davcnaStevilka.trim();
        if (sedmica.length() != LENGTH) return false;
        for (int i = 0; i < LENGTH; i++) {
            if (!Character.isDigit(sedmica.charAt(i))) return false;
        }

        // Weights 8 down to 2 apply to the first seven digits. For "12345679": 8+14+18+20+20+18+14
        // = 112, and 112 % 11 = 2.
        int vsota = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            vsota += (sedmica.charAt(i) - '0') * WEIGHTS[i];
        }
        int ostanek = vsota % 11;
        // A remainder of 0 would give a check value of 11, which cannot fit in one digit, so such
        // numbers are rejected.
        if (ostanek == 0) return false;

        int kontrola = 11 - ostanek;
        // With remainder 1 the check value is 10, and it is written as 0. In the "12345679"
        // example, 11 − 2 = 9 matches the last digit, so the number is valid.
        if (kontrola == 10) kontrola = 0;
        return kontrola == sedmica.charAt(LENGTH - 1) - '0';
    }

    /** Prazno polje je dovoljeno. */
    public static boolean isValidOrEmpty(String davcnaStevilka) {
        return davcnaStevilka == null
                || davcnaStevilka.trim().isEmpty()
                || isValid(davcnaStevilka);
    }

    /** Med tipkanjem pokaže napako, ko je vnesenih vsaj 8 znakov. */
    public static void watch(final EditText field) {
        if (field == null) return;
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String vnos = s.toString().trim();
                // Input shorter than eight characters clears any error so the user is not flagged
                // mid-typing. Input longer than eight fails isValid and shows ERROR.
                if (vnos.length() < LENGTH) {
                    field.setError(null);
                    return;
                }
                field.setError(isValid(vnos) ? null : ERROR);
            }
        });
    }
}

package si.valrinia.POS_local.common;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * A till whose licence was deactivated may not issue documents or (re)register at FURS.
 */
public final class DeactivatedTill {

    private DeactivatedTill() {
    }

    /** Explains and returns true when the till is deactivated. */
    public static boolean blocks(Activity activity) {
        if (Licence.isActive()) {
            return false;
        }
        explain(activity);
        return true;
    }

    public static void explain(Activity activity) {
        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle("Blagajna je deaktivirana")
                .setMessage("Licenca te blagajne je deaktivirana, zato ni mogoče izdajati dokumentov. "
                        + "Za ponovno aktivacijo se obrnite na podporo.")
                .setPositiveButton("V redu", null)
                .create());
    }
}

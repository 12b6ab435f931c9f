/*
 * Parses a licence expiry date in strict yyyy-MM-dd form and picks one of three results. An
 * expired or unreadable date throws with a message for the operator. A date inside the warning
 * window shows a yes/no dialog on the UI thread. Any later date runs onFinish at once. onFinish
 * runs only when the register may be entered, so declining the dialog simply never calls it.
 */
package si.valrinia.POS_local.entry;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;

public class LicenseValidator {

    public static final String NO_VALID_LICENSE_MESSAGE =
        "Na žalost nimate veljavne licence. Prosimo kontaktirajte podporo Valrinia.";

    /**
     * Non-lenient, so out-of-range fields such as month 13 fail instead of rolling over; it parses
     * in the device's default time zone.
     */
    private final SimpleDateFormat formatter;
    int warnNDaysBefore = 10;
    private Activity activity;

    public LicenseValidator(Activity activity, int warnNDaysBefore) {
        this.activity = activity;
        this.warnNDaysBefore = warnNDaysBefore;
        formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        formatter.setLenient(false);
    }

    /**
     * Meant for a non-UI thread: the warning dialog is posted with runOnUiThread, while the
     * no-warning path runs onFinish directly on the calling thread.
     */
    public void validateLicense(String license, Runnable onFinish) throws Exception {
        Date date = parseLicense(license);

        if (isExpired(date)) {
            throw new Exception("Licenca vam je potekla!");
        } else if (isExpiringSoon(date, warnNDaysBefore)) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onNDaysBeforeLicenseFailure(warnNDaysBefore, onFinish);
                }
            });
        } else {
            onFinish.run();
        }
    }

    private Date parseLicense(String license) throws Exception {
        if (license == null || license.trim().isEmpty()) {
            // A missing or empty date shows the same message as an unparseable one.
            throw new Exception(NO_VALID_LICENSE_MESSAGE);
        }
        try {
            return parseDate(license.trim());
        } catch (ParseException e) {
            throw new Exception(NO_VALID_LICENSE_MESSAGE);
        }
    }

    private Date parseDate(String dateStr) throws ParseException {
        return formatter.parse(dateStr);
    }

    private boolean isExpired(Date date) {
        // The parsed date is midnight at the start of that day, so a licence counts as expired
        // from the first moment of its own date.
        return date.before(new Date());
    }

    private boolean isExpiringSoon(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // With days set to 10, a date 9 days ahead warns and one 11 days ahead does not. The
        // isExpired check keeps already expired dates out of the warning path.
        calendar.add(Calendar.DAY_OF_YEAR, days);

        Date futureDate = calendar.getTime();
        return date.before(futureDate) && !isExpired(date);
    }

    private void onNDaysBeforeLicenseFailure(int days, final Runnable onFinish) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                onFinish.run();
                            }
                        }).start();

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        dialog.dismiss();
                        // NE closes the progress display and shows a toast. onFinish never runs,
                        // so the register is not entered.
                        ApplicationStatusDisplayer.progressClose();
                        Toast.makeText(activity, "Vstop v aplikacijo je bil preklican.", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        String warningMessage = "Opozorilo: Čez " + days + " dni vam bo potekla licenca za aplikacijo. Po temu uporaba aplikacije ne bo mogoča do obnovitve licence. Ali vstopim v aplikacijo?";

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog alertDialog = builder.setMessage(warningMessage).setPositiveButton("DA", dialogClickListener).setNegativeButton("NE", dialogClickListener).setCancelable(false).create();

        alertDialog.show();
    }

}

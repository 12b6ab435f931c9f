package si.valrinia.POS_local.entry;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Records a grace period of {@value #GRACE_DAYS} days in the stored licence.
 *
 * <p>The grace date is written into the stored {@code licenca} preference,
 * which re-importing the master data preserves.
 */
public final class ServiceLicenceGrace {

    /** Length of the grace period in days. */
    public static final int GRACE_DAYS = 30;

    /** The calendar-date format the grace date is written in. */
    private static final String LICENCE_FORMAT = "yyyy-MM-dd";

    private ServiceLicenceGrace() {
    }

    /**
     * Records {@value #GRACE_DAYS} days of grace in the stored licence.
     */
    public static void grant() {
        // The grace period counts from now in the device's default time zone, and add() rolls over
        // month ends. For example, the 20th of a 30-day month plus 30 days gives the 20th of the
        // next month.
        Calendar grace_until = Calendar.getInstance();
        grace_until.add(Calendar.DAY_OF_MONTH, GRACE_DAYS);

        String licence = GPersistentString.Get("licenca");
        String stretched = LicenceFile.withDate(licence,
                new SimpleDateFormat(LICENCE_FORMAT, Locale.ROOT).format(grace_until.getTime()));
        GPersistentString.Set("licenca", stretched);
    }

    /**
     * @return the date, in {@link #LICENCE_FORMAT}, at which the grace period
     *         runs out
     */
    public static String expiryDate() {
        // The date is recomputed from now and not read from the stored licence. It matches what
        // grant() wrote only when both are called on the same day.
        Calendar grace_until = Calendar.getInstance();
        grace_until.add(Calendar.DAY_OF_MONTH, GRACE_DAYS);
        return new SimpleDateFormat(LICENCE_FORMAT, Locale.ROOT).format(grace_until.getTime());
    }
}

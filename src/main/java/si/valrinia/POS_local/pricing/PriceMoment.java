package si.valrinia.POS_local.pricing;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The moment a price is taken for: a date, a time and the weekday.
 */
public final class PriceMoment {

    /** {@code yyyy-MM-dd}, compared as text */
    public final String date;
    /** {@code HH:mm} */
    public final String time;
    /** ISO: 1 for Monday, ... 7 for Sunday */
    public final int weekday;

    private PriceMoment(String date, String time, int weekday) {
        this.date = date;
        this.time = time;
        this.weekday = weekday;
    }

    public static PriceMoment of(String date, String time, int weekday) {
        return new PriceMoment(date, time, weekday);
    }

    /** The current moment, in local time. */
    public static PriceMoment now() {
        Date now = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        int calendarDay = calendar.get(Calendar.DAY_OF_WEEK); // Sunday is 1
        // Calendar counts Sunday as 1. Sunday 1 gives (6 % 7) + 1 = 7, Monday 2 gives (7 % 7) + 1
        // = 1, and Saturday 7 gives 6.
        int monday1 = (calendarDay + 5) % 7 + 1;              // Monday is 1, ..., Sunday is 7

        // Locale.ROOT keeps ASCII digits, so the text comparisons in PriceList hold. New
        // formatters are made on each call because SimpleDateFormat is not thread-safe.
        return new PriceMoment(
                new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(now),
                new SimpleDateFormat("HH:mm", Locale.ROOT).format(now),
                monday1);
    }
}

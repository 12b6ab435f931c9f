package si.valrinia.POS_local.kiosk;

/**
 * The band of kiosk order numbers: a counter that starts at {@code from}
 * and wraps back to {@code from} once it reaches {@code to}. Stateless -
 * given the last handed-out number, {@link #following} names the next one.
 */
public final class KioskNumberRange {

    public static final int DEFAULT_FROM = 101;
    public static final int DEFAULT_TO = 199;

    public final int from;
    public final int to;

    private KioskNumberRange(int from, int to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Whatever the settings hold, the range is always usable: blank values
     * take the defaults, and garbage or a {@code to} below {@code from} fall
     * back to the defaults.
     */
    public static KioskNumberRange of(String from, String to) {
        return of(from, to, DEFAULT_FROM, DEFAULT_TO);
    }

    /** As above, with fallback defaults (for callers with their own bounds). */
    public static KioskNumberRange of(
            String from, String to, int defaultFrom, int defaultTo) {
        int rangeFrom = parse(from, defaultFrom);
        int rangeTo = parse(to, defaultTo);
        // If either bound is bad, both are reset. For example, from "50" with to "20" becomes
        // 101..199. Garbage parses to -1 and takes the same path.
        if (rangeFrom < 1 || rangeTo < rangeFrom) {
            rangeFrom = defaultFrom;
            rangeTo = defaultTo;
        }
        return new KioskNumberRange(rangeFrom, rangeTo);
    }

    /** The number after {@code last}: last+1, wrapping to {@link #from} at the
     *  end of the range; a last number outside the band (a first order, or
     *  one from before the range was changed) starts over at {@link #from}. */
    public int following(int last) {
        // For 101..199: 150 gives 151, 199 gives 101, and 0 or 250 give 101. When from equals to,
        // the result is always from.
        return last >= from && last < to ? last + 1 : from;
    }

    private static int parse(String value, int fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // -1 is below every valid start, so of() falls back to the defaults. When it is the
            // "to" bound, it is below from and triggers the same fallback.
            return -1;
        }
    }
}

package si.valrinia.POS_local.pricing;

import java.util.ArrayList;
import java.util.List;

/**
 * One price list: its rules, bundles, buyers and when it applies.
 *
 * Everything time-shaped is optional. A list with no validity window, no weekdays and no hours is
 * simply on, all the time.
 */
public final class PriceList {

    public String id;
    public String name;
    /** A list for all buyers (a promotion) rather than for the partners drawn into it. */
    public boolean allBuyers;
    /**
     * A disabled list never applies, whatever its window.
     */
    public boolean enabled = true;

    /**
     * Inclusive window. Either end may be missing ({@code ""}).
     * ISO dates compare as text, so {@code compareTo} is exactly the right comparison.
     */
    public String validFrom;
    public String validTo;

    /** ISO weekdays it applies on, bit {@code 1 << (weekday-1)}; {@code 0} means every day. */
    public int weekdays;

    /**
     * Local "HH:mm" window; either end may be missing. When {@code from > to} the window
     * wraps midnight — see {@link #inHours(String)}.
     */
    public String timeFrom;
    public String timeTo;

    /** Rules by article, by category or for all articles. */
    public List<PriceRule> rules = new ArrayList<>();

    public List<BundleRule> bundles = new ArrayList<>();

    /** Customer codes drawn into the list. */
    public List<String> partnerCodes = new ArrayList<>();

    // Lists read from JSON may lack these; never hand out null.
    public List<PriceRule> rules() {
        if (rules == null) rules = new ArrayList<>();
        return rules;
    }

    public List<BundleRule> bundles() {
        if (bundles == null) bundles = new ArrayList<>();
        return bundles;
    }

    public BundleRule bundleFor(String scope, String target) {
        String wanted = target == null ? "" : target;
        for (BundleRule rule : bundles()) {
            // scope must not be null. A null target matches a bundle whose target is "".
            if (scope.equals(rule.scope) && wanted.equals(rule.target())) return rule;
        }
        return null;
    }

    public List<String> partnerCodes() {
        if (partnerCodes == null) partnerCodes = new ArrayList<>();
        return partnerCodes;
    }

    public String validFrom() { return validFrom == null ? "" : validFrom; }
    public String validTo()   { return validTo == null ? "" : validTo; }
    public String timeFrom()  { return timeFrom == null ? "" : timeFrom; }
    public String timeTo()    { return timeTo == null ? "" : timeTo; }

    public static int weekdayBit(int isoWeekday) {
        // Monday is bit 1 and Sunday is bit 64, so Monday and Friday together are 1 | 16 = 17.
        return 1 << (isoWeekday - 1);
    }

    public boolean hasWeekday(int isoWeekday) {
        return weekdays == 0 || (weekdays & weekdayBit(isoWeekday)) != 0;
    }

    /** Whether the list applies at this moment at all, before any line is priced. */
    public boolean appliesAt(PriceMoment moment) {
        if (!enabled) return false;
        // Both ends are inclusive. The text comparison only holds while dates are zero-padded
        // yyyy-MM-dd, as PriceMoment writes them.
        if (!validFrom().isEmpty() && moment.date.compareTo(validFrom()) < 0) return false;
        if (!validTo().isEmpty()   && moment.date.compareTo(validTo())   > 0) return false;
        return hasWeekday(moment.weekday) && inHours(moment.time);
    }

    private boolean inHours(String hhmm) {
        String from = timeFrom();
        String to = timeTo();
        if (from.isEmpty() && to.isEmpty()) return true;

        // A window from 22:00 to 06:00 wraps midnight: 23:30 and 05:59 are in, while 06:00 and
        // 12:00 are out. Times must be zero-padded, as in "07:05".
        String f = from.isEmpty() ? "00:00" : from;
        // The end is exclusive, so a missing end stands for "24:00", which comes after every
        // "HH:mm" of the day.
        String t = to.isEmpty()   ? "24:00" : to;

        // «HH:mm» has the string order, so no parsing and no locale are needed.
        return f.compareTo(t) <= 0
                ? hhmm.compareTo(f) >= 0 && hhmm.compareTo(t) < 0
                : hhmm.compareTo(f) >= 0 || hhmm.compareTo(t) < 0;
    }

    public boolean hasPartner(String partnerCode) {
        // Only the given code is trimmed; stored codes are compared as they stand.
        return partnerCode != null && partnerCodes().contains(partnerCode.trim());
    }

    /** The rule of exactly this scope and target. */
    public PriceRule ruleFor(String scope, String target) {
        String wanted = target == null ? "" : target;
        for (PriceRule rule : rules()) {
            if (scope.equals(rule.scope) && wanted.equals(rule.target())) return rule;
        }
        return null;
    }

    public PriceList() {
    }

    public PriceList(String id, String name) {
        this.id = id;
        this.name = name;
    }
}

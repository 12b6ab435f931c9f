package si.valrinia.POS_local.valrinia_sync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Should this till follow Valrinia's copy of a table it has open?
 *
 * Pure decision, without anything Android.  The hard part is not what
 * to do, it is when to merely wait: Valrinia takes a while before the
 * lines we sent it show up in its own records, and a copy read during
 * that gap is older than what we just sent.
 *
 * So a copy of the list is only followed once it carries at least what
 * we already sent, or once the send has been outstanding longer than
 * the grace period.
 */
public final class MizeAdoption {

	/**
	 * How long a send may stay invisible in Valrinia's record before
	 * the till stops waiting for it.
	 */
	public static final long GRACE_SECONDS = 90L;

	/** Stands for an unknown send time. */
	public static final String PENDING_UNKNOWN = "?";

	/**
	 * SimpleDateFormat keeps state between parses, so parse() builds a new one for every call
	 * rather than sharing one.
	 */
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final Plan NOTHING_YET = new Plan(Action.NOTHING, null, "");

	private MizeAdoption() {}

	public enum Action {
		/** Keep our copy. */
		NOTHING,
		/** Follow the list from Valrinia. */
		ADOPT
	}

	public static final class Plan {
		public final Action action;
		/** The lines to follow; meaningful only when adopting. */
		public final List<MizaState.MizaLine> lines;
		/** Short and human, for the log. */
		public final String reason;

		Plan(final Action action, final List<MizaState.MizaLine> lines, final String reason) {
			this.action = action;
			// Lines is never null, so callers can size and iterate it without checking, even for a
			// NOTHING plan.
			this.lines = lines == null ? new ArrayList<MizaState.MizaLine>() : lines;
			this.reason = reason;
		}

		public boolean adopts() {
			return action == Action.ADOPT;
		}
	}

	/**
	 * @param unsentPending      there are lines not sent yet
	 * @param held               quantities sent and still being held
	 *                           back, per line key
	 * @param valrinia           the state, or null
	 * @param pendingSince       "yyyy-MM-dd HH:mm:ss"
	 * @param now                "yyyy-MM-dd HH:mm:ss", when the state was read
	 */
	public static Plan plan(final boolean unsentPending,
										 final Map<String, Double> held,
										 final MizaState.MizaTable valrinia,
										 final String pendingSince,
										 final String now) {
		// A null state counts as an empty list, so adopting it empties the table.
		List<MizaState.MizaLine> theirs = valrinia == null ? new ArrayList<MizaState.MizaLine>() : valrinia.lines;

		// lines still to be sent: Valrinia's copy cannot carry them yet
		if (unsentPending) return new Plan(Action.NOTHING, null, "till has unsent lines");

		// a send whose time is not known cannot be measured against a read
		if (PENDING_UNKNOWN.equals(pendingSince)) return new Plan(Action.NOTHING, null, "pending since unknown");

		// Null or empty means no send is outstanding, which falls through to adopting Valrinia's
		// copy.
		if (pendingSince != null && ! pendingSince.isEmpty()) {
			// a state read before the send cannot show it yet
			if (! isAfter(now, pendingSince)) return new Plan(Action.NOTHING, null, "state older than the send");
			if (covers(quantities(theirs), held)) return new Plan(Action.ADOPT, theirs, "send acknowledged");
			if (secondsBetween(pendingSince, now) >= GRACE_SECONDS) return new Plan(Action.ADOPT, theirs, "grace expired");
			return new Plan(Action.NOTHING, null, "waiting for the send to show");
		}

		return new Plan(Action.ADOPT, theirs, "nothing pending");
	}

	/** The two copies carry the same quantities per article. */
	public static boolean same(final Map<String, Double> a, final Map<String, Double> b) {
		// Equal within 0.01 per key either way. A key at zero on one side matches its absence on
		// the other.
		return covers(a, b) && covers(b, a);
	}

	/** True when `valrinia` carries every quantity sent in `held`. */
	static boolean covers(final Map<String, Double> valrinia, final Map<String, Double> held) {
		// Nothing held means nothing to wait for, whatever Valrinia has.
		if (held == null || held.isEmpty()) return true;

		for (final Map.Entry<String, Double> entry : held.entrySet()) {
			// An article Valrinia does not list counts as zero of it.
			final double have = valrinia.containsKey(entry.getKey()) ? valrinia.get(entry.getKey()) : 0.0;
			// Allows Valrinia to be up to 0.01 short, which absorbs rounding in summed doubles:
			// holding 2.0 is covered by 1.995 but not by 1.98.
			if (have + 0.01 < entry.getValue()) return false;
		}
		return true;
	}

	static Map<String, Double> quantities(final List<MizaState.MizaLine> lines) {
		final Map<String, Double> m = new HashMap<>();
		if (lines == null) return m;

		for (final MizaState.MizaLine line : lines) {
			if (line == null) continue;

			final String key = MizaLineKey.of(line);
			final double have = m.containsKey(key) ? m.get(key) : 0.0;
			// Lines sharing a key are summed, so two lines of 1 and 2 give 3.
			m.put(key, have + line.quantity);
		}
		return m;
	}

	/** Strictly after.  False when either time is missing or unreadable. */
	static boolean isAfter(final String when, final String then) {
		final Date w = parse(when);
		final Date t = parse(then);
		if (w == null || t == null) return false;

		return w.after(t);
	}

	static long secondsBetween(final String then, final String now) {
		final Date t = parse(then);
		final Date n = parse(now);
		if (t == null || n == null) return 0L;

		// Whole seconds, truncated: 89.9 s counts as 89, so grace expires only after a full 90.
		return (n.getTime() - t.getTime()) / 1000;
	}

	private static Date parse(final String time) {
		if (time == null || time.isEmpty()) return null;

		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(time);
		} catch (final ParseException e) {
			return null;
		}
	}
}

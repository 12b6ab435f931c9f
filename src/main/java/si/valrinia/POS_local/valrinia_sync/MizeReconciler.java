package si.valrinia.POS_local.valrinia_sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Turns Valrinia's view of the open tables into what a till holding its
 * list has to do about it.
 *
 * Pure decision, without a Context.
 */
public final class MizeReconciler {

	private MizeReconciler() {}

	public static final class Decision {

		/**
		 * Open at the last sweep and occupied here, but not open in
		 * Valrinia any more.  Sorted ascending.
		 */
		public final List<Integer> clear;

		/**
		 * What Valrinia has open now; this is what gets written back
		 * as last seen.
		 */
		public final Set<Integer> openInValrinia;

		Decision(final List<Integer> clear, final Set<Integer> openInValrinia) {
			this.clear = clear;
			// Copied, so later changes to the caller's set do not reach the decision.
			this.openInValrinia = openInValrinia == null ? new HashSet<>() : new HashSet<>(openInValrinia);
		}

		public boolean changesAnything() {
			return ! clear.isEmpty();
		}
	}

	/**
	 * @param lastSeen the tables still open at the last sweep, as
	 *                 written back after it
	 * @param state    what Valrinia has now, or null
	 * @param occupied the tables whose order list on this till is
	 *                 non-empty
	 */
	public static Decision decide(final Set<Integer> lastSeen,
																final MizaState state,
																final Set<Integer> occupied) {
		// no state is not an empty state: clear nothing
		if (state == null) return new Decision(Collections.<Integer>emptyList(), lastSeen);

		final Set<Integer> open = state.openTableNumbers();
		final List<Integer> clearThese = new ArrayList<>();

		if (lastSeen != null) {
			// Iterating a TreeSet makes the clear list come out in ascending order.
			for (final Integer table : new TreeSet<>(lastSeen)) {
				if (open.contains(table)) continue;     // still open over there
				// A null occupied set means nothing is cleared.
				if (occupied == null || ! occupied.contains(table)) continue;  // empty here: nothing to clear

				clearThese.add(table);
			}
		}

		return new Decision(clearThese, open);
	}
}

package si.valrinia.POS_local.valrinia_sync;

import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import si.valrinia.POS_local.till.TillTables;

/**
 * One sweep over the open tables in Valrinia; the result is posted on
 * the EventBus.
 *
 * Whatever happens here has to be survivable by the caller, so that
 * Valrinia being offline costs nothing but a line in the log.
 */
public final class MizeSync {

	private MizeSync() {}

	public static void sweep() {
		try {
			if (! ValriniaSyncSettings.isEnabled()) return;

			// the closings first
			MizaClosing.upload();
			MizaClosing.carriedOut();

			final MizaState state = ValriniaStateReader.read();
			// Without a state nothing is posted and the last read time and last seen tables stay
			// as they were.
			if (state == null) return;

			ValriniaSyncSettings.setLastReadAt(state.readAt);

			// the mize that were open at the last sweep, are no longer,
			// and are still occupied here
			final MizeReconciler.Decision decision = MizeReconciler.decide(ValriniaSyncSettings.lastSeenOpenMize(), state, TillTables.occupiedTables());

			if (decision.changesAnything()) Log.i("ValriniaSync", "closed in Valrinia, clearing: " + decision.clear);

			// Posted even when nothing is cleared, because the state also drives following
			// Valrinia's lines on each table.
			EventBus.getDefault().post(new ValriniaSyncEvent(decision, state));
		} catch (final Throwable t) {
			// a failed sweep changes nothing; the next one repeats it
			Log.w("ValriniaSync", "sweep failed", t);
		}
	}
}

package si.valrinia.POS_local.valrinia_sync;

/** Posted on the EventBus after a sweep: which tables to clear, and Valrinia's state (may be null). */
public final class ValriniaSyncEvent {
	public final MizeReconciler.Decision decision;
	public final MizaState state;

	public ValriniaSyncEvent(MizeReconciler.Decision decision, MizaState state) {
		this.decision = decision;
		this.state = state;
	}
}

package si.valrinia.POS_local.background.background_fiscalization;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;

/**
 * Result of the check for unfiscalized racuni, posted on the EventBus: every unfiscalized racun,
 * those of them older than 48 hours, or the error that stopped the check.
 */
public class FiscalizationEvent {
    public final List<OrderViewModel> unfiscallized;
    public final List<OrderViewModel> overdue;
    public final Exception error;

    public FiscalizationEvent(List<OrderViewModel> unfiscallized, List<OrderViewModel> overdue) {
        this.unfiscallized = unfiscallized != null ? unfiscallized : new ArrayList<>();
        this.overdue = overdue != null ? overdue : new ArrayList<>();
        this.error = null;
    }

    public FiscalizationEvent(Exception error) {
        this.unfiscallized = new ArrayList<>();
        this.overdue = new ArrayList<>();
        this.error = error;
    }
}

package si.valrinia.POS_local.command_buttons.observables;

/** Told when the scan button allows or stops a camera scan. */
public interface ButtonEventObserver {
    void gumbModeScanAllowedChanged(boolean allowScan);
}

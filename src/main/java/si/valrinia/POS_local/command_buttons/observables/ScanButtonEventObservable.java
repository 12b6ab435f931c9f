/*
 * Keeps a static list of observers and passes each one the new scan-mode flag when broadcast is
 * called.
 */
package si.valrinia.POS_local.command_buttons.observables;

import java.util.ArrayList;

public class ScanButtonEventObservable {
	
	static ArrayList<ButtonEventObserver> observers = new ArrayList<>();
	
	public static void subscribe(ButtonEventObserver observer) {
		observers.add(observer);
	}

	public static void unsubscribe(ButtonEventObserver observer) {
		observers.remove(observer);
	}
	
	public static void broadcast(boolean gumbmodescan_allowed) {
		for(ButtonEventObserver o : observers) {
			// An exception thrown by one observer is caught and ignored, so the observers after it
			// are still notified.
			try{o.gumbModeScanAllowedChanged(gumbmodescan_allowed);}catch (Exception e) {}
		}
	}

}

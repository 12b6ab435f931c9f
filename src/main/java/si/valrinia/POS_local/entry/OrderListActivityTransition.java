/*
 * Starts the order-list screen for the current product: the kiosk activity when Product.isKiosk()
 * holds, the till activity otherwise. It can also hide the soft keyboard of the wrapped activity.
 */
package si.valrinia.POS_local.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.kiosk.KioskActivity;
import si.valrinia.POS_local.till.TillActivity;

class OrderListActivityTransition {
	Activity activity;
	public OrderListActivityTransition(Activity activity) {
		this.activity = activity;
	}

	public void moveToOrderListActivity() {
		if  (Product.isKiosk()) {
			activity.startActivity(new Intent(activity, KioskActivity.class));
		}
		else {
			activity.startActivity(new Intent(activity, TillActivity.class));
		}
	}

	public void hideKeyboard() {
		try   {
			InputMethodManager inputmanager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE  );
			if (inputmanager != null) {
				// If no view has focus, getCurrentFocus() is null, and the exception that follows
				// is caught, so the keyboard is left as it is.
				inputmanager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);   
			}
		} catch (Exception e) {
			// ignored
		}
	}
}

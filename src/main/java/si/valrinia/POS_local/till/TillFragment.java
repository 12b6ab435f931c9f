package si.valrinia.POS_local.till;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

/** Base of the till's pages: they draw from the shared cursor of the till that hosts them. */
public abstract class TillFragment extends Fragment {

    /** The order or the table changed: redraw. */
    public abstract void onTillDataChanged();

    /** Runs the drawing; a failure is shown by the till with the given message. */
    protected void render(Runnable draw, String failureMessage) {
        try {
            draw.run();
        } catch (Exception ex) {
            TillActivity till = till();
            if (till != null) till.showFailure(failureMessage, ex);
        }
    }

    /** The cursor of the current table; null when there is no till or the order cannot be read. */
    protected ITableCursor cursor() {
        TillActivity till = till();
        if (till == null) return null;
        try {
            return till.getCursor();
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** The till this page lives in; null while detached. */
    protected TillActivity till() {
        return getActivity() instanceof TillActivity ? (TillActivity) getActivity() : null;
    }

    protected void hideKeyboard() {
        View view = getView();
        if (view == null) return;
        InputMethodManager keyboard = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }
}

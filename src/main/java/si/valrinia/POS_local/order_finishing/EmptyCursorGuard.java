/*
 * Stops the finishing chain with a short toast when no cursor was set or the cursor's order list
 * is empty. Otherwise it passes control to the next operation.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;
import android.widget.Toast;

import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;

public class EmptyCursorGuard extends FinishingOperationBase implements IFinishingOperation {

    public EmptyCursorGuard(Activity aOrdersTab, IFinishingOperation next) {
        super(aOrdersTab, next);
    }

    ITableCursor cursor;
    /**
     * Must be called before Execute; without a cursor every call ends in the toast.
     */
    public void setCursor(ITableCursor cursor){
        this.cursor = cursor;
    }

    @Override
    public void Execute(HashMap<String, String> comment, OrderViewModel mdl) throws Exception {
        if (this.cursor != null && (cursor == null || cursor.getOrderList().size() != 0))
            this.next.Execute(comment,mdl);
        else
            Toast.makeText(activity,"Praznega narocila ne morete shraniti.", Toast.LENGTH_SHORT).show();
    }
}

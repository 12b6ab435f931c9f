/*
 * Backs a ListView of items whose rows carry a checkbox, and records the checked row positions in
 * selectedItemIndices. getView asks ViewFactoryManager for a row factory that matches the item's
 * runtime class. It wires the row with a double-click callback and a click callback that routes to
 * OnClick. OnClick toggles the row's checkbox and paint. In multiselect mode each row toggles on
 * its own. Otherwise the remembered previous view, item and position let a new pick undo the old
 * one.
 */
package si.valrinia.POS_local.common.listview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import si.valrinia.POS_local.R;

/**
 * List adapter whose item views contain a checkbox.
 *
 * Controls the selected item indices (single- or multi-select) and the click actions.
 * */


public class TaxphoneListViewAdapter<T> extends BaseAdapter
{

    /**
     * Last row picked in single-select mode, so the next pick on another row can uncheck and
     * repaint it. A position of -1 means nothing has been picked yet.
     */
    private View previousSelectedView = null; private IListViewItem_View previousSelectedItem = null; private int previousSelectedPosition = -1;


    List<T> items;
    Context ctx;

    /**
     * Holds positions, not items. A position stays here until its row is unchecked or restart
     * replaces the list.
     */
    public List<Integer> selectedItemIndices;

    BiConsumer<T, Integer> onDoubleClick;

    boolean multiselect;

    ViewFactoryManager vfm;


    public TaxphoneListViewAdapter(List<T> items, Context ctx, BiConsumer<T, Integer> onDoubleClick, boolean multiselect) {
        this.items = items;
        this.ctx = ctx;
        selectedItemIndices = new ArrayList<>();
        this.onDoubleClick = onDoubleClick;
        this.multiselect = multiselect;
        this.vfm = new ViewFactoryManager();
    }

    public void restart() {
        selectedItemIndices = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItems(List<T> items)  {
        this.items = items;
    }

    @Override
    @SuppressWarnings("unchecked") // this.items is of the same type T
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = this.items.get(position);

        TriConsumer<IListViewItem_View<T>, Integer, View> onClick = (x,y,z)->
        this.OnClick(x,y,z);

        // A factory lookup and a new row object happen on every getView call. The factory lookup
        // throws IllegalArgumentException when the item's class has no factory. The double-click
        // handler does nothing when onDoubleClick is null.
        IListViewItem_View tmp = (IListViewItem_View) vfm.getFactory((Class<T>) item.getClass(), this.ctx).create(this.ctx, item, (x,y,z)-> {
            if (onDoubleClick != null) onDoubleClick.accept(x.getItem(), y);
        }, onClick);

        return tmp.set(position, convertView, parent);
    }
    @SuppressWarnings("unchecked") // item is guaranteed to be of type T
    public void OnClick(IListViewItem_View<T> item, int position, View view) {
        if (multiselect) doMultiselect(item, position, view);
        else doSingleSelect(item, position, view);
    }

    @SuppressWarnings("unchecked")
    private void doMultiselect(IListViewItem_View item, int position, View view) {
        CheckBox cb = view.findViewById(R.id.cbShouldExport); cb.toggle();
        if (cb.isChecked()) {
            item.paintPurple(); selectedItemIndices.add(position);
        }
        else {
            // The Integer cast makes List.remove drop the element equal to position, not the
            // element at that index.
            selectedItemIndices.remove( (Integer) position); item.paintWhite();
        }
    }

    @SuppressWarnings("unchecked")
    private void doSingleSelect(IListViewItem_View item, int position, View view) {
        CheckBox currentCb = view.findViewById(R.id.cbShouldExport);

        // Unchecks the previously picked row only when a different row is clicked. Clicking the
        // same row falls through to the toggle below.
        if (previousSelectedView != null && previousSelectedItem != null && previousSelectedPosition != position) {
            CheckBox previousCb = previousSelectedView.findViewById(R.id.cbShouldExport);
            previousCb.setChecked(false);  previousSelectedItem.paintWhite();
            selectedItemIndices.remove((Integer) previousSelectedPosition);

        }

        // Handling for the same item click (toggle off)
        if (position != previousSelectedPosition) {
            currentCb.setChecked(true);  item.paintPurple();
            selectedItemIndices.clear(); // Clear other selections since it's single-select
            selectedItemIndices.add(position);
            previousSelectedView = view; previousSelectedItem = item; previousSelectedPosition = position;
        } else {
            // Toggle the state of the checkbox on the same item clicked
            boolean isChecked = currentCb.isChecked(); currentCb.setChecked(!isChecked);
            // Re-checking the same row adds its position back. Unchecking it empties the list.
            if (!isChecked) { item.paintPurple(); selectedItemIndices.add(position); }
            else {
                item.paintWhite();
                selectedItemIndices.clear();
            }
        }
    }

}

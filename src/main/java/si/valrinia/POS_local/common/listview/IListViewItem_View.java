package si.valrinia.POS_local.common.listview;

import android.view.View;
import android.view.ViewGroup;

/** The view of one list row, bound to its item. */
public interface IListViewItem_View<T> {

    /** Builds or rebinds the row view for the given position. */
    View set(int position, View convertView, ViewGroup parent);

    /** Marks the row as selected. */
    void paintPurple();

    /** Marks the row as not selected. */
    void paintWhite();

    T getItem();
}

package si.valrinia.POS_local.common.listview;

import android.content.Context;
import android.view.View;

/** Makes the row views of one item type. */
public interface IListViewItemFactory<T> {

    IListViewItem_View<T> create(Context ctx, T item,
                                 TriConsumer<IListViewItem_View<T>, Integer, View> onDoubleClick,
                                 TriConsumer<IListViewItem_View<T>, Integer, View> onClick);
}

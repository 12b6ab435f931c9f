/*
 * Creates a fresh ExportListViewItem_View for each order and passes the context, the order and
 * both tap callbacks through unchanged. Code written against IListViewItemFactory can build export
 * rows this way without knowing the concrete row class.
 */
package si.valrinia.POS_local.export;

import android.content.Context;
import android.view.View;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.listview.IListViewItemFactory;
import si.valrinia.POS_local.common.listview.IListViewItem_View;
import si.valrinia.POS_local.common.listview.TriConsumer;

public class ExportListViewItem_View_Factory implements IListViewItemFactory<OrderViewModel> {

    @Override
    public IListViewItem_View<OrderViewModel> create(
            Context ctx,
            OrderViewModel item,
            TriConsumer<IListViewItem_View<OrderViewModel>,Integer,View> onDoubleClick,
            TriConsumer<IListViewItem_View<OrderViewModel>,Integer,View> OnClick) {

        return new ExportListViewItem_View(
                ctx,
                item,
                onDoubleClick,
                OnClick);
    }
}

/*
 * Maps an item class to its row factory. Only OrderViewModel is served, with an export row
 * factory. Any other class raises IllegalArgumentException.
 */
package si.valrinia.POS_local.common.listview;

import android.content.Context;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.export.ExportListViewItem_View_Factory;

public class ViewFactoryManager {

    public <T> IListViewItemFactory<T> getFactory(Class<T> clazz, Context ctx) {
        if (clazz == OrderViewModel.class) {
            return (IListViewItemFactory<T>) new ExportListViewItem_View_Factory();
        }
        throw new IllegalArgumentException("No factory available for class: " + clazz.getName());
    }


}

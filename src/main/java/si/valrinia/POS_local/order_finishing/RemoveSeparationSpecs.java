/*
 * Removes every row whose first column is exactly "SEPARATION" from the model's original order
 * list, then passes the same model on. The model and its original list must be non-null, as set by
 * OrderViewModelCreator. The kept rows are the same objects, only placed in a new list.
 */
package si.valrinia.POS_local.order_finishing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class RemoveSeparationSpecs extends FinishingOperationBase implements IFinishingOperation {

    public RemoveSeparationSpecs(Activity activity, IFinishingOperation next) {
        super(activity, next);
    }

    @Override
    public void Execute(HashMap<String, String> data, OrderViewModel ovm) throws Exception {
        ArrayList<Row> rows = ovm.getOriginalOrderList();
        ArrayList<Row> newRows = new ArrayList<Row>();

        for (Row row : rows) {
            // The comparison is exact and case-sensitive on column 0, so "separation" stays in the
            // list.
            if (!row.columns.get(0).getValue().equals("SEPARATION"))
                newRows.add(row);
        }

        ovm.setOriginalOrderList(newRows);
        next.Execute(data, ovm);
    }
}

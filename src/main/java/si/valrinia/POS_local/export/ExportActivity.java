/*
 * Lists stored orders and lets the user export, print, delete or restore the selected ones.
 * onCreate loads the orders from OrderStore in reversed order and hands the same list to
 * ExportActivityView, which builds the adapter and routes clicks back to the public handlers. The
 * adapter holds the selection as positions into items, and each handler turns those positions into
 * orders before acting. Export and delete then reload the store and restart the list view, so
 * items and the displayed rows stay aligned.
 */
package si.valrinia.POS_local.export;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.order_finishing.FinishingProcedureFactory;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;

public class ExportActivity extends AppCompatActivity {
    ExportActivityView eaview;
    /**
     * Holds the orders in display order; the adapter's selected positions index into this list, so
     * it is reassigned whenever the view is restarted.
     */
    List<OrderViewModel> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        items = getOvms();
        eaview = new ExportActivityView(this, items);
        eaview.setupGui();
    }

    /**
     * The store's order is reversed here, so position 0 holds the last order the store returned.
     */
    private List<OrderViewModel> getOvms() {
        OrderStore db = OrderStore.Factory.getStore(getApplicationContext());
        List<OrderViewModel> items = db.getAllOrders();
        Collections.reverse(items);
        return items;
    }

    /**
     * Copies the selection so that sorting leaves the adapter's list untouched, and sorts it so
     * the result follows display order. It then drops positions at or beyond the list size; for
     * example, selection [5, 1] with 4 items yields only the order at position 1.
     */
    private List<OrderViewModel> selectedOrders() {
        List<Integer> indices = new ArrayList<>(eaview.adapter.selectedItemIndices);
        Collections.sort(indices);
        List<OrderViewModel> selectedItems = new ArrayList<>();

        for (int index : indices) {
            if (index < items.size()) {
                selectedItems.add(items.get(index));
            }
        }

        return selectedItems;
    }

    /**
     * Does nothing when the selection is empty. If any selected order is already exported, it
     * refuses the whole export with a message, so no partial export starts.
     */
    public void onExportButtonClick() {
        if (eaview.adapter.selectedItemIndices.size() == 0) return;

        if (aliSoIzbranaNeizvozena()) {
            ApplicationStatusDisplayer.displayError(this, "Ne morem izvoziti že izvoženih naročil. Izberite zgolj neizvožena!");
            return;
        }

        // The callback reloads the orders and restarts the list; when to run it is left to the
        // finishing operation.
        IFinishingOperation op = new FinishingProcedureFactory().narociloExportingActivity(this, selectedOrders(), () -> {
            items = getOvms();
            eaview.restartListView(items);
        });

        // On failure the message is shown and the list is reloaded from the store, so the screen
        // shows whatever state the store holds after the failed run.
        try {
            HashMap<String, String> ctx = new HashMap<>();
            op.Execute(ctx, null);
        } catch (Exception e) {
            ApplicationStatusDisplayer.displayError(this, "Napaka pri izvozu: " + e.getMessage());
            items = getOvms();
            eaview.restartListView(items);
        }
    }

    public void onPrintButtonClick(){
        NarociloPrint.print(this, selectedOrders());
    }

    /**
     * The position is not used; only the order is passed on.
     */
    public void onUnsaveOrder(OrderViewModel model, int position) {
        RestoreToTill.restore(this, model);
    }

    /**
     * Deletion runs only after the user confirms in the dialog; with an empty selection no dialog
     * appears.
     */
    public void onDeleteButtonClick() {
        if (eaview.adapter.selectedItemIndices.size() == 0) return;

        // Define the Callable for deletion
        Callable<Object> delete = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // All IDs are collected before any delete, and items is not touched until the
                // refresh, so each selected position still maps to the order the user saw.
                // Positions beyond the list are skipped.
                List<Integer> indices = eaview.adapter.selectedItemIndices;
                OrderStore db = OrderStore.Factory.getStore(getApplicationContext());

                // Get IDs to delete corresponding to selected indices
                List<Integer> idsToDelete = new ArrayList<>();
                for (int index : indices) {
                    if (index < items.size()) {
                        OrderViewModel order = items.get(index);
                        idsToDelete.add(order.getId());
                    }
                }

                // Delete orders
                for (Integer id : idsToDelete) {
                    db.deleteOrder(id);
                }

                // Refresh the list view
                eaview.restartListView(items = getOvms());
                return 0;
            }
        };

        // Create AlertDialog
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("Ste prepričani, da želite izbrisati naročila? (Izvožena naročila se v oblaku ne bodo izbrisala)");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "DA",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            delete.call(); // Execute deletion
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NE",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Returns true as soon as one selected order reports getExported() as true, and false for an
     * empty selection.
     */
    private boolean aliSoIzbranaNeizvozena() {
        for (OrderViewModel mdl : selectedOrders()) {
            if (mdl.getExported())
                return true;
        }
        return false;
    }
}

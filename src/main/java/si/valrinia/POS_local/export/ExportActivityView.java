/*
 * Finds the export screen's widgets in the activity's layout and wires them to the activity's
 * handlers. The adapter's callback goes to onUnsaveOrder, and the export, delete and back buttons
 * go to their handlers. The class keeps the list it was given and refreshes it in place through
 * restartListView. setupGui must run after setContentView and before any restart, because
 * restartListView uses the adapter, orderCounter and lvOrders that it sets.
 */
package si.valrinia.POS_local.export;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.listview.TaxphoneListViewAdapter;

class ExportActivityView {
    ListView lvOrders;
    TaxphoneListViewAdapter adapter;
    Button btnExport;
    Button btnPrint;
    Button btnDelete;
    TextView orderCounter;
    List<OrderViewModel> items;
    ExportActivity activity;

    public ExportActivityView(ExportActivity activity, List<OrderViewModel> models){
        this.items = models;
        this.activity = activity;
    }

    void setupGui(){
        lvOrders = activity.findViewById(R.id.listViewOrders);
        // The adapter receives the same list object this class holds, and its callback forwards
        // the order and its position to onUnsaveOrder.
        adapter = new TaxphoneListViewAdapter<>(items, activity, (o,p)->{
            activity.onUnsaveOrder(o,p);
        }, true);
        lvOrders.setAdapter(adapter);
        btnExport = activity.findViewById(R.id.btnExport);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onExportButtonClick();
            }
        });
        btnPrint = activity.findViewById(R.id.btnPrint);
        final boolean appHasBiroboxCapability = "taxphoneTest".equals("birobox");
        if(appHasBiroboxCapability){
            btnPrint.setVisibility(View.VISIBLE);
            btnPrint.setOnClickListener((v)->activity.onPrintButtonClick());
        }
        btnDelete = activity.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onDeleteButtonClick();
            }
        });

        orderCounter = activity.findViewById(R.id.orderCounter);
        // A null list shows 0 instead of failing.
        orderCounter.setText(String.valueOf(items == null ? 0 : items.size()));

        activity.findViewById(R.id.exportBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Posts the work to the UI thread, so it may be called from any thread. Inside the Runnable,
     * items is the parameter, and the held list is cleared and refilled so the object handed to
     * the adapter keeps its identity. The new list must be a different object from the held one,
     * or clear would empty it before addAll.
     */
    void restartListView(List<OrderViewModel> items) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.restart();
                ExportActivityView.this.items.clear();
                ExportActivityView.this.items.addAll(items);
                orderCounter.setText(String.valueOf(items.size()));
                adapter.notifyDataSetChanged();
                lvOrders.invalidateViews();
                lvOrders.refreshDrawableState();
            }
        });
    }
}

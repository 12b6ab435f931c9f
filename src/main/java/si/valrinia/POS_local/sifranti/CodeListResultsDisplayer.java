/*
 * Builds a table view from DllTable parts: a header table holding the one header row, with a
 * vertically scrolling data table placed inside it, all wrapped in a horizontal scroller. Both
 * tables get the same column sizes and row-selected callback. When data rows are given, it also
 * attaches a listener to the activity's form scroll view that logs when the visible bottom passes
 * 80% of the content height. The instance keeps that listener so the next fillTable call can
 * detach it before adding a new one. The context must be an Activity for that lookup.
 */
package si.valrinia.POS_local.sifranti;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.DllTable;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class CodeListResultsDisplayer {
    static final String TAG = "OrdersResultsDisplayer";
    private final Context context;
    private boolean selectMulti;
    /**
     * Passed to every DllTable this class builds.
     */
    private Callable<Integer> OnRowSelectedCallback;
    // Tracks the scroll position of the forms page
    ViewTreeObserver.OnScrollChangedListener listener = null;

    public CodeListResultsDisplayer(boolean selectMulti,
                                    Context context, Callable<Integer> OnRowSelectedCallback) {
        this.selectMulti = selectMulti;
        this.context = context;
        this.OnRowSelectedCallback = OnRowSelectedCallback;
    }

    /**
     * Builds a table with the header row and the given data rows.
     */
    public HorizontalScrollView fillTable(ArrayList<Row> currentOrders, Row headerRow, ArrayList<Integer> columnSizes) {
        // Lets the combined table be wider than the screen and be panned sideways.
        HorizontalScrollView HSV = new HorizontalScrollView(context);
        ArrayList<Row> headerRowDocks = new ArrayList<>();
        headerRowDocks.add(headerRow);
        // The header table holds a single row: headerRow.
        DllTable tableLayoutFrame = new DllTable(context, false,
                headerRowDocks, columnSizes, OnRowSelectedCallback);

        ScrollView scrollView = new ScrollView(context);
        // With null data, only the header and an empty ScrollView are built, and no listener is
        // attached.
        if (currentOrders != null) {
            ArrayList<Row> dataRows = currentOrders;
            Log.d("dataRows", "dataRows" + dataRows);
            DllTable tableData = new DllTable(context, false,
                    dataRows, columnSizes, OnRowSelectedCallback, headerRow);
            scrollView.addView(tableData);

            // The cast requires the context to be an Activity. The lookup gives null when the
            // current layout has no such view.
            final ScrollView rootScrollView =
                    (ScrollView) ((Activity) context).findViewById(R.id.Form_ScrollView_Data);

            if (listener != null)
                rootScrollView.getViewTreeObserver().removeOnScrollChangedListener(listener);

            if (rootScrollView != null) {
                listener = new ViewTreeObserver.OnScrollChangedListener() {
                    // Each new listener starts with isBottom false.
                    boolean isBottom = false;

                    @Override
                    public void onScrollChanged() {

                        // Example: with a content height of 2000 the threshold is 1600. A visible
                        // bottom (scrollY plus view height) of 1601 sets isBottom, 1599 clears it,
                        // and exactly 1600 keeps it, so the log appears once per crossing.
                        if (!isBottom) {
                            // Check whether 0.8 of the content height is reached
                            if (rootScrollView.getScrollY() + rootScrollView.getHeight()
                                    > rootScrollView.getChildAt(0).getHeight() * 0.8) {
                                isBottom = true;

                                Log.d(TAG, "AT THE BOTTOM");
                            }
                        } else {
                            // Reset the last status
                            if (rootScrollView.getScrollY() + rootScrollView.getHeight()
                                    < rootScrollView.getChildAt(0).getHeight() * 0.8) {
                                isBottom = false;
                            }
                        }
                    }
                };
                rootScrollView.getViewTreeObserver().addOnScrollChangedListener(listener);
            }

        }


        // The data scroller is added as a child of the header table, and the whole table goes into
        // the horizontal scroller.
        tableLayoutFrame.addView(scrollView);
        HSV.addView(tableLayoutFrame);

        return HSV;
    }
}

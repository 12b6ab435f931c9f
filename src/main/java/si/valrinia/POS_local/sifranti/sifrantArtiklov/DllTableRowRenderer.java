/*
 * One horizontal table row that selects itself on click when all of its cells are Normal-typed. It
 * clears the parent DllTable's previous selection first, then invokes the shared callback. It must
 * be added to a DllTable, because selection casts the parent to that class and writes the parent's
 * selectedRowIndex.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.concurrent.Callable;

public class DllTableRowRenderer extends LinearLayout {
    static final String TAG = "DllTableRow";
    private final Context context;

    private boolean selectMulti = true;

    private Callable<Integer> OnRowSelected;

    public DllTableRowRenderer(Context context, boolean selectMulti, Callable<Integer> OnRowSelected) {
        super(context);
        this.selectMulti = selectMulti;
        this.context = context;
        this.setOrientation(HORIZONTAL);

        this.OnRowSelected = OnRowSelected;
        this.setOnClickListener(createOnClickListener());
    }

    private boolean isNormalRow() {
        return !containsAbnormalCell();
    }

    /**
     * True as soon as one cell is not Normal, so header, sum and other typed rows cannot be
     * selected.
     */
    private boolean containsAbnormalCell() {
        for (int i = 0; i < this.getChildCount(); i++) {
            if (!((DllTableCell) this.getChildAt(i)).isNormalCell) {
                return true;
            }
        }
        return false;
    }

    public void selectThisRow() {
        Log.d("PROBLEM","selectThisRow");
        changeSelected(true);
        ((DllTable)getParent()).selectedRowIndex = ((DllTable)getParent()).indexOfChild(this);
    }

    void changeSelected(boolean selected) {
        Log.d("PROBLEM","changeSelected");
        for (int i = 0; i < this.getChildCount(); i++) {
            DllTableCell cell = (DllTableCell) this.getChildAt(i);
            cell.changeSelected(selected);
        }
    }



    private View.OnTouchListener createOnTouchListener() {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isNormalRow()) {
                    selectThisRow();
                    try {
                        OnRowSelected.call(); // Klicem callback za obvestiti drugo komponento
                    } catch (Exception e) {
                        Log.d(TAG, Log.getStackTraceString(e));
                    }
                }
                return false;
            }
        };
    }

    private View.OnClickListener createOnClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("PROBLEM","createOnClickListener");
                if (!isNormalRow()) {
                    return;
                }
                ((DllTable)getParent()).unselectSelectedRow();
                selectThisRow();
                // Callback failures are logged, not rethrown.
                try {
                    OnRowSelected.call(); // Klicem callback za obvestiti drugo komponento
                } catch (Exception e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }
        };
    }
}

/*
 * Builds a vertical list of rows from Row data, each row a horizontal DllTableRowRenderer of
 * DllTableCell text views, and tracks which row is selected. The constructor creates every row
 * view up front, with fixed column widths, line limits and header styling. On the first draw after
 * layout, cells whose text measured wider than the cell borrow width from empty cells to their
 * right. Selection state lives in selectedRowIndex, which both this class and the row renderer
 * write. The shared callback runs after a row is picked, either by click or through
 * setSelectedRowIndex.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import si.valrinia.POS_local.R;

public class DllTable extends LinearLayout {
    static final String TAG = "DllTable";
    private final Context context;
    private final ArrayList<Row> rows;
    private final ArrayList<Integer> columnWidths;
    private Row headerRow;
    /**
     * Set after the first overflow pass so that later redraws do not widen cells again.
     */
    private boolean overflowsHandled;
    /**
     * Index of the selected child row, or -1 for none; DllTableRowRenderer.selectThisRow also
     * writes this field.
     */
    int selectedRowIndex;

    private boolean selectMulti;

    private Callable<Integer> OnRowSelectedCallback;

    public DllTable(Context context, boolean selectMulti, ArrayList<Row> rows, ArrayList<Integer> columnWidths, Callable<Integer> OnRowSelectedCallback){
        this(context,selectMulti,rows,columnWidths,OnRowSelectedCallback,null);
    }

    public DllTable(Context context, boolean selectMulti, ArrayList<Row> rows, ArrayList<Integer> columnWidths,
                    Callable<Integer> OnRowSelectedCallback,
                    Row headerRow) {
        super(context);
        // LinearLayout skips onDraw by default; clearing this flag lets onDraw run the overflow
        // pass.
        setWillNotDraw(false);
        this.overflowsHandled = false;
        this.selectMulti = selectMulti;
        this.context = context;
        this.rows = rows;
        this.columnWidths = columnWidths;
        this.headerRow = headerRow;
        this.setOrientation(LinearLayout.VERTICAL);
        this.OnRowSelectedCallback = OnRowSelectedCallback;
        addRows();
        // Reset after the rows exist so the table starts with no selection.
        selectedRowIndex = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs once, after layout has sized the cells and each cell has recorded in onSizeChanged
        // whether its text overflows. It is skipped when the table holds one row or none.
        if (containsData() && !overflowsHandled) {
            handleOverflowsInTableLayout();
        }
    }
    public void unselectSelectedRow() {
        Log.d("DllTable","UNSELECT" + selectedRowIndex);
        // Only the cell highlight is cleared; selectedRowIndex keeps its old value until selectRow
        // overwrites it.
        if (selectedRowIndex >= 0)
            ((DllTableRowRenderer)this.getChildAt(selectedRowIndex)).changeSelected(false);
        invalidate();
    }

    public void unselectRow(int rowIdx){
        ((DllTableRowRenderer)this.getChildAt(rowIdx)).changeSelected(false);
        invalidate();
    }
    /**
     * Gives every column a base width of 100, which createRow scales by 2.5 to 250 pixels.
     */
    public static ArrayList<Integer> mockColumnWidths(int columns) {
        ArrayList<Integer> mockColumnWidths = new ArrayList<>();
        for (int i = 0; i < columns; i++) {
            mockColumnWidths.add(100);
        }
        return  mockColumnWidths;
    }

    public int getSelectedRowIndex() {
        return selectedRowIndex;
    }

    public void setSelectedRowIndex(int selectedRowIndex) {
        Log.d("DllTable","setSelectedRowIndex " + selectedRowIndex);
        // Indices past the last row are ignored and no callback runs. The previously highlighted
        // row is not cleared here, unlike on a click.
        if (selectedRowIndex > rows.size()-1) return;
        selectRow(selectedRowIndex);
        // Klicem callback za obvestiti drugo komponento
        try {
            // Any exception thrown by the callback is swallowed.
            OnRowSelectedCallback.call();
        } catch (Exception e) { }
    }

    public void selectRow(int selectedRowIndex) {
        Log.d("DllTable","SELECT" + selectedRowIndex);
        this.selectedRowIndex = selectedRowIndex;
        // A negative index only records that nothing is selected, without touching any row view.
        if (selectedRowIndex >= 0){
            ((DllTableRowRenderer)this.getChildAt(selectedRowIndex)).selectThisRow();
            invalidate();
        }
    }

    private boolean containsData() {
        return rows.size() > 1;
    }

    private void handleOverflowsInTableLayout() {
        int rowCount = this.getChildCount();
        for (int i = 0; i < rowCount; i++) {
            handleOverflowsInRow(i);
        }
        overflowsHandled = true;
    }

    private void handleOverflowsInRow(int rowIndex) {
        DllTableRowRenderer row = (DllTableRowRenderer) this.getChildAt(rowIndex);
        int columnCount = row.getChildCount();
        for (int j = 0; j < columnCount; j++) {
            DllTableCell dllTableCell = (DllTableCell) row.getChildAt(j);
            if (dllTableCell.isTextOverflows()) {
                widenCell(rowIndex, j);
            }
        }
    }


    /**
     * Grows an overflowing cell over empty neighbours and shrinks each of them to width 0.
     * Example: a 100-wide cell with text 250 wide spans 2 cells; if the next two cells are empty
     * and 100 wide, it grows to 200 and then 300, and both neighbours become 0.
     */
    private void widenCell(int rowIndex, int columnIndex) {
        DllTableRowRenderer row = (DllTableRowRenderer) this.getChildAt(rowIndex);
        DllTableCell cellToWiden = (DllTableCell) row.getChildAt(columnIndex);
        int cellToWidenWidthOriginal =  cellToWiden.getWidth();
        for (int i = 0; i < cellToWiden.getNumberOfCellsToOverflow(); i++) {
            DllTableCell cellToShrink = (DllTableCell) row.getChildAt(columnIndex + i + 1);
            // getChildAt returns null past the row's end, so growth stops at the last column; a
            // non-empty neighbour also stops it.
            if (cellToShrink != null && cellToShrink.getText().equals("")) {
                cellToWiden.setOverflowHandled(true);
                cellToWiden.setWidth(cellToShrink.getWidth() + cellToWidenWidthOriginal);
                cellToWidenWidthOriginal = cellToWidenWidthOriginal + cellToShrink.getWidth();
                cellToShrink.setOverflowHandled(true);
                cellToShrink.setWidth(0);
            }
            else break;
        }
    }

    private void addRows() {
        for (int i = 0; i < rows.size(); i++) {
            // Child view index equals the index in rows, which selection by index relies on.
            this.addView(createRow(rows.get(i), columnWidths));
        }
    }

    private View createRow(Row row, ArrayList<Integer> columnWidths) {
        DllTableRowRenderer tableRow = new DllTableRowRenderer(context, selectMulti,OnRowSelectedCallback);
        for (Column column : row.columns) {
            DllTableCell dllTableCell = new DllTableCell(context, column);
            Log.d("ordersSelected","ordersSelected" + dllTableCell.getText());
            switch (column.horizontalAlignment) {
                case DllTableCell.TEXTVIEW_HORIZONTAL_ALIGNMENT_CENTER:
                    dllTableCell.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                    break;
                case DllTableCell.TEXTVIEW_HORIZONTAL_ALIGNMENT_LEFT:
                    dllTableCell.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
                    break;
                case DllTableCell.TEXTVIEW_HORIZONTAL_ALIGNMENT_RIGHT:
                    dllTableCell.setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
                    break;
            }
            tableRow.addView(dllTableCell);
        }
        // Each cell width is the column width times 2.5, truncated, so 100 becomes 250.
        // columnWidths needs at least as many entries as the row has columns.
        tableRow = setColumnWidthsToTableRow(columnWidths, 2.5f, tableRow);
        tableRow = setLineStylingToTableRow(tableRow);
        // Replaces the layout params so cells fill the row height; the width set earlier through
        // setWidth still fixes each cell's width.
        stretchCellsToRowHeight(tableRow);
        // One Header-typed column is enough to make the whole row a header.
        if (isHeaderRow(row))
            styleHeaderRow(tableRow);

        return tableRow;
    }

    private boolean isHeaderRow(Row row) {
        for (Column column : row.columns) {
            if (DllTableCell.TEXTVIEW_TYPE_HEADER.equals(column.type))
                return true;
        }
        return false;
    }

    private void stretchCellsToRowHeight(DllTableRowRenderer tableRow) {
        tableRow.setBaselineAligned(false);
        for (int i = 0; i < tableRow.getChildCount(); i++) {
            DllTableCell cell = (DllTableCell) tableRow.getChildAt(i);
            cell.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    private void styleHeaderRow(DllTableRowRenderer tableRow) {
        tableRow.setBackgroundColor(ContextCompat.getColor(context, R.color.w8_skyblue_light));
        for (int i = 0; i < tableRow.getChildCount(); i++) {
            DllTableCell cell = (DllTableCell) tableRow.getChildAt(i);
            // Adds vertical centering while keeping the existing horizontal gravity bits.
            cell.setGravity(cell.getGravity() | Gravity.CENTER_VERTICAL);
        }
    }

    private DllTableRowRenderer setColumnWidthsToTableRow(ArrayList<Integer> columnWidths, float columnWidthCoefficient, DllTableRowRenderer tableRow) {
        for (int i = 0; i < tableRow.getChildCount(); i++) {
            DllTableCell textView = (DllTableCell) tableRow.getChildAt(i);
            textView.setWidth((int) (columnWidths.get(i) * columnWidthCoefficient));
        }
        return tableRow;
    }

    private DllTableRowRenderer setLineStylingToTableRow(DllTableRowRenderer tableRow) {
        for (int i = 0; i < tableRow.getChildCount(); i++) {
            DllTableCell textView = (DllTableCell) tableRow.getChildAt(i);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            // The column whose header text is "Barkoda" gets one line; other columns wrap to at
            // most two lines, with an ellipsis at the end. Without a header row, every column
            // allows two lines.
            textView.setMaxLines(isSingleLineColumn(i)  ? 1 : 2);
        }
        return tableRow;
    }

    private boolean isSingleLineColumn(int columnIndex) {
        if (headerRow == null)
            return false;
        if (columnIndex >= headerRow.columns.size())
            return false;
        String name = headerRow.columns.get(columnIndex).getValue();
        return "Barkoda".equals(name);
    }
}

/*
 * A single table cell: a text view built from one Column that applies the column's alignment,
 * colours and type-specific styling, then measures whether its text fits. On its first non-zero
 * size it computes how many cell widths the text spans. DllTable reads that count on its first
 * draw to widen the cell into empty neighbours, marking both the cell and the neighbours as
 * handled. changeSelected toggles a selection highlight and restores the column's own colours when
 * the highlight is cleared. getText returns the stored column value, not the view's text buffer,
 * and overflow measuring uses that value too.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import si.valrinia.POS_local.R;

public class DllTableCell extends AppCompatTextView {
    static final String TEXTVIEW_HORIZONTAL_ALIGNMENT_LEFT = "left";
    static final String TEXTVIEW_HORIZONTAL_ALIGNMENT_CENTER = "center";
    static final String TEXTVIEW_HORIZONTAL_ALIGNMENT_RIGHT = "right";
    /**
     * Cell types; a null type is treated as Normal.
     */
    static final String TEXTVIEW_TYPE_HEADER = "Header";
    static final String TEXTVIEW_TYPE_NORMAL = "Normal";
    static final String TEXTVIEW_TYPE_SUM = "Sum";

    private String type;
    private final String unselectedForegroundColor;
    private final String unselectedBackgroundColor;
    private boolean overflowHandled;
    private boolean textOverflows;
    private int numberOfCellsToOverflow;
    /**
     * Latches once overflow is detected, so later resizes such as widening do not recompute it.
     */
    private boolean overflowedOnce;
    private String text;
    private Context context;
    // set once the cell is styled as a Normal cell
    boolean isNormalCell = false;


    public DllTableCell(Context context, Column column) {
        super(context);
        this.context = context;
        overflowedOnce = false;
        overflowHandled = false;
        this.text = column.value;
        this.setText(column.value);
        this.unselectedForegroundColor = column.foregroundColor;
        this.unselectedBackgroundColor = column.backgroundColor;
        this.type = column.type;
        this.setTextSize(18);
        this.setTextviewHorizontalAlignment(column.horizontalAlignment);
        // The foreground is set before the background because it replaces a null type with Normal,
        // which the background switch relies on.
        this.setTextviewForegroundColor(column.foregroundColor);
        this.setTextviewBackgroundColor(column.backgroundColor);
        this.setPadding(5, 5, 5, 5);
    }

    private void setTextviewHorizontalAlignment(String horizontalAlignment) {
        // Null, empty or unknown values leave the default alignment.
        if (horizontalAlignment == null || horizontalAlignment.equals("")) {
            return;
        }
        switch (horizontalAlignment) {
            case TEXTVIEW_HORIZONTAL_ALIGNMENT_LEFT:
                this.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
                break;
            case TEXTVIEW_HORIZONTAL_ALIGNMENT_CENTER:
                this.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                break;
            case TEXTVIEW_HORIZONTAL_ALIGNMENT_RIGHT:
                this.setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
                break;
        }
    }

    private void setTextviewForegroundColor(String foregroundColor) {
        if (type == null) {
            type = TEXTVIEW_TYPE_NORMAL;
        }
        switch (type) {
            case TEXTVIEW_TYPE_HEADER:
                this.setTextColor(Color.WHITE); // Foreground color of header is always white
                break;
            case TEXTVIEW_TYPE_NORMAL:
                // Marks the cell as Normal; DllTableRowRenderer lets a row be selected only when
                // every one of its cells is marked.
                if (!isNormalCell) isNormalCell = true;
                // Without a colour, the default text colour remains.
                if (foregroundColor != null && !foregroundColor.equals(""))
                    this.setTextColor(Color.parseColor(foregroundColor));
                break;
            case TEXTVIEW_TYPE_SUM:
                this.setTextColor(Color.parseColor(foregroundColor));
                break;
        }
    }

    private void setTextviewBackgroundColor(String backgroundColor) {
        // Without a background colour no drawable is set, even for header and sum cells.
        if (backgroundColor == null || backgroundColor.equals(""))
            return;
        GradientDrawable border = new GradientDrawable();
        switch (type) {
            case TEXTVIEW_TYPE_HEADER:
                border.setColor(ContextCompat.getColor(context,R.color.w8_skyblue_light)); // Background color of header is always R.color.w8_skyblue_light
                break;
            case TEXTVIEW_TYPE_NORMAL:
                if (!isNormalCell) isNormalCell = true;
                border.setColor(Color.parseColor(backgroundColor));
                break;
            case TEXTVIEW_TYPE_SUM:
                border.setColor(Color.parseColor("#E3F2FD")); // Sum background color is always #E3F2FD
                break;
        }
        this.setBackground(border);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first non-zero width is measured. Cells already widened or shrunk by DllTable
        // are skipped.
        if (!overflowedOnce && !this.getOverflowHandled() && w > 0) {
            this.textOverflows = getTextOverflow(w);
            if (textOverflows) {
                overflowedOnce = true;
            }
        }
    }

    private boolean getTextOverflow(int viewWidth) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(this.getTextSize());
        textPaint.setTextScaleX(this.getTextScaleX());
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = bounds.right - bounds.left;
        // Integer division: text 250 wide in a 100-wide cell gives 2 cells to borrow, while text
        // 150 wide gives 1.
        numberOfCellsToOverflow = textWidth / viewWidth;
        return textWidth > viewWidth;
    }

    public boolean isTextOverflows() {
        return this.textOverflows;
    }

    public int getNumberOfCellsToOverflow() {
        return numberOfCellsToOverflow;
    }

    public void setOverflowHandled(boolean overflowHandled) {
        this.overflowHandled = overflowHandled;
    }

    public boolean getOverflowHandled() {
        return overflowHandled;
    }
    public void changeSelected(boolean selected){
        // Header cells never change on selection.
        if(type.equals(TEXTVIEW_TYPE_HEADER)) return;

        if (selected){
            this.setBackgroundColor(ContextCompat.getColor(context,R.color.verylightred));
        }
        else{
            setTextviewForegroundColor(this.unselectedForegroundColor);
            // The highlight is cleared first so that a cell with no background colour ends with
            // none, since setTextviewBackgroundColor then returns early.
            this.setBackground(null);
            setTextviewBackgroundColor(this.unselectedBackgroundColor);
        }
    }
    @Override
    public String getText() {
        return this.text;
    }
}

/*
 * Builds a fixed view tree once, in the constructor, and afterwards changes only text and
 * visibility. This lets RecyclerView reuse one row for any entry with the same detail-line count
 * and trailing flag. The layout is a vertical stack: a horizontal head line (the title takes the
 * leftover width beside a fixed-width trailing cell), then one single-line cell per detail line,
 * then a note cell that starts hidden. bind fills these cells, and an empty string hides a detail
 * line or the note, so rows with fewer values collapse.
 */
package si.valrinia.POS_local.sifranti;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;

/**
 * One entry of a CODE-type list of values: a title, optionally a trailing
 * value beside it, detail lines shown only when not empty, and an optional note.
 *
 * Every line arrives as a single pre-formatted string; knowing which columns make
 * up each line is the adapter's job (see {@link CodeListSpec}).
 */
public class CodeListRow extends LinearLayout {

    /**
     * Colour strings are parsed with Color.parseColor each time a cell is created.
     */
    private static final String TITLE_COLOR = "#000000";
    private static final String DETAILS_COLOR = "#757575";
    private static final String NOTE_COLOR = "#10279E";
    private static final String BACKGROUND_COLOR = "#ffffff";

    /**
     * setTextSize with a bare float takes scaled pixels (sp), so these sizes follow the user's
     * font scale.
     */
    private static final float TITLE_TEXT_SIZE = 18f;
    private static final float DETAILS_TEXT_SIZE = 13f;

    /**
     * Converted to pixels through dp(); for example, 112 dp at density 1.5 is 168 px.
     */
    private static final float TRAILING_WIDTH_DP = 112f;

    private final TextView title;
    private final TextView trailing;
    private final TextView note;
    /**
     * Its size is fixed by the constructor's count; bind never adds or removes lines.
     */
    private final List<TextView> detailLines = new ArrayList<>();

    public CodeListRow(Context activity, int detailLineCount, boolean withTrailing) {
        super(activity);

        setOrientation(VERTICAL);
        setBackground(createBackground());

        LinearLayout headLine = new LinearLayout(activity);
        headLine.setOrientation(HORIZONTAL);
        // Baseline alignment is off, so each cell keeps its own padding and height instead of
        // being shifted to line up text baselines.
        headLine.setBaselineAligned(false);
        headLine.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        title = createCell(TITLE_TEXT_SIZE, TITLE_COLOR);
        // The right padding is smaller when a trailing cell sits beside the title, because that
        // cell brings its own left padding.
        title.setPadding(dp(16f), dp(10f), withTrailing ? dp(8f) : dp(16f), dp(2f));
        // Width 0 with weight 1 makes the title take whatever width the fixed trailing cell
        // leaves.
        title.setLayoutParams(new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));
        headLine.addView(title);

        trailing = createCell(TITLE_TEXT_SIZE, TITLE_COLOR);
        trailing.setSingleLine(true);
        trailing.setEllipsize(TextUtils.TruncateAt.END);
        trailing.setGravity(Gravity.END);
        trailing.setPadding(dp(8f), dp(10f), dp(16f), dp(2f));
        trailing.setLayoutParams(new LinearLayout.LayoutParams(
                dp(TRAILING_WIDTH_DP), LayoutParams.MATCH_PARENT));
        // When the spec has no trailing value, the cell is GONE and the title takes the full
        // width.
        trailing.setVisibility(withTrailing ? VISIBLE : GONE);
        headLine.addView(trailing);

        addView(headLine);

        for (int i = 0; i < detailLineCount; i++) {
            boolean isLast = (i == detailLineCount - 1);

            TextView line = createCell(DETAILS_TEXT_SIZE, DETAILS_COLOR);
            line.setSingleLine(true);
            line.setEllipsize(TextUtils.TruncateAt.END);
            line.setPadding(dp(16f), 0, dp(16f), isLast ? dp(10f) : 0);
            line.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            detailLines.add(line);

            addView(line);
        }

        note = createCell(DETAILS_TEXT_SIZE, NOTE_COLOR);
        note.setSingleLine(true);
        note.setEllipsize(TextUtils.TruncateAt.END);
        note.setPadding(dp(16f), 0, dp(16f), dp(10f));
        note.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Stays hidden until bind receives non-empty note text.
        note.setVisibility(GONE);

        addView(note);
    }

    /**
     * The three-argument form clears and hides any note left by a previous binding.
     */
    public void bind(String titleText, String trailingText, List<String> detailTexts) {
        bind(titleText, trailingText, detailTexts, "");
    }

    public void bind(String titleText, String trailingText,
                     List<String> detailTexts, String noteText) {
        title.setText(titleText);
        trailing.setText(trailingText);

        for (int i = 0; i < detailLines.size(); i++) {
            String text = (i < detailTexts.size()) ? detailTexts.get(i) : "";

            TextView line = detailLines.get(i);
            line.setText(text);
            line.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        }

        note.setText(noteText);
        // Both a null and an empty note hide the cell.
        note.setVisibility((noteText == null || noteText.isEmpty()) ? GONE : VISIBLE);
    }

    private TextView createCell(float textSize, String color) {
        TextView cell = new TextView(getContext());
        cell.setTextSize(textSize);
        cell.setTextColor(Color.parseColor(color));

        return cell;
    }

    private StateListDrawable createBackground() {
        StateListDrawable background = new StateListDrawable();

        // The pressed colour comes from resources; only the pressed state uses it.
        background.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(ContextCompat.getColor(getContext(), R.color.verylightred)));

        // The empty state set matches every state, so it must be added after the
        // pressed one.
        background.addState(new int[]{},
                new ColorDrawable(Color.parseColor(BACKGROUND_COLOR)));

        return background;
    }

    private int dp(float dp) {
        // The cast truncates; for example, 16 dp at density 1.3 gives 20.8 and then 20 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}

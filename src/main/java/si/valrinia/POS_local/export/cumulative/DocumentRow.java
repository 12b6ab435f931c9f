/*
 * Builds one list row in code: a top line with an optional checkbox, a title that stretches and a
 * fixed-width total, and a details line below it with three status badges. The constructor creates
 * every child view once, and bind() later changes only the texts, the badge visibility and the
 * checked state, so one row can be rebound to different documents. The badges start hidden and
 * appear only when bind() is passed true for them. getCheckBox() hands out the checkbox so callers
 * can attach their own listeners.
 */
package si.valrinia.POS_local.export.cumulative;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import si.valrinia.POS_local.R;

public class DocumentRow extends LinearLayout {

    /**
     * Width of the total column, converted through dp(); because it is fixed, totals line up in
     * every row whatever the title length.
     */
    private static final float TOTAL_WIDTH_DP = 96;
    private static final String BACKGROUND_COLOR = "#ffffff";
    private static final float TITLE_TEXT_SIZE = 16;
    private static final String TITLE_COLOR = "#13182F";
    private static final float DETAILS_TEXT_SIZE = 12;
    private static final String DETAILS_COLOR = "#757575";
    private static final float BADGE_TEXT_SIZE = 11;

    private final CheckBox select;
    private final TextView title;
    private final TextView total;
    private final TextView details;
    private final TextView stornoedBadge;
    private final TextView fiscalizedBadge;
    private final TextView exportedBadge;

    /**
     * The checkbox is always created, and hasCheckBox only sets its visibility, so select and
     * getCheckBox() are never null; when it is GONE it takes no space and the title starts at the
     * left padding.
     */
    public DocumentRow(Context ctx, boolean hasCheckBox) {
        super(ctx);

        setOrientation(VERTICAL);
        setBackground(createBackground());
        setPadding(dp(16), dp(8), dp(16), dp(8));

        LinearLayout titleLine = new LinearLayout(ctx);
        titleLine.setOrientation(HORIZONTAL);
        // Turning off baseline alignment lets each child be placed by its own layout params and
        // gravity rather than lined up on text baselines.
        titleLine.setBaselineAligned(false);
        titleLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        {
            select = new CheckBox(ctx);
            select.setPadding(0, 0, dp(8), 0);
            select.setVisibility(hasCheckBox ? VISIBLE : GONE);
            titleLine.addView(select);
            {
                title = createCell(TITLE_TEXT_SIZE, Color.parseColor(TITLE_COLOR));
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                // Zero width with weight 1 gives the title all space left over after the checkbox
                // and the fixed total, so a long title is cut with an ellipsis instead of pushing
                // the total out of the row.
                title.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                titleLine.addView(title);
            }
            {
                total = createCell(TITLE_TEXT_SIZE, ContextCompat.getColor(ctx, R.color.tina_blue));
                total.setSingleLine(true);
                total.setEllipsize(TextUtils.TruncateAt.END);
                total.setGravity(Gravity.END);
                total.setLayoutParams(new LayoutParams(dp(TOTAL_WIDTH_DP), LayoutParams.WRAP_CONTENT));
                titleLine.addView(total);
            }
        }
        addView(titleLine);

        LinearLayout detailsLine = new LinearLayout(ctx);
        detailsLine.setOrientation(HORIZONTAL);
        detailsLine.setBaselineAligned(false);
        detailsLine.setGravity(Gravity.CENTER_VERTICAL);
        detailsLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        {
            details = createCell(DETAILS_TEXT_SIZE, Color.parseColor(DETAILS_COLOR));
            details.setSingleLine(true);
            details.setEllipsize(TextUtils.TruncateAt.END);
            details.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            detailsLine.addView(details);
            stornoedBadge = createBadge(ctx, R.drawable.shape_greybadge, R.color.tina_red, "stornirano", 0);
            detailsLine.addView(stornoedBadge);
            fiscalizedBadge = createBadge(ctx, R.drawable.shape_purplebadge, R.color.w8_darkpurple_dark, "fiskalizirano", R.drawable.checkmark_circle_purple);
            detailsLine.addView(fiscalizedBadge);
            exportedBadge = createBadge(ctx, R.drawable.shape_greenbadge, R.color.tina_green, "izvo\u017eeno", R.drawable.checkmark_circle);
            detailsLine.addView(exportedBadge);
        }
        addView(detailsLine);
    }

    public void bind(String titleText,
                     String totalText,
                     String detailsText,
                     boolean isExported,
                     boolean isFiscalized,
                     boolean isStorno,
                     boolean selected) {
        title.setText(titleText);
        total.setText(totalText);
        details.setText(detailsText);
        // Every call sets all three badges, so a reused row never keeps a badge from the document
        // it showed before.
        exportedBadge.setVisibility(isExported ? VISIBLE : GONE);
        fiscalizedBadge.setVisibility(isFiscalized ? VISIBLE : GONE);
        stornoedBadge.setVisibility(isStorno ? VISIBLE : GONE);
        // CompoundButton.setChecked notifies a listener attached through getCheckBox() whenever
        // the state actually changes, so such a listener also runs during binding.
        select.setChecked(selected);
    }

    public CheckBox getCheckBox() {
        return select;
    }

    private TextView createBadge(Context ctx,
                                 @DrawableRes int background,
                                 @ColorRes int color,
                                 String label,
                                 @DrawableRes int drawableLeft) {
        TextView badge = createCell(BADGE_TEXT_SIZE, ContextCompat.getColor(ctx, color));
        badge.setText(label);
        badge.setSingleLine(true);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setBackgroundResource(background);
        badge.setPadding(dp(4), dp(2), dp(4), dp(2));
        // A value of 0 means the badge gets no icon; the first badge built in the constructor
        // passes 0.
        if (drawableLeft != 0) {
            badge.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0);
            badge.setCompoundDrawablePadding(dp(2));
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 4dp left margin separates each badge from the details text and from the badge before
        // it.
        params.leftMargin = dp(4);
        badge.setLayoutParams(params);
        badge.setVisibility(GONE);
        return badge;
    }

    /**
     * setTextSize(float) reads its value as sp, so these sizes follow the user's font scale.
     */
    private TextView createCell(float textSize, int color) {
        TextView cell = new TextView(getContext());
        cell.setTextSize(textSize);
        cell.setTextColor(color);
        return cell;
    }

    private StateListDrawable createBackground() {
        StateListDrawable d = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match, and the empty set matches
        // every state, so the pressed entry must come first or it would never show.
        d.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ContextCompat.getColor(getContext(), R.color.verylightred)));
        d.addState(new int[]{}, new ColorDrawable(Color.parseColor(BACKGROUND_COLOR)));
        return d;
    }

    private int dp(float dp) {
        // For example, 16dp at density 2.0 gives 32px; the cast drops any fraction, so 2dp at
        // density 1.75 gives 3.5, which becomes 3.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

}

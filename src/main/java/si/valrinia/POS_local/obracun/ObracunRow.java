/*
 * Builds a list row in code: a vertical layout with a one-line title above a horizontal line that
 * holds the details text and three small badges. The constructor creates every child view once,
 * and bind only changes their texts and visibility, so one instance can be reused for different
 * rows. The row background turns to a light colour while it is pressed and is white otherwise.
 */
package si.valrinia.POS_local.obracun;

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

import si.valrinia.POS_local.R;

public class ObracunRow extends LinearLayout {

    /**
     * The one-argument TextView.setTextSize reads these values as sp, so they scale with the
     * user's font setting.
     */
    private static final float TITLE_TEXT_SIZE = 16;
    private static final float DETAILS_TEXT_SIZE = 12;
    private static final float BADGE_TEXT_SIZE = 11;
    private static final String TITLE_COLOR = "#13182F";
    private static final String DETAILS_COLOR = "#757575";
    private static final String BACKGROUND_COLOR = "#ffffff";

    /**
     * Created once in the constructor and never replaced; bind writes into these same views each
     * time.
     */
    private final TextView title;
    private final TextView details;
    private final TextView dobavniceBadge;
    private final TextView racuniBadge;
    private final TextView exportedBadge;

    public ObracunRow(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackground(createBackground());
        // Padding is converted through dp(), so at density 2.0 the 16 dp sides become 32 px.
        setPadding(dp(16), dp(8), dp(16), dp(8));

        title = createCell(TITLE_TEXT_SIZE, Color.parseColor(TITLE_COLOR));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(title);

        LinearLayout detailsLine = new LinearLayout(context);
        detailsLine.setOrientation(HORIZONTAL);
        // Baseline alignment is off and children are centred vertically, because the badges have
        // their own padding and background and would sit unevenly if aligned on text baselines.
        detailsLine.setBaselineAligned(false);
        detailsLine.setGravity(Gravity.CENTER_VERTICAL);
        detailsLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        details = createCell(DETAILS_TEXT_SIZE, Color.parseColor(DETAILS_COLOR));
        details.setSingleLine(true);
        details.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the details text only the space left after the badges, so
        // long details are cut with an ellipsis and the badges stay visible.
        details.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        detailsLine.addView(details);

        // Badges appear left to right in the order they are added: dobavnice, racuni, then the
        // exported badge; an icon of 0 means the badge has no icon.
        dobavniceBadge = createBadge(context, R.drawable.shape_greybadge, R.color.black, 0);
        detailsLine.addView(dobavniceBadge);

        racuniBadge = createBadge(context, R.drawable.shape_purplebadge, R.color.black, 0);
        detailsLine.addView(racuniBadge);

        exportedBadge = createBadge(context, R.drawable.shape_greenbadge, R.color.tina_green, R.drawable.checkmark_circle);
        // This badge's text is fixed here, and bind only shows or hides it.
        exportedBadge.setText("izvoženo");
        detailsLine.addView(exportedBadge);

        addView(detailsLine);
    }

    /** Binds row data into existing view instance. **/
    public void bind(String titleValue, String detailsValue, String racuni, String dobavnice, boolean isExported) {
        title.setText(titleValue);
        details.setText(detailsValue);

        racuniBadge.setText(racuni);
        // A null or empty string hides the badge with GONE, so it takes no space; for example ""
        // hides it and "3" shows it with that text.
        racuniBadge.setVisibility(racuni == null || racuni.isEmpty() ? GONE : VISIBLE);

        dobavniceBadge.setText(dobavnice);
        dobavniceBadge.setVisibility(dobavnice == null || dobavnice.isEmpty() ? GONE : VISIBLE);

        exportedBadge.setVisibility(isExported ? VISIBLE : GONE);
    }

    /** Creates compact, initially hidden badge. **/
    private TextView createBadge(Context context, int background, int textColor, int icon) {
        TextView badge = createCell(BADGE_TEXT_SIZE, ContextCompat.getColor(context, textColor));
        badge.setSingleLine(true);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setBackgroundResource(background);
        badge.setPadding(dp(4), dp(2), dp(4), dp(2));
        // 0 is not a valid drawable resource id, so it serves as the "no icon" value.
        if (icon != 0) {
            badge.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            badge.setCompoundDrawablePadding(dp(2));
        }

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(4);
        badge.setLayoutParams(params);
        // Every badge starts hidden and takes no space until bind makes it visible.
        badge.setVisibility(GONE);
        return badge;
    }

    /** Creates text cell with common style. **/
    private TextView createCell(float textSize, int textColor) {
        TextView cell = new TextView(getContext());
        cell.setTextSize(textSize);
        cell.setTextColor(textColor);
        return cell;
    }

    /** Creates row background drawable. **/
    private StateListDrawable createBackground() {
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state that matches, and the empty state set matches
        // everything, so the pressed entry must be added first or it would never be shown.
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ContextCompat.getColor(getContext(), R.color.verylightred)));
        background.addState(new int[]{}, new ColorDrawable(Color.parseColor(BACKGROUND_COLOR)));
        return background;
    }

    /** Converts dp value to device pixels. **/
    private int dp(float value) {
        // The cast drops the fraction, so 2 dp at density 1.75 gives 3.5, which becomes 3 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}

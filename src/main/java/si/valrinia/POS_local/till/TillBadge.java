package si.valrinia.POS_local.till;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Count badges: white text on a blue fill with a white ring, as a pill or a
 * circle.
 */
public final class TillBadge {

    // The badge fill and the ring stroked around it.
    private static final int FILL = Color.parseColor("#10279E");
    /**
     * Opaque white in ARGB.
     */
    private static final int RING = 0xFFFFFFFF;

    private TillBadge() {
    }

    /**
     * A capsule-shaped badge whose width follows the label.
     *
     * @param heightDp the height the pill is drawn at; half of it is the
     *     corner radius
     */
    public static TextView pill(Context context, String text, int heightDp) {
        // Text size, colour and centring come from base(). The pill adds padding, minimum width
        // and shape.
        TextView pill = base(context, text);
        // Side padding only.
        pill.setPadding(dp(context, 8), 0, dp(context, 8), 0);
        // Keeps a one-digit pill from shrinking to a near circle.
        pill.setMinWidth(dp(context, 40));
        // Half the height gives round ends. For example, 32dp gives a 16dp radius. The ends are
        // only semicircles when the pill is actually laid out at heightDp.
        pill.setBackground(shape(context, dp(context, heightDp) / 2f,
                GradientDrawable.RECTANGLE));
        return pill;
    }

    /** A badge in a circle. */
    public static TextView circle(Context context, String text) {
        TextView circle = base(context, text);
        // The radius is ignored for an oval; shape() applies it to rectangles only.
        circle.setBackground(shape(context, 0, GradientDrawable.OVAL));
        return circle;
    }

    private static TextView base(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        // In sp, so the label follows the user's font-size setting.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        label.setTextColor(Color.WHITE);
        return label;
    }

    private static GradientDrawable shape(Context context, float radiusPx, int kind) {
        GradientDrawable cushion = new GradientDrawable();
        cushion.setShape(kind);
        if (kind == GradientDrawable.RECTANGLE) cushion.setCornerRadius(radiusPx);
        cushion.setColor(FILL);
        // The 2dp ring is drawn on top of the fill's edge.
        cushion.setStroke(dp(context, 2), RING);
        return cushion;
    }

    private static int dp(Context context, int dp) {
        // Rounded to whole pixels. At density 1.5, 8dp becomes 12px; at 2.625, 2dp becomes 5px.
        return Math.round(dp
                * context.getResources().getDisplayMetrics().density);
    }
}

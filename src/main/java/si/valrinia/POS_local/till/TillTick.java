package si.valrinia.POS_local.till;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * The dark check mark shown in a tile's corner. One factory, so every screen uses the same mark.
 */
public final class TillTick {

    /**
     * One shared ink, so the mark looks the same on every tile.
     */
    private static final int INK = Color.parseColor("#13182F");

    private TillTick() {
    }

    /** A dark check mark pinned to the tile's bottom-right corner, already non-interactive. */
    public static TextView corner(@NonNull Context context) {
        TextView tick = new TextView(context);
        tick.setText("\u2713");
        tick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        tick.setTextColor(INK);
        tick.setTypeface(null, android.graphics.Typeface.BOLD);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // END follows layout direction, so the mark moves to the left corner in right-to-left
        // layouts.
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(0, 0, dp(context, 6), dp(context, 2));
        tick.setLayoutParams(params);
        // Not clickable, so it does not take touches meant for the tile underneath.
        tick.setClickable(false);
        return tick;
    }

    private static int dp(@NonNull Context context, int value) {
        // Converts dp to pixels. At density 1.5, 6 dp gives 9 px and 2 dp gives 3 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}

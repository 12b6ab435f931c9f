/*
 * Builds the button bar of a dialog in code. createRow and createSingle each make a centred
 * horizontal bar and fill it from the same button factory; the primary style goes to the right
 * button, or to the only button. Every button has the same weight, so two buttons split the width
 * evenly. A click only runs the given Runnable, and the bar itself does nothing else with the
 * dialog.
 */
package si.valrinia.POS_local.sifranti;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The button bar of a dialog built in code: a light left button and a blue right one, or a single
 * button, in the colours DialogStyle gives the dialog buttons.
 */
public final class DialogButtons {

    /**
     * BLUE fills the primary button and colours the secondary button's text; STROKE draws the
     * secondary button's outline.
     */
    private static final int BLUE = Color.parseColor("#10279E");
    private static final int STROKE = Color.parseColor("#D1D7FA");

    private DialogButtons() {
    }

    public static View createRow(Activity activity, String leftLabel, Runnable left,
                                 String rightLabel, Runnable right) {
        LinearLayout row = bar(activity);
        row.addView(button(activity, leftLabel, left, false), weight());
        row.addView(button(activity, rightLabel, right, true), weight());
        return row;
    }

    public static View createSingle(Activity activity, String label, Runnable action) {
        LinearLayout row = bar(activity);
        row.addView(button(activity, label, action, true), weight());
        return row;
    }

    private static LinearLayout bar(Activity activity) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        int pad = dp(activity, 12);
        row.setPadding(pad, pad, pad, pad);
        return row;
    }

    private static LinearLayout.LayoutParams weight() {
        // A width of 0 with weight 1 gives each button an equal share of the bar, whatever the
        // length of its label.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        // These margins are raw pixels, not passed through dp, so the gap between two buttons is
        // 20 px at any density.
        lp.setMargins(10, 0, 10, 0);
        return lp;
    }

    private static Button button(Activity activity, String label, final Runnable action, boolean primary) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(activity, 8));
        if (primary) {
            bg.setColor(BLUE);
            button.setTextColor(Color.WHITE);
        } else {
            bg.setColor(Color.WHITE);
            bg.setStroke(dp(activity, 1), STROKE);
            button.setTextColor(BLUE);
        }
        button.setBackground(bg);
        // The same Runnable runs again on every tap; nothing here disables the button after the
        // first click.
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private static int dp(Activity activity, int dp) {
        // The cast truncates instead of rounding: 12 dp at density 1.5 gives 18 px, and 1 dp at
        // density 0.75 gives 0 px.
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }
}

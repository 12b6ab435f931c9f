/*
 * Gives an AlertDialog's buttons a shared look when the dialog is shown. Positive is the primary
 * style: a BLUE fill with WHITE text. Negative and neutral are secondary: a WHITE fill with a thin
 * STROKE border and BLUE text. Callers must go through show() instead of calling dialog.show()
 * themselves, or the styling never runs.
 */
package si.valrinia.POS_local.common;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * Enoten slog gumbov v pogovornih oknih.
 */
public final class DialogStyle {

    private static final int BLUE = Color.parseColor("#10279E");
    private static final int WHITE = Color.parseColor("#FFFFFF");
    private static final int STROKE = Color.parseColor("#D1D7FA");
    private static final int PADDING = 24;
    private static final int HORIZONTAL_MARGIN = 10;

    private DialogStyle() {
    }

    public static void show(final AlertDialog dialog) {
        // The listener is set before show because AlertDialog creates its buttons only while it is
        // shown, so getButton cannot reach them earlier.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                style(dialog.getButton(AlertDialog.BUTTON_POSITIVE), true);
                style(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), false);
                style(dialog.getButton(AlertDialog.BUTTON_NEUTRAL), false);
            }
        });
        dialog.show();
    }

    private static void style(Button button, boolean primary) {
        // getButton returns null for a button the dialog does not have, and that button is
        // skipped.
        if (button == null) return;

        GradientDrawable drawable = new GradientDrawable();
        if (primary) {
            drawable.setColor(BLUE);
            button.setTextColor(WHITE);
        } else {
            drawable.setColor(WHITE);
            drawable.setStroke(1, STROKE);
            button.setTextColor(BLUE);
        }
        button.setBackground(drawable);
        button.setAllCaps(false);
        button.setTypeface(null, Typeface.NORMAL);
        // Padding is in raw pixels: 24 on the sides and 24 / 2 = 12 at the top and bottom.
        button.setPadding(PADDING, PADDING / 2, PADDING, PADDING / 2);
        // Removing the state list animator drops the default press elevation animation, so the
        // flat drawable is drawn without a shadow change.
        button.setStateListAnimator(null);

        // The new layout params replace the button's existing ones, which sets WRAP_CONTENT size
        // with 10-pixel gaps on the left and right.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(HORIZONTAL_MARGIN, 0, HORIZONTAL_MARGIN, 0);
        button.setLayoutParams(params);
    }
}

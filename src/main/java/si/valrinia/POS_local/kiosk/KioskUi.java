package si.valrinia.POS_local.kiosk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import si.valrinia.POS_local.common.touchscreen_sifrant.CategoryPalette;

/**
 * The kiosk's look: its colours and the few views every kiosk screen is built from in code.
 */
final class KioskUi {

    static final int BACKGROUND = Color.parseColor("#F4F1EC");
    static final int BAR = Color.parseColor("#FFFFFF");
    static final int TEXT = Color.parseColor("#1F2328");
    static final int TEXT_SECONDARY = Color.parseColor("#5F6670");
    static final int ACCENT = Color.parseColor("#B5430F");
    static final int SURFACE = Color.parseColor("#FFFFFF");
    static final int LINE = Color.parseColor("#DDD7CE");
    static final int NOTICE_TEXT = Color.parseColor("#8A1C1C");
    static final int NOTICE_FILL = Color.parseColor("#FDECEC");
    static final int ON_DARK = Color.parseColor("#FFFFFF");

    /** The finishing action ("Naroči") is green, apart from the orange accent. */
    private static final int FINISH = Color.parseColor("#1F7A3A");
    private static final int DISABLED_FILL = Color.parseColor("#D9D4CC");
    private static final int DISABLED_TEXT = Color.parseColor("#7A7F87");

    private KioskUi() {
    }

    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context context, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /** The main action of a screen: white on the accent colour. */
    static TextView primaryButton(Context context, String label) {
        return button(context, label, ACCENT, 0, ON_DARK);
    }

    /** A lesser action: dark text on the surface, with an outline. */
    static TextView secondaryButton(Context context, String label) {
        return button(context, label, SURFACE, LINE, TEXT);
    }

    /** The action that ends the order. */
    static TextView finishButton(Context context, String label) {
        return button(context, label, FINISH, 0, ON_DARK);
    }

    private static TextView button(Context context, String label, int fill, int stroke, int textColor) {
        TextView button = text(context, label, 26, textColor, true);
        button.setGravity(Gravity.CENTER);
        int side = dp(context, 24);
        button.setPadding(side, dp(context, 12), side, dp(context, 12));
        button.setMinHeight(dp(context, 72));
        button.setClickable(true);
        button.setFocusable(true);

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { -android.R.attr.state_enabled }, rounded(context, DISABLED_FILL, 0));
        background.addState(new int[] { android.R.attr.state_pressed }, rounded(context, TEXT_SECONDARY, stroke));
        background.addState(new int[0], rounded(context, fill, stroke));
        button.setBackground(background);

        button.setTextColor(new ColorStateList(
                new int[][] { { -android.R.attr.state_enabled }, { android.R.attr.state_pressed }, {} },
                new int[] { DISABLED_TEXT, ON_DARK, textColor }));
        return button;
    }

    /** A hairline; the caller gives it its height. */
    static View rule(Context context) {
        View rule = new View(context);
        rule.setBackgroundColor(LINE);
        return rule;
    }

    /**
     * @param stroke the outline colour, 0 for none
     */
    static Drawable rounded(Context context, int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context, 14));
        if (stroke != 0) shape.setStroke(dp(context, 1), stroke);
        return shape;
    }

    /** An amount in euros, e.g. "12,50 €". */
    static String money(BigDecimal amount) {
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " €";
    }

    /** The colour a category was set up with. */
    static int categoryColor(String hex) {
        return CategoryPalette.fill(hex);
    }

    /** Dark or light text, whichever reads on {@code color}. */
    static int textOn(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.6 ? TEXT : ON_DARK;
    }

    /** A light tint of {@code color}, 70% of the way to white. */
    static int tint(int color) {
        return Color.rgb(towardWhite(Color.red(color)), towardWhite(Color.green(color)),
                towardWhite(Color.blue(color)));
    }

    static int textOnTint(int color) {
        return textOn(tint(color));
    }

    private static int towardWhite(int channel) {
        return Math.round(channel + (255 - channel) * 0.7f);
    }

    /** A scroll view that grows with its content up to a height. */
    static class CappedScrollView extends ScrollView {

        private int maxHeight;

        CappedScrollView(Context context) {
            super(context);
        }

        /** @param px the tallest it may be; 0 for no limit */
        void setMaxHeight(int px) {
            maxHeight = px;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (maxHeight > 0) {
                int size = MeasureSpec.getSize(heightMeasureSpec);
                int cap = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? maxHeight : Math.min(size, maxHeight);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** A frame whose height follows its width. */
    static class AspectFrame extends FrameLayout {

        private final float heightToWidth;

        AspectFrame(Context context, float heightToWidth) {
            super(context);
            this.heightToWidth = heightToWidth;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.round(width * heightToWidth);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}

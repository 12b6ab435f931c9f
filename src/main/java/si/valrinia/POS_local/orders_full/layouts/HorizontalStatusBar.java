/*
 * Builds a horizontal status bar with a two-line text block on the left and either a price block
 * or a button on the right. It works as a builder: the constructor applies the bar shape and
 * layout parameters, the set methods build the two side layouts and keep them in fields, and
 * createView adds them between two weight-5 spacers. Both sides must be set before createView.
 * Spacers read the fill colour when they are built, so setBarColors should come before the side
 * setters and createView for all parts to match.
 */
package si.valrinia.POS_local.orders_full.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.concurrent.Callable;

import si.valrinia.POS_local.GGlobals;

public class HorizontalStatusBar extends LinearLayout {

    /**
     * Layout weight of the whole bar inside its parent, reapplied by each setOwnShape call.
     */
    private float weight;

    /**
     * Raw pixel sizes used by the two-argument button setter, which unlike the four-argument one
     * does no dp conversion.
     */
    private static final int DEFAULT_BUTTON_WIDTH_PX = 200;
    private static final int DEFAULT_BUTTON_HEIGHT_PX = 80;

    /**
     * Null until setLeftViewDefault runs; createView adds it as is.
     */
    LinearLayout leftLayout;

    /**
     * Holds whichever right-side setter ran last.
     */
    LinearLayout rightLayout;

    private int barFillColor = Color.WHITE;
    private int barStrokeColor = Color.parseColor("#D1D7FA");

    public HorizontalStatusBar(Context context, float weight) {

        super(context);
        this.weight = weight;
        setOrientation(HORIZONTAL);
        setOwnShape();
    }

    /**
     * With vagueAbove true the two texts trade places: topText is shown grey and small on top,
     * bottomText dark and larger below.
     */
    public HorizontalStatusBar setLeftViewDefault(String topText, String bottomText, boolean vagueAbove) {
        leftLayout = createLeftLayout(40, topText, bottomText, Gravity.START, vagueAbove);
        return this;
    }

    public HorizontalStatusBar setRightViewDefault(String topText, String bottomText) {
        rightLayout = CreateRightLayout(40, topText, bottomText, Gravity.END);
        return this;
    }

    public HorizontalStatusBar setRightViewButton(String text, Callable<Integer> callback) {
        rightLayout = createRightLayoutButton(40, text, callback, DEFAULT_BUTTON_WIDTH_PX, DEFAULT_BUTTON_HEIGHT_PX);
        return this;
    }

    public HorizontalStatusBar setRightViewButton(String text, Callable<Integer> callback, int buttonWidthInDp, int buttonHeightInDp) {
        rightLayout = createRightLayoutButton(40, text, callback, dpToPx(buttonWidthInDp), dpToPx(buttonHeightInDp));
        return this;
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unparsable string. Only the bar
     * background is redrawn; spacers already built keep the old fill.
     */
    public HorizontalStatusBar setBarColors(String fill, String stroke) {
        barFillColor = Color.parseColor(fill);
        barStrokeColor = Color.parseColor(stroke);
        setOwnShape();
        return this;
    }

    /**
     * Call once: a second call would add leftLayout and rightLayout again while they already have
     * this bar as parent, which Android rejects with an IllegalStateException. Weights 5 + 40 + 40
     * + 5 give each side 40/90 of the width.
     */
    public HorizontalStatusBar createView() {
        addView(empty(5));
        addView(leftLayout);
        addView(rightLayout);
        addView(empty(5));
        return this;
    }

    /**
     * The first view is the dark 16 sp line and the second the grey 14 sp line; vagueAbove decides
     * which text goes in each and which is added first.
     */
    private LinearLayout createLeftLayout(int weight, String topText, String bottomText, int gravity, boolean vagueAbove) {
        LinearLayout innerLayout = createInnerLayout(weight);

        TextView firstView = new TextView(getContext());
        firstView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        firstView.setTextColor(Color.parseColor("#13182F"));
        firstView.setGravity(gravity);
        firstView.setPadding(spToPx(3), 0, 0, spToPx(3));

        TextView secondView = new TextView(getContext());
        secondView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        secondView.setTextColor(Color.parseColor("#8A8FA8"));
        secondView.setGravity(gravity);
        secondView.setPadding(spToPx(3), spToPx(1), 0, 0);

        if (!vagueAbove) {
            firstView.setText(topText);
            secondView.setText(bottomText);
            innerLayout.addView(firstView);
            innerLayout.addView(secondView);
        }
        else {
            firstView.setText(bottomText);
            secondView.setText(topText);
            innerLayout.addView(secondView);
            innerLayout.addView(firstView);
        }


        return innerLayout;
    }

    /**
     * Stacks the top text over a right-aligned tinted label; the label follows a weight-20 spacer
     * in its row, and that spacer takes the current fill colour.
     */
    private LinearLayout CreateRightLayout(int weight, String topText, String bottomText, int gravity) {
        LinearLayout innerLayout = createInnerLayout(weight);

        // Cena
        TextView topTextView = new TextView(getContext());
        topTextView.setText(topText);
        topTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        topTextView.setTextColor(Color.parseColor("#060E3A"));
        topTextView.setGravity(gravity);
        topTextView.setPadding(spToPx(3), 0, 0, spToPx(3));

        // Stevilo artiklov
        TextView bottomTextView = new TextView(getContext());
        bottomTextView.setText(bottomText);
        Typeface interTypeface = Typeface.create("inter", Typeface.NORMAL);
        bottomTextView.setTypeface(interTypeface);
        bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        bottomTextView.setTextColor(Color.parseColor("#10279E"));
        bottomTextView.setBackgroundColor(Color.parseColor("#E8EBFC"));
        bottomTextView.setGravity(gravity);
        bottomTextView.setPadding(spToPx(2), spToPx(2), spToPx(2), spToPx(2));

        LinearLayout bottomContainer = new LinearLayout(getContext());
        bottomContainer.setOrientation(HORIZONTAL);
        bottomContainer.setGravity(Gravity.END);
        bottomContainer.addView(empty(20));
        bottomContainer.addView(bottomTextView);

        // Add elements to layout
        innerLayout.addView(topTextView);
        innerLayout.addView(bottomContainer);

        return innerLayout;
    }

    /**
     * Unlike the text columns this one is horizontal and aligns its single button to the end,
     * vertically centred.
     */
    private LinearLayout createRightLayoutButton(int weight, String text, Callable<Integer> callback, int buttonWidth, int buttonHeight) {
        LinearLayout innerLayout = new LinearLayout(getContext());
        innerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LayoutParams.MATCH_PARENT,
                weight  // Weight contribution to layout
        ));

        innerLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);

        Button btn = new Button(getContext());

        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(
                buttonWidth,  // Width in pixels
                buttonHeight // Height in pixels
        );

        params.setMargins(0, 0, 0, 0);

        btn.setLayoutParams(params);

        btn.setText(text);
        btn.setTextColor(Color.RED);
        btn.setBackground(GGlobals.getWhitebuttonDrawable());
        btn.setGravity(Gravity.CENTER_VERTICAL);
        btn.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        btn.setStateListAnimator(null);
        btn.setPadding(0, 0, 0, 0);
        btn.setLayerType(Button.LAYER_TYPE_SOFTWARE, null);
        // Up to two lines without ellipsis or forced capitals, so longer labels wrap.
        btn.setMaxLines(2);
        btn.setAllCaps(false);
        btn.setSingleLine(false);
        btn.setEllipsize(null);

        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback's Integer result is ignored; any exception is logged and swallowed
                // so a failing action does not crash the UI thread.
                try {
                    callback.call();
                } catch (Exception e) {
                    Log.e("HorizontalStatusBar", "Button callback failed", e);
                }
            }
        });

        innerLayout.addView(btn);

        return innerLayout;
    }

    /**
     * Width 0 plus weight makes the weight decide the column's share of the bar width.
     */
    private LinearLayout createInnerLayout(int weight) {
        LinearLayout innerLayout = new LinearLayout(getContext());
        innerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LayoutParams.MATCH_PARENT,
                weight  // Weight contribution to layout
        ));
        innerLayout.setGravity(Gravity.CENTER_VERTICAL);
        innerLayout.setOrientation(LinearLayout.VERTICAL);

        return innerLayout;
    }

    /**
     * Converts dp to pixels; the cast drops any fraction.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * The cast truncates: 3 sp at a scale of 1.5 is 4.5, giving 4 px.
     */
    private int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * The inner TextView takes barFillColor as it is at this call, not as later changed.
     */
    private LinearLayout empty(int weight) {
        // Empty space
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new LayoutParams(
                0,
                LayoutParams.MATCH_PARENT,
                weight
        ));

        TextView imageButton = new TextView(getContext());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        imageButton.setLayoutParams(buttonParams);
        imageButton.setBackgroundColor(barFillColor);
        ll.addView(imageButton);
        return ll;
    }

    private void setOwnShape() {
        setBackgroundColor(barFillColor);

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(0f);
        shape.setColor(barFillColor);
        shape.setStroke(1, barStrokeColor);

        setBackground(shape);
        // Padding is in raw pixels, 10 on each side.
        setPadding(10, 10, 10, 10);

        // Every call, including those from setBarColors, replaces any layout params the caller
        // set. Width becomes match-parent, height becomes wrap-content and the stored weight applies.
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                weight
        ));
    }

}

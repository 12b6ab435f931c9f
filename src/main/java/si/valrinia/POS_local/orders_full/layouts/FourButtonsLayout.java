/*
 * Builds a white footer bar with four icon buttons between two narrow spacers and reports which
 * one is tapped. The constructor lays out a spacer, the four buttons and a second spacer, then
 * tints the initially selected icon. Each tap re-tints all icons so just the tapped one is
 * highlighted, then passes its index to the listener given at construction. The remaining helpers
 * build an icon-and-label footer entry from a drawable and a text.
 */
package si.valrinia.POS_local.orders_full.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.valrinia.POS_local.R;

public class FourButtonsLayout extends LinearLayout {

    /**
     * Receives the tapped button's index, 0 to 3, in the order of the icons array.
     */
    public interface OnFourButtonsClickListener {
        void onFooterButtonClick(int buttonIndex);
    }
    /**
     * Called on every tap without a null check, so the constructor must be given a non-null
     * listener.
     */
    private OnFourButtonsClickListener mListener;

    /**
     * Index i holds the button built from icons[i]; the same index is passed to the listener.
     */
    ImageButton[] imageButtons;

    public FourButtonsLayout(Context context, OnFourButtonsClickListener listener, int initialSelection) throws Exception {
        super(context);

        this.mListener = listener;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        setLayoutParams(layoutParams);
        setOwnShape();

        // Empty space
        LinearLayout empty = new LinearLayout(getContext());
        empty(empty);
        addView(empty);

        // Navigation buttons
        int[] icons = new int[] {R.drawable.grid, R.drawable.folder, R.drawable.cafe, R.drawable.vector};

        imageButtons = new ImageButton[icons.length];

        // The bound 4 and the 0..3 selection check below must both change if the icons array
        // changes length.
        for (int i=0; i < 4; i++) {
            LinearLayout navigationLayout = new LinearLayout(getContext());
            imageButtons[i] = iconButton(navigationLayout, icons[i], i);
            addView(navigationLayout);
        }


        // Mark initial button as selected
        if (initialSelection < 0 || initialSelection > 3)
            throw new Exception("Initial selection should index into buttons on this component");
        
        // mutate() gives this button its own drawable state so the colour filter does not spill
        // onto other users of the same resource. Only vector icons are tinted; the other buttons
        // keep the resource's own colour until the first tap turns them grey.
        Drawable drw = imageButtons[initialSelection].getDrawable().mutate();
        if (drw instanceof VectorDrawable) {
            drw.setColorFilter(Color.parseColor("#10279E"), PorterDuff.Mode.SRC_IN);
            imageButtons[initialSelection].setImageDrawable(drw);
        }

        // Empty space
        LinearLayout empty2 = new LinearLayout(getContext());
        // Weights total 20 + 4 × 80 + 20 = 360, so each button gets 80/360, about 22 %, of the bar
        // width.
        empty(empty2);
        addView(empty2);
    }

    /**
     * Re-tints before notifying, and notifies even when the tapped button was already selected.
     */
    private void onButtonClicked(int clickedIndex) {

        // Change which button is styled as highlighted (i.e. color changes)
        for (int i=0; i < imageButtons.length; i++) {
            Drawable drw = imageButtons[i].getDrawable().mutate();

            if (drw instanceof VectorDrawable) {
                if (i == clickedIndex) {
                    drw.setColorFilter(Color.parseColor("#10279E"), PorterDuff.Mode.SRC_IN);
                } else {
                    drw.setColorFilter(Color.parseColor("#8A8FA8"), PorterDuff.Mode.SRC_IN);
                }
                imageButtons[i].setImageDrawable(drw);
            }
        }


        // Execute pass through
        mListener.onFooterButtonClick(clickedIndex);
    }

    private void setOwnShape() {
        setBackgroundColor(Color.WHITE);

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(0f);
        shape.setColor(Color.WHITE);
        // The stroke width is 1 pixel, not density-scaled.
        shape.setStroke(1, Color.parseColor("#D1D7FA"));

        setBackground(shape);
    }

    /**
     * Width 0 with weight 20 lets the weight alone set this spacer's width; the white TextView
     * inside fills it.
     */
    private void empty(LinearLayout navigationLayout) {
        // Empty space
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT ,
                20f
        );
        navigationLayout.setLayoutParams(params);
        navigationLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView imageButton = new TextView(getContext());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        imageButton.setLayoutParams(buttonParams);
        imageButton.setBackgroundColor(Color.WHITE);
        navigationLayout.addView(imageButton);
    }

    /**
     * Width 0 with weight 80 sizes the button column by weight; the click lambda captures
     * buttonIndex so each button reports its own position.
     */
    private ImageButton iconButton(LinearLayout navigationLayout, int resource, int buttonIndex) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                80f
        );
        navigationLayout.setLayoutParams(params);
        navigationLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageButton imageButton = new ImageButton(getContext());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        imageButton.setLayoutParams(buttonParams);
        imageButton.setBackgroundColor(Color.WHITE);

        imageButton.setImageResource(resource);
        imageButton.setOnClickListener(v -> {
            onButtonClicked(buttonIndex);
        });

        navigationLayout.addView(imageButton);

        return imageButton;
    }

    /**
     * Rounds to the nearest pixel: 3 sp at a scaled density of 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
     */
    private int spToPx(float sp) {
        float scalingFactor = getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scalingFactor + 0.5f);
    }

    /**
     * Fills the given layout with a footer entry built from the vector icon and its label, at
     * weight 20.
     */
    private void odprtaNarocila(LinearLayout odprtaNarocilaLayout) {
        odprtaNarocilaLayout.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                20f
        ));
        odprtaNarocilaLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        odprtaNarocilaLayout.addView(
                createFooterButton(R.drawable.vector, "Odprta naročila"));
    }

    /**
     * Same as the entry above but with the grid icon and weight 30.
     */
    private void mizeLayout(LinearLayout mizeLayout) {
        mizeLayout.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                30f
        ));
        mizeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mizeLayout.addView(
                createFooterButton(R.drawable.grid, "Mize"));
    }

    /**
     * Returns a horizontal row of a 20 sp square icon followed by a bold 19 sp label, vertically
     * centred.
     */
    LinearLayout createFooterButton(int imageResource, String text) {
        LinearLayout innerMize = new LinearLayout(getContext());
        innerMize.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));
        innerMize.setGravity(Gravity.CENTER_VERTICAL);

        // Icon image
        ImageView img1 = new ImageView(getContext());
        img1.setImageResource(imageResource);
        img1.setLayoutParams(new LinearLayout.LayoutParams(
                spToPx(20),
                spToPx(20)
        ));

        // Fancy text button
        TextView btn = new TextView(getContext());
        btn.setText(text);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        // If no font family of this name is available, Android falls back to the default family in
        // bold.
        Typeface tf = Typeface.create("inter", Typeface.BOLD);
        btn.setTypeface(tf);
        btn.setTextColor(Color.parseColor("#10279E"));
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(spToPx(3), 0, 0, 0);
        StateListDrawable stateListDrawable = new StateListDrawable();

        GradientDrawable defaultDrawable = new GradientDrawable();
        defaultDrawable.setColor(Color.WHITE);
        defaultDrawable.setCornerRadius(4f);

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setColor(Color.WHITE);
        pressedDrawable.setCornerRadius(4f);

        // The pressed state is added first because StateListDrawable picks the first matching
        // entry and the empty state set matches everything; both entries draw the same white
        // rounded rectangle.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[]{}, defaultDrawable);

        btn.setBackground(stateListDrawable);

        // Division layout
        innerMize.addView(img1);
        innerMize.addView(btn);
        return innerMize;
    }
}

package si.valrinia.POS_local.till;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The bottom dock of the till: one card per visible screen, the current one highlighted. */
public class TillNavBar extends LinearLayout {

    /** Told when a card is tapped. */
    public interface OnScreenSelected {
        void onTillScreenSelected(TillScreen screen);
    }

    private static final int BLUE = Color.parseColor("#10279E");
    private static final int GREY = Color.parseColor("#8A8FA8");
    private static final int SELECTED = Color.parseColor("#E8EBFC");

    private final Map<TillScreen, LinearLayout> cards = new EnumMap<>(TillScreen.class);

    public TillNavBar(Context context, List<TillScreen> screens, TillScreen selected,
                      OnScreenSelected listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (TillScreen screen : screens) {
            LinearLayout card = card(context, screen);
            card.setOnClickListener(v -> listener.onTillScreenSelected(screen));
            cards.put(screen, card);
            addView(card, new LayoutParams(0, dp(64), 1));
        }
        setSelected(selected);
    }

    /** Highlights the card of the screen on show. */
    public void setSelected(TillScreen selected) {
        for (Map.Entry<TillScreen, LinearLayout> entry : cards.entrySet()) {
            boolean on = entry.getKey() == selected;
            LinearLayout card = entry.getValue();
            GradientDrawable fill = new GradientDrawable();
            fill.setCornerRadius(dp(10));
            fill.setColor(on ? SELECTED : Color.WHITE);
            card.setBackground(fill);
            card.setSelected(on);
            ImageView icon = (ImageView) card.getChildAt(0);
            if (icon.getDrawable() != null) icon.getDrawable().setColorFilter(on ? BLUE : GREY, PorterDuff.Mode.SRC_IN);
            ((TextView) card.getChildAt(1)).setTextColor(on ? BLUE : GREY);
        }
    }

    private LinearLayout card(Context context, TillScreen screen) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setContentDescription(screen.label());

        ImageView icon = new ImageView(context);
        Drawable drawable = ContextCompat.getDrawable(context, screen.iconRes());
        if (drawable != null) icon.setImageDrawable(drawable.mutate());
        card.addView(icon, new LayoutParams(dp(24), dp(24)));

        TextView label = new TextView(context);
        label.setText(screen.label());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setGravity(Gravity.CENTER);
        card.addView(label);
        return card;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

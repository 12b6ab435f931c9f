/*
 * Builds a four-column grid of round colour swatches from hex strings and reports a tap through
 * OnColorPicked. build creates one fixed-size cell per swatch, and draw repaints every cell's
 * background from the current choice and the set of taken colours. swatch composes each
 * background: a filled circle with a thick INK ring when chosen, and a small INK dot on top when
 * taken. The chosen hex sits in a one-element array that the click handlers update before they
 * redraw.
 */
package si.valrinia.POS_local.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.GridLayout;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import si.valrinia.POS_local.common.touchscreen_sifrant.CategoryPalette;

/**
 * Mreža vzorcev barv.
 *
 * Vzorec je barvni krog. Izbrani vzorec nosi temen obroček, zasedeni pa
 * pomanjšan temen krog v središču.
 */
public final class ColorSwatchGrid {

    public interface OnColorPicked {
        void onColorPicked(String hex);
    }

    private static final int COLUMNS = 4;
    private static final int INK = Color.parseColor("#13182F");
    private static final int EDGE = Color.parseColor("#CBD0DE");

    private ColorSwatchGrid() {
    }

    public static View build(final Context context, String[] swatches, String current,
            Set<String> used, final OnColorPicked onChosen) {
        // A null used set is treated as empty, so no swatch shows the taken mark.
        final Set<String> taken = used != null ? used : Collections.<String>emptySet();
        final View[] cells = new View[swatches.length];
        // Replacing a null current with an empty string lets draw compare with equalsIgnoreCase
        // without checking for null.
        final String[] chosen = {current != null ? current : ""};

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        grid.setPadding(0, dp(context, 6), 0, dp(context, 6));

        for (int i = 0; i < swatches.length; i++) {
            final String hex = swatches[i];
            View cell = new View(context);
            cell.setContentDescription("Barva " + hex);
            GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams();
            cellParams.width = dp(context, 48);
            cellParams.height = dp(context, 48);
            cellParams.setMargins(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4));
            cell.setLayoutParams(cellParams);
            // The handler first records the choice, then repaints all cells so the ring moves off
            // the old swatch, and only then reports the new hex. It reads the cells array, which
            // is fully filled by the time any tap can happen.
            cell.setOnClickListener(v -> {
                chosen[0] = hex;
                draw(context, cells, swatches, chosen[0], taken);
                onChosen.onColorPicked(hex);
            });
            cells[i] = cell;
            grid.addView(cell);
        }

        // Paints the initial state, since the cells are created without backgrounds.
        draw(context, cells, swatches, chosen[0], taken);
        return grid;
    }

    /**
     * Krog, zapolnjen z dano barvo.
     */
    public static GradientDrawable dot(int color) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        return dot;
    }

    private static void draw(Context context, View[] cells, String[] swatches, String chosen,
            Set<String> taken) {
        for (int i = 0; i < cells.length; i++) {
            // The chosen swatch is matched without regard to case, but the taken check upper-cases
            // the swatch with Locale.ROOT. Entries in used therefore have to be upper-case to
            // match.
            boolean isChosen = swatches[i].equalsIgnoreCase(chosen);
            boolean isTaken = taken.contains(swatches[i].toUpperCase(Locale.ROOT));
            cells[i].setBackground(swatch(context, swatches[i], isChosen, isTaken));
        }
    }

    private static Drawable swatch(Context context, String hex, boolean chosen, boolean taken) {
        GradientDrawable ring = dot(CategoryPalette.tint(hex));
        // A chosen swatch gets a 3 dp INK stroke; every other swatch gets a 1-pixel EDGE stroke.
        ring.setStroke(chosen ? dp(context, 3) : 1, chosen ? INK : EDGE);
        if (!taken) return ring;

        LayerDrawable cell = new LayerDrawable(new Drawable[] { ring, dot(INK) });
        // Layer 1 is the INK dot, inset 19 dp on each side. In a 48 dp cell this leaves a dot 48 −
        // 2·19 = 10 dp wide in the centre.
        int inset = dp(context, 19);
        cell.setLayerInset(1, inset, inset, inset, inset);
        return cell;
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel instead of truncating as ChoiceDialog.dp does.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}

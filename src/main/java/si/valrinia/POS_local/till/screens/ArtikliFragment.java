package si.valrinia.POS_local.till.screens;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.elements_fragment.DataFactory;
import si.valrinia.POS_local.common.touchscreen_sifrant.CategoryPalette;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.till.TillCatalogue;
import si.valrinia.POS_local.till.TillFragment;
import si.valrinia.POS_local.till.TillHeader;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.TillSettings;
import si.valrinia.POS_local.till.TillTables;
import si.valrinia.POS_local.till.TillTick;

/**
 * The touchscreen page: a strip of categories and the tiles of the chosen one. A tap on a tile
 * adds its article to the active table's order.
 */
public class ArtikliFragment extends TillFragment {

    private static final int INK = Color.parseColor("#13182F");
    private static final int CANVAS = Color.parseColor("#F7F8FC");
    private static final int TILE_WIDTH_DP = 118;
    private static final int TILE_HEIGHT_DP = 78;
    private static final int MARGIN_DP = 4;

    private TextView tableChip;
    private GridLayout strip;
    private GridLayout tiles;
    /** Id of the category on show; null picks the first. */
    private String chosenCategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(CANVAS);
        root.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        TillHeader.Bar bar = TillHeader.create(getContext());
        bar.title.setText("Artikli");
        tableChip = bar.trailing;
        root.addView(bar.view);

        HorizontalScrollView stripScroller = new HorizontalScrollView(getContext());
        // A swipe that starts on the strip scrolls the categories, not the till's pages.
        stripScroller.setId(R.id.till_no_swipe);
        stripScroller.setHorizontalScrollBarEnabled(false);
        strip = new GridLayout(getContext());
        strip.setOrientation(GridLayout.VERTICAL);
        strip.setPadding(dp(4), dp(4), dp(4), dp(4));
        stripScroller.addView(strip);
        root.addView(stripScroller, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroller = new ScrollView(getContext());
        tiles = new GridLayout(getContext());
        tiles.setPadding(dp(4), dp(4), dp(4), dp(4));
        scroller.addView(tiles);
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        render();
    }

    @Override
    public void onTillDataChanged() {
        render();
    }

    private void render() {
        render(this::draw, "Artiklov ni bilo mogoče prikazati.");
    }

    private void draw() {
        if (tiles == null) return;
        ITableCursor cursor = cursor();
        tableChip.setText(cursor == null ? "" : TillTables.label(cursor.getTableIndex()));
        tableChip.setVisibility(TillSettings.hideMize() ? View.GONE : View.VISIBLE);

        List<SifrantCategory> categories = DataFactory.visibleItemTypes();
        SifrantCategory shown = null;
        for (SifrantCategory category : categories) {
            if (category.getId() != null && category.getId().equals(chosenCategory)) shown = category;
        }
        if (shown == null && !categories.isEmpty()) shown = categories.get(0);
        chosenCategory = shown == null ? null : shown.getId();

        strip.removeAllViews();
        strip.setRowCount(TillSettings.categoryRows());
        for (SifrantCategory category : categories) {
            strip.addView(categoryChip(category, category == shown));
        }

        tiles.removeAllViews();
        tiles.setColumnCount(Math.max(2, (getResources().getConfiguration().screenWidthDp - 8)
                / (TILE_WIDTH_DP + 2 * MARGIN_DP)));
        if (shown == null) return;
        HashMap<String, BigDecimal> onOrder = TillOrder.quantitiesByCode(cursor);
        for (SifrantTile tile : DataFactory.visibleTiles(shown)) {
            if (tile.isMissing() || tile.getCode() == null || tile.getCode().trim().isEmpty()) continue;
            tiles.addView(tile(tile, shown.getColor(), onOrder));
        }
    }

    private View categoryChip(SifrantCategory category, boolean chosen) {
        TextView chip = new TextView(getContext());
        chip.setText(category.getName());
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        chip.setTypeface(null, Typeface.BOLD);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setPadding(dp(14), 0, dp(14), 0);
        int fill = CategoryPalette.fill(category.getColor());
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(18));
        shape.setColor(chosen ? fill : CategoryPalette.tint(category.getColor()));
        chip.setBackground(shape);
        chip.setTextColor(chosen ? Color.WHITE : INK);
        chip.setOnClickListener(v -> {
            chosenCategory = category.getId();
            render();
        });
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.height = dp(36);
        lp.setMargins(dp(MARGIN_DP), dp(MARGIN_DP), dp(MARGIN_DP), dp(MARGIN_DP));
        chip.setLayoutParams(lp);
        return chip;
    }

    private View tile(SifrantTile tile, String colorHex, HashMap<String, BigDecimal> onOrder) {
        FrameLayout holder = new FrameLayout(getContext());
        TextView label = new TextView(getContext());
        String name = tile.getLabel() == null || tile.getLabel().trim().isEmpty()
                ? tile.getCode() : tile.getLabel().trim();
        label.setText(name);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        label.setTextColor(INK);
        label.setTypeface(null, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(3);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(dp(6), dp(6), dp(6), dp(6));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(6));
        shape.setColor(CategoryPalette.tint(colorHex));
        shape.setStroke(dp(2), CategoryPalette.fill(colorHex));
        label.setBackground(shape);
        holder.addView(label, new FrameLayout.LayoutParams(-1, -1));

        BigDecimal quantity = onOrder.get(TillCatalogue.sifraOf(tile.getCode()));
        if (quantity != null && quantity.signum() > 0) holder.addView(TillTick.corner(getContext()));

        holder.setOnClickListener(v -> add(tile.getCode().trim(), name));

        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = dp(TILE_WIDTH_DP);
        lp.height = dp(TILE_HEIGHT_DP);
        lp.setMargins(dp(MARGIN_DP), dp(MARGIN_DP), dp(MARGIN_DP), dp(MARGIN_DP));
        holder.setLayoutParams(lp);
        return holder;
    }

    private void add(String code, String name) {
        try {
            TillOrder.add(cursor(), code);
        } catch (Exception failure) {
            till().showFailure("Artikla " + name + " ni bilo mogoče dodati na seznam.", failure);
            return;
        }
        till().refreshCurrentScreen();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

import si.valrinia.POS_local.common.touchscreen_sifrant.CategoryPalette;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.till.TillBadge;
import si.valrinia.POS_local.till.TillFragment;
import si.valrinia.POS_local.till.TillHeader;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.TillTables;
import si.valrinia.POS_local.till.TillTick;
import si.valrinia.POS_local.till.mize.TableEditDialog;
import si.valrinia.POS_local.till.mize.TableTransfer;
import si.valrinia.POS_local.till.seznam.SeznamAdapter;
import si.valrinia.POS_local.till.seznam.TablePicker;

/**
 * The table picker: one card per table, the active table marked with a tick,
 * tap to switch, long-press to rename or recolour. Card colours are tinted via
 * {@link CategoryPalette}.
 *
 * <p>Cards are capped at 118&times;100 dp; the column count follows the screen
 * width, at least 3.
 */
public class MizeFragment extends TillFragment {

    private static final int CARD_WIDTH_DP = 118;
    private static final int CARD_HEIGHT_DP = 100;
    private static final int CARD_MARGIN_DP = 4;

    private static final int BLUE = Color.parseColor("#10279E");
    private static final int GREY = Color.parseColor("#8A8FA8");
    private static final int BORDER = Color.parseColor("#D1D7FA");
    private static final int RED = Color.parseColor("#C62828");
    private static final int CANVAS = Color.parseColor("#F7F8FC");
    private static final int INK = Color.parseColor("#13182F");

    private TextView activeChip;
    private TextView title;
    private GridLayout grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(CANVAS);
        root.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        root.addView(header());
        root.addView(gridArea());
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

    // -- header -------------------------------------------------------------

    private View header() {
        TillHeader.Bar bar = TillHeader.create(getContext());
        bar.title.setText("Mize");
        activeChip = bar.trailing;
        return bar.view;
    }

    private View gridArea() {
        ScrollView scroller = new ScrollView(getContext());
        scroller.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        scroller.setPadding(dp(6), dp(6), dp(6), dp(6));
        // Without this the cards would be clipped at the padding edge while scrolling.
        scroller.setClipToPadding(false);

        grid = new GridLayout(getContext());
        // Wrap-content grid, centred horizontally in the scroller.
        FrameLayout.LayoutParams gridLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridLp.gravity = Gravity.CENTER_HORIZONTAL;
        grid.setLayoutParams(gridLp);
        scroller.addView(grid);
        return scroller;
    }

    // -- state --------------------------------------------------------------

    private void render() {
        render(this::draw, "Miz ni bilo mogoče prikazati.");
    }

    private void draw() {
        if (grid == null) return;

        // The column count is recomputed on every draw, so a width change such as a rotation is
        // picked up.
        grid.setColumnCount(columns());

        // The active table is read from the persisted current table, not from a field of this
        // fragment.
        int active = GPersistentCurrentTable.Get();
        activeChip.setText("Aktivna: " + TillTables.label(active));

        Map<Integer, Boolean> occupied = TillTables.occupancy();
        // The grid is fully rebuilt on each draw; no card view is reused.
        grid.removeAllViews();
        for (int table = 0; table < TillTables.count(); table++) {
            // Boolean.TRUE.equals treats a missing or null occupancy entry as an empty table.
            grid.addView(card(table, active, Boolean.TRUE.equals(occupied.get(table))));
        }
    }

    /** As many CARD_WIDTH_DP cards as the width allows, at least 3. */
    private int columns() {
        // A cell is the card plus margins on both sides: 118 + 2 × 4 = 126 dp.
        int cell = CARD_WIDTH_DP + 2 * CARD_MARGIN_DP;
        // A width of 800 dp gives 788 / 126 = 6 columns; 360 dp gives 348 / 126 = 2, which is
        // raised to 3.
        return Math.max(3, availableDp() / cell);
    }

    private int availableDp() {
        // minus the scroller padding (2 x 6)
        return getResources().getConfiguration().screenWidthDp - 2 * 6;
    }

    /** When the columns cannot each hold CARD_WIDTH_DP, shrink the cards to fit
     *  the width (but not below 64 dp). */
    private int cardWidthDp() {
        // With 360 dp, 348 / 3 − 8 gives 108 dp cards. With 800 dp, 788 / 6 − 8 = 123 is capped at
        // 118. Below 64 dp the floor applies, and the cards no longer fit the width.
        int fit = availableDp() / columns() - 2 * CARD_MARGIN_DP;
        return Math.max(64, Math.min(CARD_WIDTH_DP, fit));
    }

    private View card(int table, int active, boolean occupied) {
        boolean chosen = table == active;
        String hex = TillTables.colorHex(table);
        // A colour of -1 means the table has no colour, and its card stays white.
        boolean tinted = TillTables.color(table) != -1;

        FrameLayout holder = new FrameLayout(getContext());

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(8), dp(10), dp(8), dp(10));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(6));
        shape.setColor(tinted ? CategoryPalette.tint(hex) : Color.WHITE);
        shape.setStroke(dp(1), BORDER);
        content.setBackground(shape);

        TextView name = new TextView(getContext());
        name.setText(TillTables.label(table));
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        name.setTextColor(INK);
        name.setTypeface(null, Typeface.BOLD);
        name.setGravity(Gravity.CENTER);
        // A long name is truncated rather than drawn past the card's edge.
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(name);

        TextView status = new TextView(getContext());
        // Occupied tables show their item count, empty ones "prazna".
        status.setText(occupied ? itemCount(table) : "prazna");
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // Grey text is used only on white cards; tinted cards use ink.
        status.setTextColor(tinted ? INK : GREY);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(4), 0, 0);
        content.addView(status);
        holder.addView(content, new FrameLayout.LayoutParams(-1, -1));

        // The badge and the transfer button exist only on occupied cards.
        if (occupied) {
            holder.addView(badge(table));

            // Transfer button in the top-start corner; it moves THIS table's order.
            holder.addView(transferButton(table, active));
        }

        // Added last so the tick is drawn above the content, the badge and the button.
        if (chosen) holder.addView(TillTick.corner(getContext()));

        holder.setOnClickListener(v -> till().setActiveTable(table));
        // Returning true consumes the long press, so it does not also trigger the tap that
        // switches tables.
        holder.setOnLongClickListener(v -> { edit(table); return true; });

        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = dp(cardWidthDp());
        lp.height = dp(CARD_HEIGHT_DP);
        lp.setMargins(dp(CARD_MARGIN_DP), dp(CARD_MARGIN_DP), dp(CARD_MARGIN_DP), dp(CARD_MARGIN_DP));
        holder.setLayoutParams(lp);
        return holder;
    }

    /** The per-table quantity badge in the card's top-end corner, drawn by
     *  {@link TillBadge}. */
    private View badge(int table) {
        TextView badge = TillBadge.circle(getContext(), quantityOn(table));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(24), dp(24));
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.setMargins(0, dp(2), dp(2), 0);
        badge.setLayoutParams(lp);
        // Decorative: the tap goes to the card.
        badge.setClickable(false);
        return badge;
    }

    // -- transfer a whole table to another one ------------------------------

    /** Two opposing arrows: move this table's order to another table. */
    private static final String ICON_SWAP = "\u21C4";

    private View transferButton(int table, int active) {
        TextView button = new TextView(getContext());
        button.setText(ICON_SWAP);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(INK);
        button.setTypeface(null, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription("Prenesi na drugo mizo");

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        circle.setStroke(dp(1), BORDER);
        button.setBackground(circle);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(26), dp(26));
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.setMargins(dp(2), dp(2), 0, 0);
        button.setLayoutParams(lp);

        button.setOnClickListener(v -> {
            // A table with lines already sent cannot be moved.
            if (sentToValrinia(table)) { SentLines.sayMoveLocked(getContext()); return; }
            // A failure to open the table reads as "not sent" here, so the picker still opens and
            // any error surfaces later in transfer().
            TablePicker.show(v, active, table, target -> confirmTransfer(table, target));
        });
        return button;
    }

    /** Whether any of this table's lines were already sent; false if the table
     *  cannot be opened. */
    private boolean sentToValrinia(int table) {
        try {
            return SentLines.anySent(till().getCursor(table));
        } catch (Exception opening) {
            return false;
        }
    }

    /** Moving onto an occupied table merges the two orders, so it asks first;
     *  moving onto an empty one does not ask. */
    private void confirmTransfer(int from, int to) {
        // Occupancy is read again at confirm time rather than taken from the last draw.
        boolean occupied = Boolean.TRUE.equals(TillTables.occupancy().get(to));
        if (!occupied) { transfer(from, to); return; }

        // requireContext() throws if the fragment has been detached since the picker opened.
        new AlertDialog.Builder(requireContext())
                .setTitle("Prenos na " + TillTables.label(to))
                .setMessage("Na mizi " + TillTables.label(to) + " je že naročilo. "
                        + "Postavke z mize " + TillTables.label(from) + " bodo dodane k njemu.")
                .setPositiveButton("Prenesi", (d, w) -> transfer(from, to))
                .setNegativeButton("Prekliči", null)
                .show();
    }

    private void transfer(int from, int to) {
        try {
            // Both cursors are opened here, and any failure, including in opening them, is
            // reported as a transfer failure.
            TableTransfer.move(till().getCursor(from), till().getCursor(to));
        } catch (Exception failure) {
            till().showFailure("Postavk ni bilo mogoče prenesti na " + TillTables.label(to) + ".", failure);
        }
        // Refresh unconditionally: both tables shown on this screen may have changed.
        till().refreshCurrentScreen();
    }

    /** "N izdelkov" for an occupied table, or "zasedena" when there is no quantity
     *  to print. */
    private String itemCount(int table) {
        String quantity = quantityOn(table);
        // Empty text, whether from a failed cursor or from an empty formatted quantity, falls back
        // to "zasedena".
        return quantity.isEmpty() ? "zasedena" : quantity + " izdelkov";
    }

    private String quantityOn(int table) {
        // Each card opens its own cursor, and any failure becomes an empty string instead of
        // breaking the grid.
        try {
            ITableCursor cursor = till().getCursor(table);
            return SeznamAdapter.quantityText(TillOrder.totalQuantity(cursor));
        } catch (Exception ex) {
            return "";
        }
    }

    private void edit(int table) {
        TableEditDialog.show(getContext(), table, (name, color) -> {
            // Redraws so the new name and colour appear on the card straight away.
            TillTables.rename(table, name, color);
            render();
        });
    }

    private int dp(int pixels) {
        // Same conversion as elsewhere: 24 dp at density 1.5 gives 36 px.
        return Math.round(pixels * getResources().getDisplayMetrics().density);
    }
}

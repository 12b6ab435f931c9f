/*
 * Builds a search screen entirely in code: a header whose leading slot holds a search field and
 * whose trailing chip shows the active table, above a list of catalogue matches with a centred
 * message when there are none. Each text change, resume and till data change calls render, which
 * passes draw and a failure message to the inherited render overload. draw queries TillCatalogue,
 * reads per-code quantities from the active table's cursor, and refreshes the adapter, clear
 * button, chip and empty label. The adapter calls back into onAdd, onRemove and onQuantity, which
 * change the order through TillOrder and then re-render.
 */
package si.valrinia.POS_local.till.screens;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.order_finishing.SentLines;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.QuantityPicker;
import si.valrinia.POS_local.till.TillCatalogue;
import si.valrinia.POS_local.till.TillFragment;
import si.valrinia.POS_local.till.TillHeader;
import si.valrinia.POS_local.till.TillOrder;
import si.valrinia.POS_local.till.TillScreen;
import si.valrinia.POS_local.till.TillSettings;
import si.valrinia.POS_local.till.TillTables;
import si.valrinia.POS_local.till.iskanje.IskanjeAdapter;

/**
 * The search screen: a search bar at the top and live results below as the
 * user types; each result can be added to, removed from or given a quantity
 * on the active table's order.
 *
 * <p>Adding here goes through {@link TillOrder#add}.
 */
public class IskanjeFragment extends TillFragment implements IskanjeAdapter.OnResultAction {

    /**
     * Palette for the views built below; GREY tints the lens icon, the clear button and the empty
     * label.
     */
    private static final int BLUE = Color.parseColor("#10279E");
    private static final int GREY = Color.parseColor("#8A8FA8");
    private static final int BORDER = Color.parseColor("#D1D7FA");
    private static final int DIVIDER = Color.parseColor("#C2CAE8");
    private static final int CANVAS = Color.parseColor("#F7F8FC");
    private static final int INK = Color.parseColor("#13182F");

    /**
     * These are created by the layout helpers in onCreateView and read by draw, which relies on
     * the adapter check because the adapter is assigned after all of them.
     */
    private EditText query;
    private TextView clearQuery;
    private ListView list;
    private TextView emptyLabel;
    private TextView tableChip;
    private IskanjeAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The whole tree is built programmatically, so the inflater and container are not used.
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(CANVAS);
        root.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        root.setFocusableInTouchMode(true);

        root.addView(header());
        root.addView(listArea());

        // The adapter is created after listArea has set list; passing this registers the fragment
        // as the OnResultAction callback.
        adapter = new IskanjeAdapter(getContext(), this);
        list.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results and quantities are rebuilt each time the screen becomes visible.
        render();
    }

    @Override
    public void onTillDataChanged() {
        render();
    }

    // -- header -------------------------------------------------------------

    private View header() {
        TillHeader.Bar bar = TillHeader.create(getContext());
        // The trailing chip is kept so draw can show the active table's label; the search field
        // takes the leading slot instead of a title.
        tableChip = bar.trailing;
        bar.putLeading(searchField());
        return bar.view;
    }

    /** The search field: a magnifier icon, the text input and a clear button. */
    private View searchField() {
        query = new EditText(getContext());
        query.setHint("Išči po nazivu, šifri ali barkodi");
        query.setSingleLine(true);
        query.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        query.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        query.setBackground(null);
        query.setPadding(dp(10), 0, dp(10), 0);
        // Width 0 with weight 1 lets the input take whatever room the icon and clear button leave.
        query.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1));
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Every edit, including the programmatic clears from the clear button and onAdd,
            // triggers a full render.
            @Override public void afterTextChanged(Editable s) { render(); }
        });

        ImageView glass = new ImageView(getContext());
        Drawable lens = ContextCompat.getDrawable(getContext(), R.drawable.search);
        if (lens != null) {
            // mutate gives this view its own drawable state, so the colour filter does not tint
            // other users of the same resource.
            lens = lens.mutate();
            lens.setColorFilter(GREY, PorterDuff.Mode.SRC_IN);
            glass.setImageDrawable(lens);
        }
        LinearLayout.LayoutParams lensLp = new LinearLayout.LayoutParams(dp(20), dp(20));
        lensLp.setMargins(dp(10), 0, 0, 0);
        glass.setLayoutParams(lensLp);

        clearQuery = new TextView(getContext());
        clearQuery.setText("×");
        clearQuery.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        clearQuery.setTextColor(GREY);
        clearQuery.setGravity(Gravity.CENTER);
        clearQuery.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(44)));
        // Hidden until draw sees non-empty text.
        clearQuery.setVisibility(View.GONE);
        clearQuery.setOnClickListener(v -> {
            // Setting empty text fires afterTextChanged, which re-renders and hides this button
            // again.
            query.setText("");
            hideKeyboard();
        });

        LinearLayout field = new LinearLayout(getContext());
        field.setOrientation(LinearLayout.HORIZONTAL);
        field.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(4));
        shape.setColor(Color.WHITE);
        // The stroke width is 1 raw pixel, not converted through dp.
        shape.setStroke(1, BORDER);
        field.setBackground(shape);
        field.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(44)));
        field.addView(glass);
        field.addView(query);
        field.addView(clearQuery);
        return field;
    }

    private View listArea() {
        FrameLayout area = new FrameLayout(getContext());
        // Height 0 with weight 1 makes the list area fill the space below the header.
        area.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));

        list = new ListView(getContext());
        list.setDivider(new ColorDrawable(DIVIDER));
        list.setDividerHeight(1);
        list.setBackgroundColor(Color.WHITE);
        // An empty GradientDrawable as the selector draws no highlight on pressed rows.
        list.setSelector(new GradientDrawable());
        area.addView(list, new FrameLayout.LayoutParams(-1, -1));

        emptyLabel = new TextView(getContext());
        emptyLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        emptyLabel.setTextColor(GREY);
        emptyLabel.setGravity(Gravity.CENTER);
        emptyLabel.setPadding(dp(32), 0, dp(32), 0);
        // The empty label overlays the list, centred; its text and visibility are set in draw.
        FrameLayout.LayoutParams emptyLp = new FrameLayout.LayoutParams(-1, -2);
        emptyLp.gravity = Gravity.CENTER;
        area.addView(emptyLabel, emptyLp);
        return area;
    }

    // -- state --------------------------------------------------------------

    private void render() {
        render(this::draw, "Iskanja ni bilo mogoče prikazati.");
    }

    private void draw() {
        // Returns early while the views do not exist yet; since the adapter is assigned last in
        // onCreateView, a non-null adapter means the other view fields are set.
        if (adapter == null) return;
        String text = query.getText().toString();

        List<Row> results = TillCatalogue.search(text);
        ITableCursor cursor = cursor();
        // quantities maps article code to its quantity on the active table, so each result row can
        // show its badge; cursor may be null and is passed through as is.
        HashMap<String, BigDecimal> quantities = TillOrder.quantitiesByCode(cursor);

        adapter.setResults(results, quantities);
        clearQuery.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);

        // With no active table the chip is blank.
        tableChip.setText(cursor == null ? "" : TillTables.label(cursor.getTableIndex()));
        tableChip.setVisibility(TillSettings.hideMize() ? View.GONE : View.VISIBLE);

        // An empty result list is told apart: if the whole catalogue is empty, the message says
        // the article list is not loaded; otherwise, that no article matches.
        if (results.isEmpty()) {
            emptyLabel.setText(TillCatalogue.allArticles().isEmpty()
                    ? "Šifrant artiklov ni naložen."
                    : "Ni artikla s tem imenom.");
            emptyLabel.setVisibility(View.VISIBLE);
        } else {
            emptyLabel.setVisibility(View.GONE);
        }
    }

    // -- the search-results badge (−  QUANTITY  +) --------------------------
    //
    // These operate on the *last* line for the article (see TillOrder.removeLast).

    @Override
    public boolean onRemove(Row article) {
        // Returns false whenever nothing was removed (no active table, a sent line, or removeLast
        // failing), and true only after a removal and re-render.
        ITableCursor cursor = cursor();
        if (cursor == null) return false;
        String code = TillCatalogue.sifraOfRow(article);
        // The sent check runs before removal, so a locked line shows the notice instead of being
        // removed.
        if (TillOrder.removeLastTouchesSent(cursor, code)) {
            // The line that would be removed has already been sent.
            SentLines.sayLineLocked(getContext());
            return false;
        }
        if (!TillOrder.removeLast(cursor, code)) return false;
        render();
        return true;
    }

    @Override
    public void onAdd(Row article) {
        ITableCursor cursor = cursor();
        if (cursor == null) return;
        String code = TillCatalogue.sifraOfRow(article);
        // A failed add shows the failure and returns, so the query is kept and no screen switch or
        // quantity dialog follows.
        try {
            TillOrder.add(cursor, code);
        } catch (Exception failure) {
            till().showFailure("Artikla " + TillCatalogue.nameOf(article)
                    + " ni bilo mogoče dodati na seznam.", failure);
            return;
        }

        // Clearing the query re-renders through the text watcher.
        if (query.getText().length() > 0) query.setText(""); else render();

        // Switching to the list screen takes precedence: when both settings are on, the quantity
        // dialog is not shown.
        if (TillSettings.switchToSeznamAfterAdd()) {
            till().showScreen(si.valrinia.POS_local.till.TillScreen.SEZNAM);
            return;
        }
        if (TillSettings.askQuantityAfterAdd()) askQuantity(code, article);
    }

    /** Open the quantity dialog for the article just added. */
    private void askQuantity(String code, Row article) {
        ITableCursor cursor = cursor();
        if (cursor == null) return;
        // The dialog starts from the article's total quantity on the table, read after the add.
        onQuantity(article, TillOrder.quantityOf(cursor, code));
    }

    @Override
    public void onQuantity(Row article, BigDecimal currentQuantity) {
        ITableCursor cursor = cursor();
        if (cursor == null) return;
        String code = TillCatalogue.sifraOfRow(article);
        // Without a line for the article there is nothing to set, so no dialog opens.
        if (TillOrder.lastLineIndexOf(cursor, code) == -1) return; // no line for this article
        // The callback uses the cursor and code captured when the dialog opened.
        QuantityPicker.show(getContext(), TillCatalogue.nameOf(article), currentQuantity, newQty -> {
            // A quantity below lowestQuantityOf is refused with the locked-line notice; for
            // example, if it returns 2 and the user picks 1, the order is left unchanged.
            if (newQty.compareTo(TillOrder.lowestQuantityOf(cursor, code)) < 0) {
                SentLines.sayLineLocked(getContext());
                return;
            }
            TillOrder.setQuantity(cursor, code, newQty);
            render();
        });
    }

    private int dp(int pixels) {
        // Converts dp to pixels with the display density; at density 2.0, dp(44) gives 88.
        return Math.round(pixels * getResources().getDisplayMetrics().density);
    }
}

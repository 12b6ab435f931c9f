/*
 * Builds an AlertDialog that pairs each header-row label with the partner row's value at the same
 * column index and shows them in a scroll view capped to part of the screen height. Below the
 * fields it puts either a single back button or back plus add-to-order, which dismisses first and
 * then runs the callback.
 */
package si.valrinia.POS_local.sifranti.sifrantpartnerjev;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.Callable;

import si.valrinia.POS_local.sifranti.CappedScrollView;
import si.valrinia.POS_local.sifranti.DialogButtons;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Shows every field of a partner row as a label/value list, optionally
 * with an add-to-order action alongside the back button.
 */
public class PartnerDetailsDialog {

    /**
     * Values in the column with exactly this label are shown as yes/no instead of raw text.
     */
    private static final String VAT_COLUMN = "Zavezanec za DDV";
    private static final String EMPTY_VALUE = "-";
    private static final String LABEL_COLOR = "#757575";
    private static final String VALUE_COLOR = "#000000";
    /**
     * Fraction of screen height passed to CappedScrollView, so long partner records scroll inside
     * the dialog.
     */
    private static final float MAX_HEIGHT_FRACTION = 0.55F;

    private final Activity activity;
    /**
     * Supplies the labels, and its column order defines which partner column each label reads.
     */
    private final Row headerRow;

    public PartnerDetailsDialog(Activity activity, Row headerRow) {
        this.activity = activity;
        this.headerRow = headerRow;
    }

    /**
     * @param onAddToOrder runs when the cashier confirms adding this partner
     *                     to the current order; null hides that button and
     *                     shows a single back button instead.
     */
    public void show(Row partner, String title, Callable<Integer> onAddToOrder) {
        final AlertDialog details = new AlertDialog.Builder(activity).setTitle(title).create();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(createFieldList(partner));
        if (onAddToOrder == null) {
            content.addView(DialogButtons.createSingle(activity, "Nazaj", () -> details.dismiss()));
        } else {
            content.addView(DialogButtons.createRow(activity, "Nazaj", () -> details.dismiss(),
                    "Dodaj na račun", () -> {
                        details.dismiss();
                        // Exceptions thrown by the callback are swallowed after the dialog has
                        // closed.
                        try { onAddToOrder.call(); } catch (Exception ignored) {}
                    }));
        }
        details.setView(content);
        details.show();
    }

    private ScrollView createFieldList(Row partner) {
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.setPadding(dp(24), dp(8), dp(24), dp(8));
        for (int i = 0; i < headerRow.columns.size(); i++) {
            String label = headerRow.columns.get(i).getValue();
            // Columns missing from a short partner row become "" and are then shown as "-".
            String value = i < partner.columns.size() ? partner.columns.get(i).getValue() : "";
            fields.addView(createField(label, formatValue(label, value)));
        }
        ScrollView scroll = new CappedScrollView(activity, MAX_HEIGHT_FRACTION);
        scroll.addView(fields);
        return scroll;
    }

    private LinearLayout createField(String label, String value) {
        LinearLayout field = new LinearLayout(activity);
        field.setOrientation(LinearLayout.VERTICAL);
        field.setPadding(0, dp(6), 0, dp(6));

        TextView labelView = new TextView(activity);
        labelView.setText(label);
        labelView.setTextSize(12);
        labelView.setTextColor(Color.parseColor(LABEL_COLOR));

        TextView valueView = new TextView(activity);
        valueView.setText(value);
        valueView.setTextSize(16);
        valueView.setTextColor(Color.parseColor(VALUE_COLOR));

        field.addView(labelView);
        field.addView(valueView);
        return field;
    }

    /**
     * Examples: null or "  " gives "-"; for the VAT column "0" gives "Ne" and any other non-blank
     * value, such as " 1 ", gives "Da"; other labels return the trimmed text.
     */
    private String formatValue(String label, String value) {
        if (value == null || value.trim().isEmpty()) return EMPTY_VALUE;
        String trimmed = value.trim();
        if (VAT_COLUMN.equals(label)) {
            return trimmed.equals("0") ? "Ne" : "Da";
        }
        return trimmed;
    }

    private int dp(float value) {
        // Converts dp to pixels with the device density and truncates the result; for example, 24
        // dp at density 1.5 gives 36 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}

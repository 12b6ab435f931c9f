/*
 * Builds a row of clickable text chips, one per value, inside a FlowRow and tracks which one is
 * picked. The constructor fills the row and preselects the current value. Each click calls choose,
 * which updates the chosen index and the selected state of every chip, then notifies the optional
 * listener. value() reads the pick back.
 */
package si.valrinia.POS_local.common.form;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;

/**
 * A finite form value shown as selectable chips.  At most one chip is selected; a current value that is
 * not in the list leaves none selected and reads as an empty value.
 */
public final class ChipChoice {
    public interface OnChange {
        void changed();
    }

    private final List<String> values;

    private final List<TextView> chips = new ArrayList<>();

    private int chosen = -1;

    public ChipChoice(FlowRow row, List<String> values, String current,
                      final OnChange onChange) {
        // Works on its own copy, so the indexes captured by the click listeners stay aligned with
        // the chips even if the caller's list changes later.
        this.values = new ArrayList<>(values);
        // Clears the row first, so building another ChipChoice on the same row replaces its chips
        // instead of appending to them.
        row.removeAllViews();
        int padH = dp(row, 12);
        int padV = dp(row, 5);
        for (int i = 0; i < this.values.size(); i++) {
            final int index = i;
            TextView chip = new TextView(row.getContext());
            chip.setText(this.values.get(i));
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            chip.setTextColor(ContextCompat.getColorStateList(row.getContext(), R.color.form_chip_text));
            chip.setBackgroundResource(R.drawable.bg_form_chip);
            chip.setGravity(Gravity.CENTER);
            chip.setMinWidth(dp(row, 44));
            chip.setPadding(padH, padV, padH, padV);
            chip.setClickable(true);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    choose(index);
                    if (onChange != null) {
                        onChange.changed();
                    }
                }});
            row.addView(chip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            chips.add(chip);
        }
        // indexOf gives -1 when the trimmed current value is absent, so no chip is selected and
        // value() returns the empty string. A null current is looked up as the empty string.
        choose(this.values.indexOf(current == null ? "" : current.trim()));
    }

    public String value() {
        return chosen < 0 ? "" : values.get(chosen);
    }

    private void choose(int index) {
        chosen = index;
        for (int i = 0; i < chips.size(); i++) {
            chips.get(i).setSelected(i == index);
        }
    }

    private static int dp(View source, float value) {
        // Converts dp to whole pixels. For example, 12 dp at density 2.0 gives 24 px.
        return Math.round(value * source.getResources().getDisplayMetrics().density);
    }
}

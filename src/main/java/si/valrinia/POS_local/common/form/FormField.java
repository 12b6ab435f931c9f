package si.valrinia.POS_local.common.form;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import si.valrinia.POS_local.R;

/**
 * One labelled form field: a hint line under the input, plus the row behind the input whose background
 * reflects the state of the value.
 *
 * The hint line is colored by state (muted, ok, warning, error), so the one line below the field tells
 * both whether the value is right and why not.
 */
public final class FormField {
    private final View row;

    private final TextView hint;

    /**
     * Either view may be null: without a row only the hint changes, without a hint only the
     * background changes.
     */
    public FormField(View row, TextView hint) {
        this.row = row;
        this.hint = hint;
    }

    /** Nothing known yet and nothing to complain about. */
    public void clear() {
        show(null, R.color.form_muted, R.drawable.bg_form_input);
    }

    /** Neutral guidance: what the field expects. */
    public void note(String message) {
        show(message, R.color.form_muted, R.drawable.bg_form_input);
    }

    /** The value exists and is sensible. */
    public void ok(String message) {
        show(message, R.color.form_ok, R.drawable.bg_form_input);
    }

    /** The value exists but deserves a second look. */
    public void warn(String message) {
        show(message, R.color.form_warn, R.drawable.bg_form_input_warn);
    }

    /** The value is wrong. */
    public void error(String message) {
        show(message, R.color.form_error, R.drawable.bg_form_input_error);
    }

    /**
     * clear, note and ok share the plain input background; only warn and error change it.
     */
    private void show(String message, int colorResource, int underline) {
        if (row != null) {
            // Set before the hint check, so the row still shows the state when there is no hint
            // view.
            row.setBackgroundResource(underline);
        }
        if (hint == null) {
            return;
        }
        if (message == null || message.isEmpty()) {
            // GONE rather than INVISIBLE, so an empty hint takes no space; text and color are left
            // as they were.
            hint.setVisibility(View.GONE);
            return;
        }
        hint.setText(message);
        hint.setTextColor(ContextCompat.getColor(hint.getContext(), colorResource));
        hint.setVisibility(View.VISIBLE);
    }
}

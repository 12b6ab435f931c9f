package si.valrinia.POS_local.common.form;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.common.DialogStyle;

/**
 * Small helpers shared by the article and partner forms.
 */
public final class Forms {

    private Forms() {
    }

    /** Runs {@code onChange} after every text change in any of the fields. */
    public static void onChange(final Runnable onChange, EditText... fields) {
        for (EditText field : fields) {
            field.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) {
                    onChange.run();
                }
            });
        }
    }

    /** The field's text, trimmed; never null. */
    public static String text(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /** Closes the form; with unsaved changes it first asks whether to discard them. */
    public static void leave(final Activity activity, boolean dirty) {
        if (!dirty) {
            activity.finish();
            return;
        }
        DialogStyle.show(new AlertDialog.Builder(activity)
                .setTitle("Zavrzi spremembe?")
                .setMessage("Spremembe še niso shranjene.")
                .setPositiveButton("Zavrzi", (dialog, which) -> activity.finish())
                .setNegativeButton("Nazaj", null)
                .create());
    }

    /** The save button is dimmed while there is nothing to save. */
    public static void enableSave(View save, boolean enabled) {
        save.setEnabled(enabled);
        save.setAlpha(enabled ? 1f : 0.4f);
    }
}

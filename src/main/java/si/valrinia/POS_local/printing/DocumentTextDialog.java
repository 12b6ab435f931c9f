/*
 * Builds and shows a dialog with one labelled text input per requested field, each prefilled from
 * the current values, and hands the entered texts to the listener when the user confirms. The
 * inputs map links each field name to its EditText, so the confirm lambda can read every input
 * after editing. Cancel closes the dialog without calling the listener.
 */
package si.valrinia.POS_local.printing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DialogStyle;

public final class DocumentTextDialog {

    private DocumentTextDialog() {
    }

    public static void show(Context context, String title, String hint, List<String> fields,
                            Map<String, String> current, Listener listener) {
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_document_text, null);
        TextView hintView = content.findViewById(R.id.document_text_hint);
        hintView.setText(hint);
        hintView.setVisibility(hint == null || hint.isEmpty() ? View.GONE : View.VISIBLE);

        ViewGroup container = content.findViewById(R.id.document_text_fields);
        // The map keeps the order of the fields list. A duplicate field name still adds a second
        // row, but its key overwrites the first, so only the last row's text is returned.
        Map<String, EditText> inputs = new LinkedHashMap<>();
        for (String field : fields) {
            View row = LayoutInflater.from(context).inflate(R.layout.item_document_text_field, container, false);
            ((TextView) row.findViewById(R.id.document_text_label)).setText(field);
            EditText input = row.findViewById(R.id.document_text_input);
            // Only non-null prefills are applied; a field that is missing from current, or when
            // current itself is null, keeps the layout's default text.
            if (current != null && current.get(field) != null) {
                input.setText(current.get(field));
            }
            inputs.put(field, input);
            container.addView(row);
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .setPositiveButton("Potrdi", (d, which) -> {
                    // Values are read when the button is clicked, not when the dialog is built, so
                    // the listener receives the edited texts, including empty strings for blank
                    // fields.
                    Map<String, String> values = new HashMap<>();
                    for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
                        values.put(entry.getKey(), entry.getValue().getText().toString());
                    }
                    listener.onConfirm(values);
                })
                .setNegativeButton("Prekliči", null)
                .create();
        DialogStyle.show(dialog);
    }

    public interface Listener {
        void onConfirm(Map<String, String> values);
    }
}

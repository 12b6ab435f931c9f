/*
 * Shows one dialog for adding or editing a custom payment method. It holds a name field and, when
 * data is not kept on the device, a cash/card choice for the export code. The static add and edit
 * entry points create an instance with editing either null or set. show builds the form first,
 * because save reads the name and kartica views that form creates. Save and delete validate
 * through PaymentMethods and run onChanged only after a change succeeds, so the owning screen can
 * rebuild.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

/**
 * Adding or editing a payment method, including the code it is exported to Valrinia as.
 */
final class PaymentMethodDialog {

    /**
     * Also shown by NaciniPlacilaActivity when a switch-off is refused.
     */
    static final String LAST_ONE = "Vsaj en način plačila mora biti vklopljen.";

    private final Activity activity;
    /**
     * Null when adding. When editing, it is the method as it was when the dialog opened, which
     * supplies the id, the old name and the enabled flag.
     */
    private final si.valrinia.POS_local.payment_methods.PaymentMethod editing;
    private final Runnable onChanged;

    /**
     * Both views are created by form() and stay null until show has built the dialog.
     */
    private EditText name;
    private android.widget.RadioButton kartica;

    private PaymentMethodDialog(Activity activity,
                                si.valrinia.POS_local.payment_methods.PaymentMethod editing,
                                Runnable onChanged) {
        this.activity = activity;
        this.editing = editing;
        this.onChanged = onChanged;
    }

    static void add(Activity activity, Runnable onChanged) {
        new PaymentMethodDialog(activity, null, onChanged).show();
    }

    static void edit(Activity activity,
                     si.valrinia.POS_local.payment_methods.PaymentMethod method, Runnable onChanged) {
        new PaymentMethodDialog(activity, method, onChanged).show();
    }

    private void show() {
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setTitle(editing == null ? "Nov način plačila" : editing.name)
                    .setView(form())
                    .setPositiveButton("Shrani", null)
                    .setNegativeButton("Prekliči", null);
        // Delete is offered only when editing.
        if (editing != null)
            builder.setNeutralButton("Izbriši", null);

        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        // The dialog must be shown before getButton returns its buttons.
        si.valrinia.POS_local.common.DialogStyle.show(dialog);

        // Listeners are set after showing so the dialog stays open when saving fails.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) {
                        if (save()) dialog.dismiss();
                    }
                });
        if (editing != null)
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(new android.view.View.OnClickListener() {
                        @Override public void onClick(android.view.View v) {
                            confirmDelete(dialog);
                        }
                    });
    }

    private android.view.View form() {
        android.widget.LinearLayout form = new android.widget.LinearLayout(activity);
        form.setOrientation(android.widget.LinearLayout.VERTICAL);
        // setPadding takes pixels, not density-independent units.
        form.setPadding(48, 24, 48, 0);

        name = new EditText(activity);
        name.setHint("Ime, npr. Bon");
        name.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Typed names are capped at 17 characters.
        name.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(17)});
        name.setSingleLine(true);
        form.addView(name);

        RadioGroup codes = new RadioGroup(activity);
        android.widget.RadioButton gotovina = new android.widget.RadioButton(activity);
        gotovina.setId(android.view.View.generateViewId());
        gotovina.setText("Gotovina");
        kartica = new android.widget.RadioButton(activity);
        kartica.setId(android.view.View.generateViewId());
        kartica.setText("Kartica");
        codes.addView(gotovina);
        codes.addView(kartica);

        // The export code is only shown when data goes to Valrinia.
        if (!si.valrinia.POS_local.common.Provisioning.keepsDataOnDevice()) {
            android.widget.TextView label = new android.widget.TextView(activity);
            label.setText("V Valrinia se izvozi kot:");
            label.setPadding(0, 24, 0, 0);
            form.addView(label);
            form.addView(codes);
        }

        if (editing == null) {
            // New methods default to cash, which saves as "G".
            codes.check(gotovina.getId());
        } else {
            name.setText(editing.name);
            name.setSelection(name.getText().length());
            // Only "K" selects card. Any other stored code selects cash and would be saved back as
            // "G".
            codes.check("K".equals(editing.valriniaCode) ? kartica.getId() : gotovina.getId());
        }
        return form;
    }

    /// @return true when the method was saved and the dialog may close
    private boolean save() {
        String typed = name.getText().toString().trim();
        // For example, a typed "  Bon " becomes "Bon", and the code is "K" only with Kartica
        // checked, otherwise "G".
        String code = kartica.isChecked() ? "K" : "G";

        String problem = si.valrinia.POS_local.payment_methods.PaymentMethods.nameProblem(
                typed, editing == null ? 0L : editing.id);
        if (problem != null) {
            name.setError(problem);
            return false;
        }

        if (editing == null) {
            si.valrinia.POS_local.payment_methods.PaymentMethods.add(typed, code);
            onChanged.run();
            return true;
        }

        // renameProblem is consulted only when the name changed. Changing just the export code
        // therefore skips that check.
        if (!typed.equals(editing.name)) {
            String problemWithRename =
                    si.valrinia.POS_local.payment_methods.PaymentMethods.renameProblem(editing);
            if (problemWithRename != null) {
                name.setError(problemWithRename);
                return false;
            }
        }
        si.valrinia.POS_local.payment_methods.PaymentMethods.update(editing,
                new si.valrinia.POS_local.payment_methods.PaymentMethod(
                        editing.id, typed, code, editing.enabled));
        onChanged.run();
        return true;
    }

    private void confirmDelete(final androidx.appcompat.app.AlertDialog editor) {
        // Deletion is blocked by the same renameProblem check that guards a rename.
        String problem =
                si.valrinia.POS_local.payment_methods.PaymentMethods.renameProblem(editing);
        if (problem != null) {
            warn(problem);
            return;
        }
        // A disabled method always passes this check. An enabled one is blocked when isTheLastOne
        // reports it.
        if (editing.enabled
                && si.valrinia.POS_local.payment_methods.PaymentMethods.isTheLastOne(editing.name)) {
            warn(LAST_ONE);
            return;
        }
        si.valrinia.POS_local.common.DialogStyle.show(
                new AlertDialog.Builder(activity)
                .setTitle("Izbriši način plačila")
                .setMessage("Izbrišem način plačila \"" + editing.name
                        + "\"? Že izdani računi ga obdržijo.")
                .setPositiveButton("Izbriši", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The method is deleted first, then the editor closes, then onChanged
                        // runs, so the rebuilt list no longer contains the method.
                        si.valrinia.POS_local.payment_methods.PaymentMethods.delete(editing);
                        editor.dismiss();
                        onChanged.run();
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /**
     * Warnings open as a second dialog, and the editor stays open behind them.
     */
    private void warn(String message) {
        si.valrinia.POS_local.common.DialogStyle.show(
                new AlertDialog.Builder(activity)
                .setTitle("Opozorilo")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create());
    }
}

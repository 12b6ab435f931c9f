package si.valrinia.POS_local.entry;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;

/**
 * Wiring for the configuration page: the credential + usage-mode fields and
 * the Začni / Preskoči / Navodila buttons, over raw {@code findViewById}.
 */
class ConfigurationPage {

    /** Usage-mode indices. */
    static final int MODE_VALRINIA = 1;
    /**
     * These are indices into the modes array, not spinner positions. Convert with rowOf before
     * comparing to or setting the selection.
     */
    static final int MODE_STANDALONE = 0;

    private final EditText taxNumber;
    private final EditText password;
    private final Spinner mode;
    private final Button preskoci;
    /**
     * Taps accumulate with no time limit and reset only when the sixth tap opens the dialog.
     */
    private int logoTaps = 0;
    private static final int TAPS_TO_UNLOCK = 6;

    /** Mode-spinner positions: 0 is the placeholder, the modes follow, each offset by +1. */
    private static final int ROW_PLACEHOLDER = 0;
    /**
     * Shifts past the placeholder row: rowOf(MODE_STANDALONE) is 1 and rowOf(MODE_VALRINIA) is 2.
     */
    private static int rowOf(int i) { return i + ROW_PLACEHOLDER + 1; }
    private final Activity activity;

    ConfigurationPage(final Activity activity, final EntryActivityGui.Callbacks callbacks) {
        this.activity = activity;
        taxNumber = (EditText) activity.findViewById(R.id.Configuration_Taxnum_EditText);
        password = (EditText) activity.findViewById(R.id.Configuration_Password_EditText);
        mode = (Spinner) activity.findViewById(R.id.Configuration_Mode_Spinner);

        Button zacni = (Button) activity.findViewById(R.id.Configuration_Zacni_Button);
        zacni.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { callbacks.onZacni(); }
        });

        Button navodila = (Button) activity.findViewById(R.id.Configuration_NavodilaButton);
        navodila.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { EntryActivityGui.openNavodila(ConfigurationPage.this.activity); }
        });

        preskoci = (Button) activity.findViewById(R.id.Configuration_PreskociButton);
        preskoci.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { callbacks.onPreskociKonfiguracijo(); }
        });

        wirePasswordToggle();
        // Sets the adapter first and then selects the stored mode, since setSelection needs rows
        // in place to land on one.
        wireModeExplanation();
        wireServiceUnlock();
        prefillFromStoredCredential();
        hideModeOnBirobox();
    }

    /** Six logo taps pop the service-code dialog; success reveals Preskoči. */
    private void wireServiceUnlock() {
        View hiddenServiceBtn = activity.findViewById(R.id.Configuration_Logo);
        if (hiddenServiceBtn == null) return;
        hiddenServiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoTaps++;
                // The counter resets on the sixth tap whether or not the service code is accepted
                // later.
                if (logoTaps < TAPS_TO_UNLOCK) return;
                logoTaps = 0;
                new ServiceModeDialog().askForServiceCode(activity,
                        new ServiceModeDialog.Callback() {
                            @Override public void onSuccess() { preskoci.setVisibility(View.VISIBLE); }
                        });
            }
        });
    }

    /** The tax-number/password pair joined with an underscore. */
    String credential() {
        // For example, "123" and "abc" give "123_abc". Prefill splits at the first underscore, so
        // only the password half may contain "_".
        return taxNumber.getText().toString()
                + "_" + password.getText().toString();
    }

    boolean isFilled() {
        return !taxNumber.getText().toString().isEmpty()
                && !password.getText().toString().isEmpty();
    }

    /** A usage mode must be chosen when the mode is asked on this device. */
    boolean isModeChosen() {
        // When the mode is not asked on this device the check always passes, so the hidden spinner
        // never blocks Začni.
        if (!Provisioning.isAskedHere()) return true;
        return mode.getSelectedItemPosition() != ROW_PLACEHOLDER;
    }

    boolean importsFromValrinia() {
        // With the spinner hidden, Valrinia import is the default.
        if (!Provisioning.isAskedHere()) return true;
        return mode.getSelectedItemPosition() == rowOf(MODE_VALRINIA);
    }

    /** Select the persisted mode, or the placeholder if no mode was chosen yet. */
    private void selectStoredMode() {
        if (!Provisioning.isChosen()) {
            mode.setSelection(ROW_PLACEHOLDER);
            return;
        }
        // Any chosen state other than importsNothing maps to the Valrinia row.
        int index = Provisioning.importsNothing() ? MODE_STANDALONE : MODE_VALRINIA;
        mode.setSelection(rowOf(index));
    }

    /**
     * Fill the mode spinner with a placeholder row followed by the modes; the
     * label below shows the selected mode's explanation.
     */
    private void wireModeExplanation() {
        final TextView explanation = (TextView) activity
                .findViewById(R.id.Configuration_Mode_Explanation);
        final String[] texts = activity.getResources()
                .getStringArray(R.array.entry_usage_mode_explanations);

        List<String> rows = new ArrayList<>();
        rows.add(activity.getString(R.string.entry_usage_mode_placeholder));
        rows.addAll(Arrays.asList(activity.getResources().getStringArray(R.array.entry_usage_modes)));
        mode.setAdapter(new ModeAdapter(activity, rows));
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 (the placeholder) gives i = -1 and an empty label. Positions past the
                // explanations array also give an empty label.
                int i = position - rowOf(0);
                explanation.setText(i >= 0 && i < texts.length ? texts[i] : "");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { explanation.setText(""); }
        });
        // With the chooser wired, land on the persisted mode.
        selectStoredMode();
    }

    /**
     * Tapping the eye button flips the password field between hidden and
     * visible text and swaps the icon.
     */
    private void wirePasswordToggle() {
        final ImageButton toggle = (ImageButton) activity.findViewById(R.id.btn_toggle_password_visibility);
        // A one-element array lets the anonymous listener flip the state. It starts as hidden.
        final boolean[] visible = {false};
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visible[0] = !visible[0];
                int inputType = android.text.InputType.TYPE_CLASS_TEXT
                        | (visible[0]
                        ? android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                password.setInputType(inputType);
                toggle.setImageResource(visible[0] ? R.drawable.ic_eye_off : R.drawable.ic_eye);
                // Keep the cursor at the end so the toggle doesn't jump to position 0.
                password.setSelection(password.getText().length());
            }
        });
    }

    /**
     * Prefill the credential fields from the stored credential: split on the
     * underscore and put the halves into the fields. Nothing is prefilled if
     * there is no "_".
     */
    private void prefillFromStoredCredential() {
        String stored = GPersistentApiKey.Get();
        if (!stored.contains("_")) return;
        // A limit of 2 keeps later underscores in the password: "123_a_b" gives "123" and "a_b".
        String[] parts = stored.split("_", 2);
        taxNumber.setText(parts[0]);
        if (parts.length > 1) password.setText(parts[1]);
    }

    /** Hide the mode selector when the mode is not asked on this device. */
    private void hideModeOnBirobox() {
        if (Provisioning.isAskedHere()) return;
        activity.findViewById(R.id.Configuration_Mode_Block).setVisibility(View.GONE);
    }

    /**
     * The spinner adapter. The placeholder row is shown grey, cannot be
     * selected and has a zero-height dropdown row.
     */
    private static class ModeAdapter extends ArrayAdapter<String> {
        ModeAdapter(Context context, List<String> rows) {
            super(context, R.layout.spinner_item_field, rows);
            setDropDownViewResource(R.layout.spinner_item_centered);
        }

        @Override
        public boolean isEnabled(int position) {
            // The placeholder cannot be picked from the dropdown, but selectStoredMode can still
            // select it in code.
            return position != ROW_PLACEHOLDER;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views may be the plain placeholder View, and passing one on would break the
            // TextView cast.
            TextView view = (TextView) super.getView(position,
                    textOrNull(convertView), parent);
            view.setTextColor(ContextCompat.getColor(getContext(),
                    position == ROW_PLACEHOLDER ? R.color.grayblue : R.color.tina_lightblue));
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position != ROW_PLACEHOLDER) {
                return super.getDropDownView(position, textOrNull(convertView), parent);
            }
            // Hide placeholder dropdown rows: return a no-op view with zero height.
            View gone = (!(convertView instanceof TextView) && convertView != null) ? convertView : new View(getContext());
            gone.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return gone;
        }

        /** Recycled convertViews may be a hidden placeholder view — drop to null. */
        private static View textOrNull(View convertView) {
            return convertView instanceof TextView ? convertView : null;
        }
    }
}

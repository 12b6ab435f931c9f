package si.valrinia.POS_local.entry;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;

/**
 * Widget handling the operator login page: the operator spinner, the password
 * field, and the page's navigation buttons.
 *
 * <p>This class wires the button listeners itself, and exposes just the two
 * values the activity needs at log-in time ({@link #selectedUsername()} and
 * {@link #password()}).
 */
class OperatorLoginPage {
    private final EntryActivity activity;

    private final Spinner username;
    private final EditText password;

    OperatorLoginPage(EntryActivity activity,
                           EntryActivityGui.Callbacks callbacks) {
        this.activity = activity;
        this.username = activity.findViewById(R.id.Login_OperaterUsername_Spinner);
        this.password = activity.findViewById(R.id.Login_OperaterPassword_EditText);

        Button vstop = activity.findViewById(R.id.Login_Vstop_Button);
        vstop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onVstop();
            }
        });

        Button reload = activity.findViewById(R.id.Login_PonovnoNalozi_Button);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onGoToImport();
            }
        });
        if (Provisioning.importsNothing()) {
            // Nothing to re-import from, so the reload button is hidden.
            reload.setVisibility(View.GONE);
        }

        Button navodila = activity.findViewById(R.id.Login_NavodilaButton);
        navodila.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EntryActivityGui.openNavodila(activity);
            }
        });

        TextView back = activity.findViewById(R.id.Login_NazajNaKonfiguracijo_Link);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onBackToConfiguration();
            }
        });
        // The operator list is loaded only after every listener is wired. populateOperators() is
        // package-private, so it can be called again to reload the list.
        populateOperators();
    }

    /** @return the chosen operator's username, or null when nobody is chosen */
    String selectedUsername() {
        Object selected = username.getSelectedItem();
        // getSelectedItem() returns null when the adapter is empty or was never set, for example
        // when the operator store could not be read.
        return selected == null ? null : selected.toString();
    }

    /** @return the typed password */
    String password() {
        return password.getText().toString();
    }

    /**
     * Populates the username spinner with the operator usernames.
     * <p>The Birobox operaters are refreshed from the data source just before
     * the list is read. The refresh is best-effort — when it fails the locally
     * stored operaters are used.
     */
    void populateOperators() {
        try {
            activity.fetchAndStoreSifrant.setupValriniaOperaters();
        } catch (final Exception e) {
            /* fall back to the locally stored operaters */
        }
        // A failure to read the store is dropped. The spinner keeps whatever adapter it had
        // before, which is none on first load.
        try {
            OperatorStore os = OperatorStore.Factory.getStore(activity);
            fill(os.getActive());
        } catch (Exception e) {
        }
    }

    private void fill(List<OperatorRecord> operators) {
        List<String> users = new ArrayList<>();
        for (OperatorRecord op : operators) {
            users.add(op.getUsername());
        }
        // The closed spinner uses the field layout and the open drop-down uses the centered one.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item_field, users);
        adapter.setDropDownViewResource(R.layout.spinner_item_centered);
        username.setAdapter(adapter);
        String last = GPersistentString.Get("last_login_user", "last_login_user");
        // With no remembered user, the spinner stays on the first operator, as Android selects by
        // default.
        if (last.isEmpty()) {
            return;
        }
        // indexOf returns -1 when the remembered user is no longer an active operator, and the
        // selection is then left as is. With duplicate usernames, the first match wins.
        int index = users.indexOf(last);
        if (index >= 0) {
            username.setSelection(index);
        }
    }
}

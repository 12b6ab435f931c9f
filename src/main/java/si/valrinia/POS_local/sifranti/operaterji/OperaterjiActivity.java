/*
 * Lists every operator from the store as a card, and each card opens an action dialog whose items
 * depend on whether the operator is local. Every change is written straight to the store and then
 * followed by rebuild(); cards() reads the store again each time it runs. Adding and editing share
 * one form, told apart by a null record. Validation runs inside the Save handler and shows a
 * warning for the first rule that fails. All dialogs are built in code from a padded vertical box
 * of single-line fields.
 */
package si.valrinia.POS_local.sifranti.operaterji;

import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import si.valrinia.POS_local.common.DavcnaStevilka;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;

/**
 * The operators: add a local one, edit it, deactivate or reactivate any, delete a local one
 * that has issued no document, and set which permissions each is withheld. Operators imported
 * from Valrinia are replaced by the import, so only their name, state and permissions are kept
 * here.
 */
public class OperaterjiActivity extends CardMenuActivity {

    @Override
    protected String screenTitle() {
        return "Operaterji";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header's add button opens the form with no record, which makes it the form for a new
        // operator.
        ScreenHeader.withAdd(this, () -> form(null));
    }

    @Override
    protected List<CardItem> cards() {
        List<CardItem> cards = new ArrayList<>();
        // Each card keeps the record read when the cards were built, and its actions work on that
        // record.
        for (final OperatorRecord operator : store().getAll()) {
            cards.add(CardItem.opens(operator.getName(), () -> actions(operator))
                    .withSubtitle(describe(operator)));
        }
        return cards;
    }

    /**
     * The subtitle is the username, then " · skrbnik" for admins, then the origin, then " ·
     * deaktiviran" when deactivated. For example, an active local admin "kasa1" reads "kasa1 ·
     * skrbnik · na napravi".
     */
    private static String describe(OperatorRecord operator) {
        StringBuilder s = new StringBuilder(operator.getUsername());
        if (operator.isAdmin()) s.append(" · skrbnik");
        s.append(operator.isLocal() ? " · na napravi" : " · iz Valrinie");
        if (operator.isDeactivated()) s.append(" · deaktiviran");
        return s.toString();
    }

    private void actions(final OperatorRecord operator) {
        // labels and actions are filled together, so the index of the chosen item selects the
        // matching Runnable. Adding to one list without the other would shift every later item.
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        if (operator.isLocal()) {
            labels.add("Uredi");
            actions.add(() -> form(operator));
        } else {
            labels.add("Ime");
            actions.add(() -> rename(operator));
        }
        labels.add(operator.isDeactivated() ? "Aktiviraj" : "Deaktiviraj");
        // The toggle writes the opposite of the state the record had when the dialog opened.
        actions.add(() -> {
            store().setDeactivated(operator.getUsername(), !operator.isDeactivated());
            rebuild();
        });
        labels.add("Pravice");
        actions.add(() -> permissions(operator));
        if (operator.isLocal()) {
            labels.add("Izbriši");
            actions.add(() -> delete(operator));
        }
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle(operator.getName())
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /** Adds a local operator (existing == null) or edits one; the password is kept when left empty. */
    private void form(final OperatorRecord existing) {
        LinearLayout box = box();
        final EditText username = field(box, "Uporabniško ime", existing == null ? "" : existing.getUsername(), false);
        // The name is read with getNameOrNull, so an unset name shows as an empty field.
        final EditText name = field(box, "Ime in priimek", existing == null ? "" : nullToEmpty(existing.getNameOrNull()), false);
        final EditText taxNumber = field(box, "Davčna številka", existing == null ? "" : existing.getTaxNumber(), false);
        // This overrides the text input type set by field(), so the keyboard offers digits only.
        taxNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The password field is never prefilled, even when editing.
        final EditText password = field(box, existing == null ? "Geslo" : "Novo geslo (prazno: ostane)", "", true);
        final CheckBox admin = new CheckBox(this);
        admin.setText("Skrbnik (vse pravice)");
        admin.setChecked(existing != null && existing.isAdmin());
        box.addView(admin);

        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle(existing == null ? "Nov operater" : existing.getName())
                .setView(box)
                .setPositiveButton("Shrani", (d, w) -> {
                    String user = username.getText().toString().trim();
                    String tax = taxNumber.getText().toString().trim();
                    String pwd = password.getText().toString();
                    // 0 when adding; otherwise the edited operator's id. It is passed to
                    // usernameTaken and to editedLocal.
                    long id = existing == null ? 0 : existing.getId();
                    // The rules are checked in order and only the first failure is shown. The
                    // dialog closes on Save either way, so anything typed is lost after a warning.
                    if (user.isEmpty()) {
                        warn("Uporabniško ime ne sme biti prazno.");
                    } else if (store().usernameTaken(user, id)) {
                        warn("Uporabniško ime " + user + " že obstaja.");
                    } else if (!DavcnaStevilka.isValidOrEmpty(tax)) {
                        warn(DavcnaStevilka.ERROR);
                    } else if (existing == null && pwd.isEmpty()) {
                        warn("Vpišite geslo.");
                    } else {
                        String shownName = name.getText().toString().trim();
                        // editedLocal is given no password; a new one is set below only when
                        // something was typed.
                        OperatorRecord record = existing == null
                                ? OperatorRecord.local(user, pwd, tax, admin.isChecked())
                                : OperatorRecord.editedLocal(id, user, tax, admin.isChecked());
                        // A blank name is stored as null, not as an empty string.
                        record.setName(shownName.isEmpty() ? null : shownName);
                        if (existing != null) {
                            // The edit carries over the current deactivated state, which this form
                            // does not show.
                            record.setDeactivated(existing.isDeactivated());
                            if (!pwd.isEmpty()) record.setPassword(pwd);
                            store().update(record);
                        } else {
                            store().insert(record);
                        }
                        rebuild();
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    private void rename(final OperatorRecord operator) {
        LinearLayout box = box();
        final EditText name = field(box, "Ime in priimek", nullToEmpty(operator.getNameOrNull()), false);
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle(operator.getUsername())
                .setView(box)
                .setPositiveButton("Shrani", (d, w) -> {
                    String entered = name.getText().toString().trim();
                    // Only the name changes here; an empty entry clears it to null.
                    store().setName(operator.getUsername(), entered.isEmpty() ? null : entered);
                    rebuild();
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    private void permissions(final OperatorRecord operator) {
        final Permission[] all = Permission.values();
        // The store holds withheld permissions, so every permission whose key is not in this set
        // starts ticked as granted.
        final Set<String> withheld = store().getWithheldPermissions(operator.getId());
        // The checkbox listener updates granted in place, and Save reads it again; Cancel just
        // drops it.
        final boolean[] granted = new boolean[all.length];
        String[] labels = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            labels[i] = all[i].label;
            granted[i] = !withheld.contains(all[i].key);
        }
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle("Pravice: " + operator.getName()
                        + (operator.isAdmin() ? " (skrbnik ima vse pravice)" : ""))
                .setMultiChoiceItems(labels, granted, (d, which, checked) -> granted[which] = checked)
                .setPositiveButton("Shrani", (d, w) -> {
                    Set<String> keys = new LinkedHashSet<>();
                    // Save stores the unticked keys in enum order. Ticking every box stores an
                    // empty set.
                    for (int i = 0; i < all.length; i++) if (!granted[i]) keys.add(all[i].key);
                    store().setWithheldPermissions(operator.getId(), keys);
                    rebuild();
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    private void delete(final OperatorRecord operator) {
        // An operator who has issued documents is refused before any confirmation is shown.
        if (store().hasIssuedDocuments(operator.getId())) {
            warn("Operater je že izdajal dokumente, zato ga ni mogoče izbrisati. Lahko ga deaktivirate.");
            return;
        }
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle("Izbriši operaterja")
                .setMessage("Izbrišem operaterja " + operator.getName() + "?")
                .setPositiveButton("Izbriši", (d, w) -> {
                    store().delete(operator.getId());
                    rebuild();
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    private LinearLayout box() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        // Half the padding on top and none at the bottom.
        box.setPadding(pad, pad / 2, pad, 0);
        return box;
    }

    private EditText field(LinearLayout box, String hint, String value, boolean secret) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        field.setText(value);
        box.addView(field);
        return field;
    }

    private void warn(String message) {
        DialogStyle.show(new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("V redu", null)
                .create());
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private OperatorStore store() {
        // The store is fetched through its factory on every call rather than kept in a field.
        return OperatorStore.Factory.getStore(this);
    }
}

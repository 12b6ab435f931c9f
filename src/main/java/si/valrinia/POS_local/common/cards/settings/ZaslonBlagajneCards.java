/*
 * Builds the "Zaslon blagajne" card group from on/off toggles, single-choice radio dialogs and one
 * multi-choice dialog for extra till buttons, each value kept as a string through
 * GPersistentString or StoredChoice. The radio and extra-button cards compute their subtitles from
 * the stored values, and their dialogs call host.refresh() after writing so the cards show the new
 * state. The tables toggle leads to a warning listing the tables that still hold orders.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.till.TillSettings;
import si.valrinia.POS_local.till.TillTables;

/**
 * Settings cards for the cashier screen. Each stores its value under a persistent key that the
 * till reads directly.
 */
public final class ZaslonBlagajneCards {

	private ZaslonBlagajneCards() {}

	public static CardItem group(CardMenuActivity host) {
		List<CardItem> cards = new ArrayList<>();

		// The key stores whether the tables are hidden, so "true" means the toggle is off.
		cards.add(StoredChoice.toggle("Vklopi mize", "till_hide_mize", "true", "false", true, new Runnable() {
			// Reads the stored setting, so the warning follows only when the tables are now
			// hidden.
			@Override public void run() {
				// Closing the tables must not orphan anything sitting on them.
				if (TillSettings.hideMize()) warnAboutOpenTables(host);
			}}).withSubtitle("Blagajna ima zaslon Mize"));
		// Like the tables toggle, this stores "true" for off and "false" for on.
		cards.add(StoredChoice.toggle("Vklopi touchscreen", "till_hide_artikli", "true", "false", true)
				.withSubtitle("Izklopljeno: artikle iščete samo prek zaslona Iskanje"));

		// Labels and stored values are the same strings here.
		cards.add(radioChoice(host, "Število vrstic kategorij", "till_category_rows",
				new String[] { "1", "2" }, new String[] { "1", "2" }));

		// Off stores NOV_ARTIKEL and on stores POVECAJ.
		cards.add(StoredChoice.toggle("Združi količine na seznamu", "duplicateItem",
				"NOV_ARTIKEL", "POVECAJ", true).withSubtitle("Ponovno skeniran artikel poveča količino obstoječe vrstice"));

		cards.add(radioChoice(host, "Po dodajanju artikla v iskanju", "till_iskanje_after_add",
				new String[] { "Ostani na iskanju", "Preklopi na seznam" },
				new String[] { "ostani", "seznam" }));

		cards.add(StoredChoice.toggle("Po dodajanju vprašaj za količino", "till_iskanje_ask_quantity",
				"false", "true", false).withSubtitle("Velja le ob nastavitvi \"Ostani na iskanju\"!")
				.enabledWhen(new CardItem.Enabled() { @Override public boolean read() {
					return !TillSettings.switchToSeznamAfterAdd();
				}}));

		cards.add(radioChoice(host, "Pozicija artikla na seznamu", "izberiArtikel",
				new String[] { "Na konec", "Na začetek", "Po šifri" },
				new String[] { "KONEC", "ZACETEK", "SIFRA" }));

		cards.add(extraButtons(host));
		return CardItem.group("Zaslon blagajne", cards);
	}

	// --- tables ----------------------------------------------------------------------------

	/**
	 * While the tables are off, orders still open on them cannot be reached until the tables are
	 * turned back on, so the cashier is told which tables still have orders.
	 */
	private static void warnAboutOpenTables(CardMenuActivity host) {
		// Copied into a new list because it is changed and sorted below.
		List<Integer> open = new ArrayList<>(TillTables.occupiedTables());
		// remove(Object) is used, not remove(int): Integer.valueOf(0) deletes the value 0 wherever
		// it sits, while remove(0) would drop the first element.
		open.remove(Integer.valueOf(0));   // table 0 stays in use while the tables are off
		if (open.isEmpty()) return;

		// Example: occupied tables 3, 0, 1 become [1, 3] after the removal and sort, giving the
		// text "label(1), label(3)".
		Collections.sort(open);
		StringBuilder names = new StringBuilder();
		for (Integer index : open) {
			if (names.length() > 0) names.append(", ");
			names.append(TillTables.label(index));
		}
		DialogStyle.show(new AlertDialog.Builder(host)
				.setTitle("Odprta naročila na mizah")
				.setMessage("Na mizah " + names + " so še odprta naročila. Dokler so mize izklopljene, "
						+ "blagajna dela samo na mizi " + TillTables.label(0) + ", do teh naročil pa ne "
						+ "morete. Ostanejo shranjena in se vrnejo, ko mize spet vklopite.")
				.setPositiveButton("V redu", null)
				.create());
	}

	// --- helpers ---------------------------------------------------------------------------

	/** A choice among stored strings, picked in a single-choice dialog; the subtitle shows the current label. */
	private static CardItem radioChoice(final CardMenuActivity host, final String title, final String key,
			final String[] labels, final String[] values) {
		// labels and values are parallel arrays; the list form lets selected find the stored
		// string's position.
		final List<String> stored = Arrays.asList(values);
		return CardItem.does(title, new Runnable() { @Override public void run() {
			DialogStyle.show(new AlertDialog.Builder(host).setTitle(title)
					.setSingleChoiceItems(labels, selected(stored, key), new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							// Stores the value at the clicked label's position, then dismisses and
							// refreshes so the subtitle shows the new label.
							GPersistentString.Set(key, values[which]);
							dialog.dismiss();
							host.refresh();
						}})
					.setNegativeButton("Prekliči", null).create());
		}}).withSubtitle(new CardItem.Subtitle() { @Override public String read() {
			return labels[selected(stored, key)];
		}});
	}

	private static int selected(List<String> stored, String key) {
		// A never-written or unknown value gives -1, which maps to 0, so the first option is
		// preselected and shown; a stored "3" for category rows shows label "1".
		int index = stored.indexOf(GPersistentString.Get(key));
		return index < 0 ? 0 : index;
	}

	/** The optional till buttons and the keys that switch them. */
	private static List<ExtraButton> extraButtonList() {
		// Built fresh on every call, so the Birobox-only entry follows Product.isBirobox() each
		// time the subtitle or dialog reads it.
		List<ExtraButton> buttons = new ArrayList<>();
		buttons.add(new ExtraButton("Količina", "till_show_kolicina", "false", "true", true));
		buttons.add(new ExtraButton("Cena", "till_show_cena", "false", "true", true));
		buttons.add(new ExtraButton("Popust", "till_show_popust", "false", "true", true));
		buttons.add(new ExtraButton("Komentar", "till_show_komentar", "false", "true", true));
		if (si.valrinia.POS_local.common.Product.isBirobox()) {    // Birobox only
			// Uses NE/DA as its values and is off by default, unlike the others, which default to
			// on.
			buttons.add(new ExtraButton("Ločitev", "showLocitev", "NE", "DA", false));
		}
		return buttons;
	}

	private static CardItem extraButtons(final CardMenuActivity host) {
		return CardItem.does("Prikaz dodatnih gumbov", new Runnable() { @Override public void run() {
			pickExtraButtons(host);
		}}).withSubtitle(new CardItem.Subtitle() { @Override public String read() {
			// Joins the labels of buttons that are on: with Količina and Cena on, the subtitle
			// reads "Količina, Cena".
			StringBuilder on = new StringBuilder();
			for (ExtraButton button : extraButtonList()) if (button.isOn()) {
				if (on.length() > 0) on.append(", ");
				on.append(button.label);
			}
			return on.length() == 0 ? "Brez dodatnih gumbov" : on.toString();
		}});
	}

	/** All extra buttons in one multi-choice dialog; the choices are stored only on "Shrani". */
	private static void pickExtraButtons(final CardMenuActivity host) {
		final List<ExtraButton> buttons = extraButtonList();
		String[] labels = new String[buttons.size()];
		// checked starts from the stored states and is changed in place by the dialog listener, so
		// nothing is written before Shrani.
		final boolean[] checked = new boolean[buttons.size()];
		for (int i = 0; i < buttons.size(); i++) { labels[i] = buttons.get(i).label; checked[i] = buttons.get(i).isOn(); }

		DialogStyle.show(new AlertDialog.Builder(host).setTitle("Prikaz dodatnih gumbov")
				.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}})
				.setPositiveButton("Shrani", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// Writes every button, changed or not, so each key ends up explicitly set;
						// Prekliči leaves all keys as they were.
						for (int i = 0; i < buttons.size(); i++) buttons.get(i).set(checked[i]);
						host.refresh();
					}})
				.setNegativeButton("Prekliči", null).create());
	}

	private static final class ExtraButton {
		final String label;
		final String key;
		final String offValue;
		final String onValue;
		final boolean defaultOn;   // state assumed while the key has never been written

		ExtraButton(String label, String key, String offValue, String onValue, boolean defaultOn) {
			this.label = label; this.key = key; this.offValue = offValue; this.onValue = onValue; this.defaultOn = defaultOn;
		}

		/**
		 * Delegates to StoredChoice.isOn with this button's on value and default.
		 */
		boolean isOn() { return StoredChoice.isOn(key, onValue, defaultOn); }

		/**
		 * Writes the button's on or off string; defaultOn plays no part once the key has a value.
		 */
		void set(boolean on) { GPersistentString.Set(key, on ? onValue : offValue); }
	}
}

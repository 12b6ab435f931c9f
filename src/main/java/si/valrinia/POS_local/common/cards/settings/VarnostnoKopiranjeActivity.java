/*
 * Offers four actions in two card groups: uploading a backup to the Birobox account, restoring one
 * from it, saving the database as a zip through the system document picker, and restoring from a
 * file on the device or picked anywhere. Every restore path first passes behindServiceCode and
 * then confirmRestore, so the user enters the service code and confirms the overwrite before
 * DatabaseBackup runs. Reading the account's backup list runs on a worker thread behind a progress
 * dialog and hands its result back to the UI thread. The two document-picker requests both return
 * through onActivityResult, which tells them apart by request code.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.DatabaseBackup;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ChoiceDialog;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.DocumentName;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.data.BackupShare;
import si.valrinia.POS_local.data.BiroboxBackups;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.LocalRestore;

/**
 * Backup and restore of the till's database, either to the Birobox account or to a local file
 * on the device or in the cloud. Each restore goes through the service code, since a wrong
 * backup overwrites the whole till.
 */
public class VarnostnoKopiranjeActivity extends CardMenuActivity {

	/**
	 * Request codes for the two picker intents; they must differ so onActivityResult can send a
	 * returned URI either to restore or to save.
	 */
	private static final int REQUEST_BACKUP_FILE = 7301;
	private static final int REQUEST_SAVE_BACKUP = 7302;

	@Override protected String screenTitle() { return "Varnostno kopiranje"; }

	@Override protected List<CardItem> cards() {
		List<CardItem> cards = new ArrayList<>();

		if (!"taxphoneTest".equals("birobox")) {
			List<CardItem> birobox = new ArrayList<>();
			birobox.add(CardItem.does("Varnostno kopiranje na Birobox", new Runnable() {
				@Override public void run() { backupToBirobox(); }
			}).withSubtitle("Kopijo naloži na Biroboxov račun"));
			birobox.add(CardItem.does("Obnovi iz Biroboxa", new Runnable() {
				@Override public void run() {
					// The chooser opens only from the service-code dialog's onSuccess, so nothing
					// is listed or restored until the code is accepted.
					behindServiceCode(new Runnable() { @Override public void run() { chooseBiroboxBackup(); } });
				}
			}).withSubtitle("Bazo povrni iz kopije na Biroboxovem računu"));
			cards.add(CardItem.group("Birobox", birobox));
		}

		List<CardItem> local = new ArrayList<>();
		local.add(CardItem.does("Shrani varnostno kopijo lokalno", new Runnable() {
			@Override public void run() { saveBackupSomewhere(); }
		}).withSubtitle(new CardItem.Subtitle() {
			@Override public String read() {
				// The size is computed when the subtitle is read, not once when the card is built,
				// so it follows the current database.
				long kilobytes = BackupShare.kilobytes(BackupShare.databaseBytes(VarnostnoKopiranjeActivity.this));
				return "Velikost baze: " + kilobytes + " kB";
			}
		}));
		local.add(CardItem.does("Obnovi iz lokalne kopije", new Runnable() {
			@Override public void run() {
				behindServiceCode(new Runnable() { @Override public void run() { chooseLocalBackup(); } });
			}
		}).withSubtitle("Bazo povrni iz datoteke v napravi ali v oblaku"));
		cards.add(CardItem.group("Lokalna kopija", local));

		return cards;
	}

	/** Restoring replaces every row of this till's data, so it sits behind the service code. */
	private void behindServiceCode(final Runnable accepted) {
		new ServiceModeDialog().askForServiceCode(this, new ServiceModeDialog.Callback() {
			@Override public void onSuccess() { accepted.run(); }
		});
	}

	// --- Birobox ---------------------------------------------------------------------------

	private void backupToBirobox() {
		new DatabaseBackup(this).backupDatabase(
				new Runnable() { @Override public void run() { runOnUiThread(new Runnable() {
					@Override public void run() { say("BACKUP", "Backup podatkov je bil uspešno izveden."); }
				});}},
				new Runnable() { @Override public void run() { say("NAPAKA", "Backup podatkov ni uspel. Preverite internetno povezavo."); }});
	}

	private void chooseBiroboxBackup() {
		ApplicationStatusDisplayer.progressOpen(this, "Nalagam", "Berem seznam kopij...");
		// The account listing is read off the UI thread; the result and any exception are copied
		// into final locals so the UI-thread runnable can see them.
		new Thread(new Runnable() { @Override public void run() {
			List<BiroboxBackups.Entry> entries = null;
			Exception failure = null;
			try { entries = BiroboxBackups.list(DataAccessorSingleton.getInstance()); }
			catch (Exception ex) { failure = ex; }
			final List<BiroboxBackups.Entry> found = entries;
			final Exception error = failure;
			runOnUiThread(new Runnable() { @Override public void run() {
				// The progress dialog is closed first on every outcome, before any message or
				// choice dialog appears.
				ApplicationStatusDisplayer.progressClose();
				if (error != null) {   // tells a storage failure apart from a genuinely empty account
					say("NAPAKA", "Seznama varnostnih kopij ni bilo mogoče prebrati. Preverite internetno povezavo.");
					return;
				}
				if (found.isEmpty()) { say("OBNOVITEV", "Na Biroboxovem računu ni varnostnih kopij."); return; }
				offerBiroboxBackups(found);
			}});
		}}).start();
	}

	/** Lets the user pick one of the account's backups and restores it after confirmation. */
	private void offerBiroboxBackups(final List<BiroboxBackups.Entry> entries) {
		ChoiceDialog.show(this, "Izberite varnostno kopijo", BiroboxBackups.labels(entries),
				null, "Obnovi",
				new ChoiceDialog.Chosen() { @Override public void chosen(int index) {
					// The chosen index is used directly on entries, the list the labels were made
					// from; the confirmation shows entry.label while the restore is addressed by
					// entry.name.
					final BiroboxBackups.Entry entry = entries.get(index);
					confirmRestore(entry.label, new Runnable() { @Override public void run() {
						new DatabaseBackup(VarnostnoKopiranjeActivity.this).restoreDatabase(entry.name);
					}});
				}});
	}

	// --- this device / anywhere ------------------------------------------------------------

	private void chooseLocalBackup() {
		final List<LocalRestore.Candidate> candidates = LocalRestore.onDevice(this);
		// With no backups found on the device, the chooser is skipped and the system file picker
		// opens straight away.
		if (candidates.isEmpty()) { openFilePicker(); return; }

		// One extra slot at the end holds the picker entry: with two candidates both arrays have
		// three items, and index 2 means "pick a file"; paths gets no value in that slot.
		String[] labels = new String[candidates.size() + 1];
		String[] paths = new String[candidates.size() + 1];
		for (int i = 0; i < candidates.size(); i++) { labels[i] = candidates.get(i).label; paths[i] = candidates.get(i).file.getAbsolutePath(); }
		labels[candidates.size()] = "Izberi datoteko v napravi ali v oblaku...";

		ChoiceDialog.show(this, "Izberite varnostno kopijo", labels, paths, "Naprej",
				new ChoiceDialog.Chosen() { @Override public void chosen(int index) {
					if (index == candidates.size()) { openFilePicker(); return; }
					final LocalRestore.Candidate candidate = candidates.get(index);
					confirmRestore(candidate.label, new Runnable() { @Override public void run() {
						new DatabaseBackup(VarnostnoKopiranjeActivity.this).restoreFromFile(candidate.file);
					}});
				}});
	}

	/** Lets the user choose where to save a zip of the database; without a document picker it is shared instead. */
	private void saveBackupSomewhere() {
		// ACTION_CREATE_DOCUMENT lets the user create the target file; its URI comes back under
		// REQUEST_SAVE_BACKUP and the zip is written there.
		Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		create.addCategory(Intent.CATEGORY_OPENABLE);
		create.setType("application/zip");
		create.putExtra(Intent.EXTRA_TITLE, BackupShare.suggestedFileName());
		try { startActivityForResult(create, REQUEST_SAVE_BACKUP); }
		catch (ActivityNotFoundException noPicker) { BackupShare.shareBackup(this); }   // no document picker: share it out
	}

	private void openFilePicker() {
		// The picked document's URI comes back under REQUEST_BACKUP_FILE and goes on to
		// confirmRestore.
		Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		pick.setType("*/*");   // any file type can be picked
		startActivityForResult(pick, REQUEST_BACKUP_FILE);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns without a message, and other request codes are left to the
		// superclass call above.
		if (resultCode != RESULT_OK) return;
		if (requestCode != REQUEST_BACKUP_FILE && requestCode != REQUEST_SAVE_BACKUP) return;
		final Uri picked = (data == null) ? null : data.getData();
		// A successful result without a URI is reported to the user instead of being passed on.
		if (picked == null) { say("NAPAKA", "Datoteke ni bilo mogoče odpreti."); return; }

		// Saving writes to the document the user just created and needs no confirmation; only the
		// open request leads to a restore.
		if (requestCode == REQUEST_SAVE_BACKUP) { BackupShare.saveBackup(this, picked); return; }
		confirmRestore(name(this, picked), new Runnable() { @Override public void run() {
			new DatabaseBackup(VarnostnoKopiranjeActivity.this).restoreFromUri(picked);
		}});
	}

	/**
	 * Display name for the confirmation text; falls back to a generic phrase when DocumentName
	 * gives an empty name.
	 */
	private static String name(Context context, Uri uri) {
		String name = DocumentName.of(context, uri);
		return name.isEmpty() ? "izbrana datoteka" : name;
	}

	/**
	 * restore runs only from the positive button, and the negative button just closes the dialog;
	 * what appears between blank lines so the user sees which backup will replace the data.
	 */
	private void confirmRestore(String what, final Runnable restore) {
		DialogStyle.show(new AlertDialog.Builder(this)
				.setTitle("Obnovitev baze")
				.setMessage("Vsi trenutni podatki na tej blagajni bodo izbrisani in zamenjani s kopijo:\n\n"
						+ what + "\n\nTega dejanja ni mogoče razveljaviti.")
				.setPositiveButton("Obnovi", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) { restore.run(); }
				})
				.setNegativeButton("Prekliči", null)
				.create());
	}

	private void say(String title, String message) {
		DialogStyle.show(new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).create());
	}
}

/*
 * Imports articles from an .xlsx sheet obtained from the server or through the device document
 * picker, and saves a template sheet through the save dialog. Both sources end on a worker thread
 * in analyse, which reads the first sheet, builds an ArticleImportPlan against a catalogue of the
 * current articles and posts the plan to the UI thread for confirm. Only after the user accepts
 * does runImport, again on a worker thread, write to the article store, place the articles on the
 * touchscreen sifrant and call setupSifrantArtiklov when a fetcher exists. Each background step
 * opens the progress dialog first and closes it on the UI thread, through failOnUiThread on
 * errors.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ChoiceDialog;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.DocumentName;
import si.valrinia.POS_local.common.SifrantLocks;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.excel.ArticleColumn;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.excel.ArticleImportPlan;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.excel.ArticleImportTemplate;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.excel.XlsxReader;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.excel.XlsxRow;

/**
 * Article import from an Excel (.xlsx) sheet, reached through the cards menu.
 *
 * <p>Steps:
 * <ol>
 *   <li>{@link #saveTemplate()} saves a template sheet through the system save dialog.</li>
 *   <li>{@link #openFilePicker()} reads a sheet from the device, {@link #chooseOnServer()}
 *       one from the Valrinia server.</li>
 *   <li>{@link #analyse(InputStream, String)} reads the sheet and builds the plan off the UI thread.</li>
 *   <li>{@link #confirm(ArticleImportPlan, String)} shows the counts and errors and asks before
 *       anything is written.</li>
 *   <li>{@link #runImport(ArticleImportPlan)} writes the additions and changes and places the
 *       articles on the touchscreen sifrant.</li>
 * </ol>
 */
public class UvozArtiklovActivity extends CardMenuActivity
{
	/**
	 * MIME type set on the save dialog so the template is created as an Excel workbook; the open
	 * dialog uses no filter.
	 */
	private static final String XLSX_MIME =
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	/**
	 * Request codes let onActivityResult tell a picked sheet from a chosen template location.
	 */
	private static final int REQUEST_SHEET = 7401;
	private static final int REQUEST_SAVE_TEMPLATE = 7402;

	/**
	 * Cap on error lines listed in the confirmation; the rest are summarised as a count.
	 */
	private static final int ERRORS_SHOWN = 30;

	@Override
	protected String screenTitle()
	{
		return "Uvoz artiklov iz Excela";
	}

	@Override
	protected List<CardItem> cards()
	{
		List<CardItem> cards = new ArrayList<CardItem>();

		// The birobox flavour gets no server card.
		List<CardItem> source = new ArrayList<CardItem>();
		if (!"taxphoneTest".equals("birobox"))
			source.add(CardItem.does("Z Valrinia strežnika", new Runnable()
			{
				@Override public void run() { chooseOnServer(); }
			}).withSubtitle("Datoteke .xlsx v mapi stranke na strežniku"));

		source.add(CardItem.does("Iz naprave", new Runnable()
		{
			@Override public void run() { openFilePicker(); }
		}).withSubtitle("Datoteka v napravi, na USB ključu ali v oblaku"));
		cards.add(CardItem.group("Uvozi datoteko", source));

		List<CardItem> template = new ArrayList<CardItem>();
		template.add(CardItem.does("Shrani predlogo", new Runnable()
		{
			@Override public void run() { saveTemplate(); }
		}).withSubtitle("Datoteka uvoz_artiklov.xlsx s stolpci, primeri in navodili"));

		template.add(CardItem.does("Stolpci", new Runnable()
		{
			@Override public void run() { say("STOLPCI", columnsHelp()); }
		}).withSubtitle(columnCaptions()));

		cards.add(CardItem.group("Predloga", template));
		return cards;
	}

	/**
	 * Lists the .xlsx files on the Valrinia server and lets the person pick one.
	 *
	 * <p>The downloaded file goes through the same analysis as one picked on the
	 * device. Files are shown as a flat list with the folder beside the name.
	 */
	private void chooseOnServer()
	{
		// The progress dialog opened here is closed on the UI thread in both the failure and the
		// success branch below.
		ApplicationStatusDisplayer.progressOpen(this, "Nalagam", "Iščem datoteke...");

		// Filled on the worker thread before the UI step is posted, then read only inside that
		// step.
		final List<String> found = new ArrayList<String>();
		new Thread(new Runnable()
		{
			@Override public void run()
			{
				Exception failure = null;
				try
				{
					IDataAccessor server = DataAccessorSingleton.getInstance();
					if (server == null) throw new IllegalStateException("Ni povezave s strežnikom.");
					// Searches with an empty first argument and the .xlsx extension; results are
					// filtered again case-insensitively, so null entries and a path such as
					// report.xlsx.bak are dropped while Data.XLSX is kept.
					List<String> files = server.Search("", ".xlsx");
					if (files != null)
						for (String path : files)
							if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".xlsx")) found.add(path);
				}
				catch (Exception ex) { failure = ex; }

				// Copied into a final local because the UI runnable can only capture final values;
				// any exception, including a missing server connection, becomes the generic
				// network message.
				final Exception error = failure;
				runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						ApplicationStatusDisplayer.progressClose();
						if (error != null)
						{
							say("NAPAKA", "Seznama datotek ni bilo mogoče prebrati. Preverite internetno povezavo.");
							return;
						}
						if (found.isEmpty())
						{
							say("UVOZ ARTIKLOV", "V mapi na strežniku ni datotek .xlsx.");
							return;
						}
						offerServerFiles(found);
					}
				});
			}
		}).start();
	}

	private void offerServerFiles(final List<String> files)
	{
		final String[] labels = new String[files.size()];
		final String[] details = new String[files.size()];
		for (int i = 0; i < files.size(); i++)
		{
			// The folder path tells apart two files with the same name.
			String full = files.get(i).replace('\\', '/');
			// Backslashes become slashes first, so A\B\x.xlsx gives label x.xlsx and detail A/B,
			// while a bare name has no detail.
			int cut = full.lastIndexOf('/');
			labels[i] = cut < 0 ? full : full.substring(cut + 1);
			details[i] = cut < 0 ? null : full.substring(0, cut);
		}

		ChoiceDialog.show(this, "Izberite datoteko", labels, details, "Naprej", new ChoiceDialog.Chosen()
		{
			@Override public void chosen(int index)
			{
				// The label, not the full path, is carried on for the progress text and the
				// confirmation heading.
				downloadAndRead(files.get(index), labels[index]);
			}
		});
	}

	private void downloadAndRead(final String path, final String label)
	{
		ApplicationStatusDisplayer.progressOpen(this, "Nalagam", "Prenašam " + label + "...");

		new Thread(new Runnable()
		{
			@Override public void run()
			{
				final byte[] bytes;
				try
				{
					// The server returns the file as Base64 text; any failure in fetching or
					// decoding ends here with its message, before analysis starts.
					bytes = Base64.decode(DataAccessorSingleton.getInstance().DownloadBase64(path), Base64.DEFAULT);
				}
				catch (Exception ex)
				{
					failOnUiThread("Datoteke ni bilo mogoče prenesti: " + ex.getMessage());
					return;
				}
				// analyse runs on this same worker thread, closes the stream itself and closes the
				// progress dialog through the UI thread.
				analyse(new ByteArrayInputStream(bytes), label);
			}
		}).start();
	}

	private void openFilePicker()
	{
		Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		// No type filter; a file that is not .xlsx is reported by the analysis.
		pick.setType("*/*");
		// Without a document picker on the device the activity lookup fails and the user is told
		// instead of the screen crashing.
		try { startActivityForResult(pick, REQUEST_SHEET); }
		catch (ActivityNotFoundException e) { say("NAPAKA", "Na napravi ni brskalnika datotek."); }
	}

	private void saveTemplate()
	{
		Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		save.addCategory(Intent.CATEGORY_OPENABLE);
		save.setType(XLSX_MIME);
		// Suggested file name for the save dialog; the user may change it.
		save.putExtra(Intent.EXTRA_TITLE, "uvoz_artiklov.xlsx");
		try { startActivityForResult(save, REQUEST_SAVE_TEMPLATE); }
		catch (ActivityNotFoundException e) { say("NAPAKA", "Na napravi ni brskalnika datotek."); }
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		super.onActivityResult(request, result, data);
		// Cancelled dialogs and unrelated request codes are ignored before the result data is
		// read.
		if (result != RESULT_OK) return;
		if (request != REQUEST_SHEET && request != REQUEST_SAVE_TEMPLATE) return;

		Uri uri = data == null ? null : data.getData();
		if (uri == null)
		{
			say("NAPAKA", "Datoteke ni bilo mogoče odpreti.");
			return;
		}

		// The template is written on the UI thread; only reading a picked sheet is moved to a
		// worker thread.
		if (request == REQUEST_SAVE_TEMPLATE)
		{
			writeTemplate(uri);
			return;
		}

		final String label = DocumentName.of(this, uri);
		// DocumentName may give an empty name, in which case a generic label is used in the
		// progress text and the confirmation.
		final String shownLabel = label.isEmpty() ? "izbrana datoteka" : label;
		ApplicationStatusDisplayer.progressOpen(this, "Nalagam", "Berem " + shownLabel + "...");

		final Uri picked = uri;
		new Thread(new Runnable()
		{
			@Override public void run()
			{
				InputStream in = null;
				try
				{
					in = getContentResolver().openInputStream(picked);
					// openInputStream may return null, which is turned into an exception so both
					// cases share the failure message.
					if (in == null) throw new IOException("ni vsebine");
				}
				catch (Exception ex)
				{
					failOnUiThread("Datoteke ni bilo mogoče odpreti: " + ex.getMessage());
					return;
				}
				analyse(in, shownLabel);
			}
		}).start();
	}

	private void writeTemplate(Uri uri)
	{
		OutputStream out = null;
		try
		{
			// Mode "wt" opens for writing with truncation, so an existing file chosen in the save
			// dialog is overwritten rather than partly kept.
			out = getContentResolver().openOutputStream(uri, "wt");
			if (out == null) throw new IOException("ni mogoče pisati");
			ArticleImportTemplate.write(out);
			say("PREDLOGA", "Predloga je shranjena. Izpolnite list Artikli in ga uvozite.");
		}
		catch (Exception ex)
		{
			say("NAPAKA", "Predloge ni bilo mogoče shraniti: " + ex.getMessage());
		}
		finally { if (out != null) try { out.close(); } catch (IOException ignored) {} }
	}

	/**
	 * Must run off the UI thread with the progress dialog already open: it reads the stream,
	 * builds the plan, then posts either the plan or a failure to the UI thread, which closes the
	 * dialog.
	 */
	private void analyse(InputStream in, final String label)
	{
		final ArticleImportPlan plan;
		try
		{
			List<XlsxRow> rows;
			try
			{
				rows = XlsxReader.readFirstSheet(in);
			}
			finally
			{
				// Closed in finally so the stream is released even when the sheet cannot be read.
				in.close();
			}
			// The rows are compared against a catalogue built from the article store as it is at
			// this moment.
			plan = ArticleImportPlan.of(rows, catalogue());
		}
		catch (Exception ex)
		{
			// Exceptions without a message get the advice to resave as .xlsx; others show their
			// own message.
			failOnUiThread(friendly(ex));
			return;
		}

		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				ApplicationStatusDisplayer.progressClose();
				// A fatal problem in the plan stops here with its message, and no confirmation is
				// offered.
				if (plan.getFatal() != null) { say("UVOZ ARTIKLOV", plan.getFatal()); return; }
				confirm(plan, label);
			}
		});
	}

	private ArticleImportPlan.Catalogue catalogue()
	{
		// Codes sold this year and the rename locks are loaded once and captured for nameLocked,
		// which is asked per existing article.
		final Set<String> sold = OrderStore.Factory.getStore(this).articleCodesSoldThisYear();
		final SifrantLocks locks = SifrantLocks.current();

		final Map<String, ArticleRecord> byCode = new HashMap<String, ArticleRecord>();
		final Map<String, ArticleRecord> byBarcode = new HashMap<String, ArticleRecord>();
		for (ArticleRecord article : store().getAll())
		{
			String code = article.getCode().trim();
			// Codes and barcodes are trimmed and blank ones skipped; on duplicates the first
			// article read keeps the key.
			if (!code.isEmpty() && !byCode.containsKey(code)) byCode.put(code, article);
			String barcode = article.getBarcode().trim();
			if (!barcode.isEmpty() && !byBarcode.containsKey(barcode)) byBarcode.put(barcode, article);
		}

		return new ArticleImportPlan.Catalogue()
		{
			@Override public ArticleRecord byCode(String code) { return byCode.get(code); }
			@Override public ArticleRecord byBarcode(String barcode) { return byBarcode.get(barcode); }
			@Override public boolean nameLocked(ArticleRecord existing)
			{
				// The name counts as locked when the locks refuse a rename; whether the article's
				// trimmed code was sold this year is passed to that check.
				return !locks.canRenameArticle(sold.contains(existing.getCode().trim()));
			}
		};
	}

	private void confirm(final ArticleImportPlan plan, String label)
	{
		StringBuilder message = new StringBuilder();
		message.append("Datoteka: ").append(label).append("\n\n");
		message.append("Novi artikli: ").append(plan.getAdded().size()).append("\n");
		message.append("Spremenjeni artikli: ").append(plan.getChanged().size()).append("\n");
		message.append("Nespremenjeni artikli: ").append(plan.getUnchanged().size()).append("\n");

		List<String> errors = plan.getErrors();
		if (!errors.isEmpty())
		{
			// With 45 error rows, 30 are listed and the rest appear as "... in še 15".
			message.append("Vrstice z napako: ").append(errors.size()).append(" (ne bodo uvožene)\n\n");
			for (int i = 0; i < errors.size() && i < ERRORS_SHOWN; i++)
				message.append(errors.get(i)).append("\n");
			if (errors.size() > ERRORS_SHOWN)
				message.append("... in še ").append(errors.size() - ERRORS_SHOWN).append("\n");
		}

		// With nothing to add or change only an information dialog appears, so the import cannot
		// be started.
		if (!plan.hasWork())
		{
			say("UVOZ ARTIKLOV", message.append("\nV datoteki ni artiklov za uvoz.").toString());
			return;
		}

		DialogStyle.show(new AlertDialog.Builder(this)
				.setTitle("UVOZ ARTIKLOV")
				.setMessage(message.toString())
				.setNegativeButton("Prekliči", null)
				.setPositiveButton("Uvozi", new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface d, int w) { d.dismiss(); runImport(plan); }
				})
				.create());
	}

	private void runImport(final ArticleImportPlan plan)
	{
		ApplicationStatusDisplayer.progressOpen(this, "Prosimo počakajte...", "Uvažam artikle");

		new Thread(new Runnable()
		{
			@Override public void run()
			{
				int categoriesCreated;
				try
				{
					List<ArticleRecord> added = new ArrayList<ArticleRecord>();
					for (ArticleImportPlan.Entry entry : plan.getAdded()) added.add(entry.article);
					List<ArticleRecord> changed = new ArrayList<ArticleRecord>();
					for (ArticleImportPlan.Entry entry : plan.getChanged()) changed.add(entry.article);

					// Additions and changes go to the store together in one call, before any
					// placement on the sifrant.
					store().importArticles(added, changed);

					// Every entry is passed on with its previous name, if any, and its category.
					List<TouchscreenSifrantEditor.Placement> placements = new ArrayList<TouchscreenSifrantEditor.Placement>();
					for (ArticleImportPlan.Entry entry : plan.getAll())
						placements.add(new TouchscreenSifrantEditor.Placement(entry.article.getCode(),
								entry.article.getName(),
								entry.existing == null ? "" : entry.existing.getName(),
								entry.category));
					categoriesCreated = TouchscreenSifrantEditor.placeImported(placements);

					// The article sifrant is set up again only if the entry screen's fetcher
					// exists; otherwise this step is skipped.
					if (EntryActivity.fetchAndStoreSifrant != null)
						EntryActivity.fetchAndStoreSifrant.setupSifrantArtiklov();
				}
				catch (Exception ex)
				{
					// Any exception, from the store write or from the placement, ends the import
					// with its message and no summary.
					failOnUiThread("Uvoz ni uspel: " + ex.getMessage());
					return;
				}

				final int created = categoriesCreated;
				runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						ApplicationStatusDisplayer.progressClose();
						StringBuilder done = new StringBuilder();
						done.append("Dodanih artiklov: ").append(plan.getAdded().size()).append("\n");
						done.append("Posodobljenih artiklov: ").append(plan.getChanged().size());
						// The category line appears only when categories were created, and the
						// skipped-rows line only when the plan had errors.
						if (created > 0) done.append("\nNovih kategorij: ").append(created);
						if (!plan.getErrors().isEmpty())
							done.append("\nIzpuščenih vrstic: ").append(plan.getErrors().size());
						say("UVOZ KONČAN", done.toString());
					}
				});
			}
		}).start();
	}

	private static String columnCaptions()
	{
		StringBuilder captions = new StringBuilder();
		// Captions in enum declaration order, joined by commas, form the subtitle of the columns
		// card.
		for (ArticleColumn column : ArticleColumn.values())
		{
			if (captions.length() > 0) captions.append(", ");
			captions.append(column.caption);
		}
		return captions.toString();
	}

	private static String columnsHelp()
	{
		return "Prva vrstica prvega lista so naslovi stolpcev, vrstni red ni pomemben.\n\n"
				+ ArticleColumn.CODE.caption + " - če artikel s to šifro obstaja, se posodobi, sicer se doda nov\n"
				+ ArticleColumn.NAME.caption + " - obvezen za nov artikel\n"
				+ ArticleColumn.PRICE.caption + " - obvezna za nov artikel\n"
				+ ArticleColumn.TAX_RATE.caption + " - 22, 9,5, 5 ali 0; obvezen za nov artikel\n"
				+ ArticleColumn.BARCODE.caption + " - brez šifre se artikel išče po barkodi\n"
				+ ArticleColumn.UNIT.caption + " - enota mere: kos, kg, l ...\n"
				+ ArticleColumn.CATEGORY.caption + " - kategorija na zaslonu blagajne; ustvari se, če je ni\n\n"
				+ "Uvoz samo dodaja in posodablja. Prazna celica pri obstoječem artiklu pomeni: ne spreminjaj.";
	}

	private static String friendly(Exception ex)
	{
		String message = ex.getMessage();
		return message == null ? "Datoteka ni v obliki .xlsx. V Excelu jo shranite kot "
				+ "\"Excelov delovni zvezek (*.xlsx)\" in poskusite znova." : message;
	}

	private ArticleStore store()
	{
		return ArticleStore.Factory.getStore(this);
	}

	private void failOnUiThread(final String message)
	{
		// Can be called from any worker thread; it closes the progress dialog and shows the
		// message on the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				ApplicationStatusDisplayer.progressClose();
				say("NAPAKA", message);
			}
		});
	}

	private void say(String title, String message)
	{
		DialogStyle.show(new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.create());
	}
}

package si.valrinia.POS_local.entry;

import android.content.Context;

import java.io.File;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.data.sqlite.OrderStore;

/**
 * Builds and runs the data import / reimport flow of the entry screen.
 *
 * <p>What happens before the reimport starts depends on the product:
 * <ul>
 *   <li>Taxphone ({@code fiscalizes()}) — the stored data is deleted without a prompt</li>
 *   <li>Birobox — the {@link ReimportOrdersPrompt}, whose answer decides whether
 *       the stored orders are deleted</li>
 * </ul>
 */
public class ReimportingFlowBuilder {

    EntryActivity activity;

    /** The master-data store setup the flow runs. */
    DataStoreSetupBuilder setupBuilder;

    /** Runs the transfer and, for a re-import, the step in front of it. */
    DataReimportingFlow dataReimportingFlow;

    /**
     * @param onImportCompleted what runs once the data store setup has completed
     */
    public ReimportingFlowBuilder(EntryActivity activity, FetchAndStoreSifrant fetchAndStoreSifrant,
            Runnable onImportCompleted, OrderListActivityTransition orderListActivityTransition) {
        this.setupBuilder = new DataStoreSetupBuilder(activity, fetchAndStoreSifrant,
                orderListActivityTransition).setOnCompleted(() -> onImportCompleted.run());
        Consumer<Callable<Integer>> beforeReimportingListener;
        // Builds that fiscalize delete the stored data without asking and never touch the
        // OrderStore.
        if (!Product.fiscalizes()) {
            // Birobox asks whether the stored orders should be deleted too.
            beforeReimportingListener = (onComplete) -> {
                ReimportOrdersPrompt reimportOrdersPrompt = new ReimportOrdersPrompt(activity);
                // The prompt's answer arrives as deleteOrders. Shared preferences are cleared
                // either way.
                reimportOrdersPrompt.ask((deleteOrders) -> deleteDataBirobox(activity, deleteOrders), onComplete);
            };
        } else {
            beforeReimportingListener = onComplete -> {
                try {
                    deleteDataTaxphone(activity);
                    onComplete.call();
                } catch (Exception e) {
                    // Consumer cannot throw checked exceptions, so failures from deleting or from
                    // onComplete are rethrown unchecked.
                    throw new RuntimeException(e);
                }
            };
        }
        this.dataReimportingFlow = new DataReimportingFlow(activity, fetchAndStoreSifrant, orderListActivityTransition)
                .set_BeforeReimporting_Listener(beforeReimportingListener);
    }

    /** Records the entered credential and chosen items in the flow and runs it. */
    public void go(String dataAccessCredential, Set<ProvisionedItem> chosen, boolean isReimport) {
        // The credential and choices go into the setup builder before it is handed to the flow and
        // the flow is built.
        this.setupBuilder.setDataAccessCredential(dataAccessCredential);
        this.setupBuilder.setChosen(chosen);
        this.dataReimportingFlow.set_DataStoreSetup(setupBuilder);
        EntryActivity_DataAccessorAccessManager dataAccess =
                this.dataReimportingFlow.build();
        if (isReimport) {
            dataAccess.onReimportData(dataAccessCredential);
        } else {
            dataAccess.connectToDatasource(dataAccessCredential);
        }
    }

    /**
     * @param x preference name
     * @return true when data should be preserved; false when data should be deleted
     */
	private static boolean shouldPreserve(String x) {
		// Matching is a case-sensitive substring test on the file name, ".xml" included. Any file
		// whose name merely contains a fragment is kept, so "printer" also keeps
		// "printer_settings.xml". Broad fragments cover narrower ones: "obracun_" covers
		// "obracun_mail_", and "kamera" covers "kameramode". A new preference file is wiped on
		// reimport unless its name contains one of these fragments.
		if (x.contains("ErrorLogs") || x.contains("PREF_FURS_DATA") || x.contains("TABLE_COLOR")
				|| x.contains("PREF_FURS_TEST_ISSUING") || x.contains("TABLE_IDX_TO_TABLE_NAME2")
				|| x.contains("PREF_CURRENT_INVOICE_NUMBER") || x.contains("CERTIFICATE_PASSWORD")
				|| x.contains("persistInvoiceFooterContent") || x.contains("persistInvoiceHeaderContent")
				|| x.contains("INTEGRACIJA_ELLYPOS") || x.contains("ELLYPOS_URL") || x.contains("ECR_ID")
				|| x.contains("ECR_SECRET") || x.contains("TERMINAL_ID") || x.contains("TIMEOUT")
				|| x.contains("ELLYPOS_NACIN_PLACILA") || x.contains("autoexport") || x.contains("narociloPrintOnSave")
				|| x.contains("narociloSendButton") || x.contains("kamera") || x.contains("kameramode")
				|| x.contains("izberiArtikel") || x.contains("duplicateItem") || x.contains("showLocitev")
				|| x.contains("PRESET_COMMENTS_LIST") || x.contains("backup_folder") || x.contains("obracun_mail_")
				|| x.contains("upn_qr_") || x.contains("klavzula_94_zddv") || x.contains("VALRINIA_SYNC")
				|| x.contains("till_") || x.contains("obracun_") || x.contains("kioskcfg_")
				|| x.contains("settings_preferences") || x.contains("printer") || x.contains("NACINPLACILADOBAVNICA")
				|| x.contains("NACINPLACILAGOTOVINA") || x.contains("NACINPLACILAKARTICA")
				|| x.contains("NACINPLACILAVKLOPIPODPIS") || x.contains("licenca") || x.contains("ITEMTYPE")
				|| x.contains("last_login_user") || x.contains("PREF_PROVISIONING")
				|| x.contains("PREF_APP_MODE") || x.contains("ORDER_LIST_")
				|| x.contains("PREF_TOUCHSCREEN_SIFRANT")
				|| x.contains("PREF_TOUCHSCREEN_OWN_LAYOUT"))
			return true;
		else
			return false;
	}

	/**
	 * Only shared preferences are cleared here. Stored orders survive.
	 */
	private static void deleteDataTaxphone(EntryActivity activity) {
		// Deletes all shared preferences files except those which are relevant for user configuration, or other saved data
		deleteAllSharedPrefs(activity, (x) -> {
			return shouldPreserve(x);
		});
	}

	private static void deleteDataBirobox(EntryActivity activity, boolean deleteOrders) {
		// Deletes all shared preferences files except those which are relevant for user configuration, or other saved data
		deleteAllSharedPrefs(activity, (x) -> {
			return shouldPreserve(x);
		});
		// Orders are deleted only after the preferences are cleared, and only when the operator
		// chose "Pobriši vse".
		if (deleteOrders) {
			OrderStore orderStore = OrderStore.Factory.getStore(activity.getApplicationContext());
			orderStore.deleteAllOrders();
		}
	}

	/**
	 * skipCondition returns true for files to keep. The directory is the parent of getFilesDir()
	 * plus "/shared_prefs/".
	 */
	private static void deleteAllSharedPrefs(EntryActivity activity, Function<String, Boolean> skipCondition) {
		File dir = null;
		try {
			dir = new File(activity.getApplicationContext().getFilesDir().getParent() + "/shared_prefs/");
			String[] children = dir.list();
			// A missing or unreadable directory gives null, and nothing is cleared.
			if (children == null)
				return;
			for (String x : children) {
				if (skipCondition.apply(x))
					continue;
				// The file name without ".xml" is the preference name. clear() with commit()
				// empties the file synchronously but does not delete it.
				activity.getApplicationContext().getSharedPreferences(x.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
			}
		} catch (Exception e) {
			// An exception stops the loop, so the remaining files are left uncleared.
			e.printStackTrace();
		}
	}

}

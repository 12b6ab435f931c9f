/*
 * Runs the entry screens of the till, from configuration through data import to operator login,
 * and then opens the order list. Setup waits for Bluetooth permission: the FetchAndStoreSifrant
 * instance, the transition, the GUI and the reimport flow are created only after the grant, so
 * every GUI callback relies on it. Configuration goes through activation, or its skip, to
 * runImport, which hands the credential to the reimport flow; when that flow completes, the login
 * page is shown. Login checks the operator and loads the article and customer lists on a worker
 * thread. Back on the UI thread, enterTheTill starts fiscalization and a licence check, and then
 * goToOrders exports archived orders and opens the order list.
 */
package si.valrinia.POS_local.entry;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;

import si.valrinia.POS_local.BiroboxAlertDialogPrompt;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.MojBirobox;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationService;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.ServiceMode;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.kiosk.KioskImageStore;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.orders_full.exporting.racun.RacunExporter;
import si.valrinia.POS_local.update.UpdateFlow;

public class EntryActivity extends AppCompatActivity implements EntryActivityGui.Callbacks {

    static final String TAG = "LoginActivity_M";
    /**
     * Holds the operator, article and customer lists used at login; it is static and is replaced
     * with a new instance each time permission is granted.
     */
    public static FetchAndStoreSifrant fetchAndStoreSifrant;

    /**
     * Hides the keyboard and moves to the order list; like gui and dataReimportingFlow, it is null
     * until Bluetooth permission is granted.
     */
    public OrderListActivityTransition transition;

    private EntryActivityGui gui;

    /**
     * The credential entered on the configuration screen, kept so later entry steps
     * can use it.
     */
    private String dataAccessCredential;

    private BluetoothPermissionHandler bluetoothPermissionHandler;

    /**
     * Built with onImportCompleted as its completion callback, so a finished import shows the
     * login page.
     */
    ReimportingFlowBuilder dataReimportingFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup is deferred to the grant callback; if permission is denied, no content view is
        // set and nothing is built.
        bluetoothPermissionHandler = new BluetoothPermissionHandler(this, new BluetoothPermissionHandler.PermissionRequestResult() {
            @Override
            public void onPermissionGranted() {
                fetchAndStoreSifrant = new FetchAndStoreSifrant();
                transition = new OrderListActivityTransition(EntryActivity.this);

                gui = new EntryActivityGui(EntryActivity.this, EntryActivity.this);
                // startingPage returns the login page only when the device is both activated and
                // chosen, and the configuration page otherwise.
                gui.show(EntryActivityGui.startingPage());

                dataReimportingFlow = new ReimportingFlowBuilder(EntryActivity.this, fetchAndStoreSifrant, EntryActivity.this::onImportCompleted, transition);
                UpdateFlow.checkOnLogin(EntryActivity.this);
            }

            @Override
            public void onPermissionDenied() {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding is needed because the handler learns the outcome only here and then calls
        // onPermissionGranted or onPermissionDenied.
        bluetoothPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes any progress indicator still open on return, for example after leaving for
        // another activity; the two calls are wrapped separately so a failure in one does not skip
        // the other.
        try {
            ApplicationStatusDisplayer.progressCloseOnUiThread(this);
        } catch (Exception ex) {}

        try {
            ApplicationStatusDisplayer.progressClose();
        } catch (Exception ex) {}
    }

    /**
     * Exports, in the background, every order still unexported in the on-device archive.
     * Does nothing without a data accessor or when data is kept on the device.
     */
    private void startDeferredExportFromArchives() {
        // With no data accessor there is nowhere to export to, so nothing is started.
        if (DataAccessorSingleton.getInstance() == null) return;
        if (Provisioning.keepsDataOnDevice()) return;

        // Export runs on a worker thread because it walks every business year and every unexported
        // order in it.
        new Thread(() -> {
            try {
                OrderStore store = OrderStore.Factory.getStore(getApplicationContext());
                for (Integer year : store.getBusinessYears()) {
                    for (OrderViewModel order : store.getUnexportedOrders(year)) {
                        try {
                            // The exporter's flag is true only for orders whose document type is
                            // exactly "dobavnica".
                            new RacunExporter(
                                    this,
                                    DataAccessorSingleton.getInstance(),
                                    "dobavnica".equals(order.getDocumentType())
                            ).Export(order);
                            // An order is marked exported only after Export returns without
                            // throwing; a failed order keeps its unexported state and is listed
                            // again on a later run.
                            order.setExported(true);
                            store.markExported(order.getId());
                        } catch (Exception ex) {
                            // order stays unexported
                        }
                    }
                }
            } catch (Exception ex) {
                // archive unavailable -> nothing exported
            }
        }).start();
    }

    @Override
    public void onZacni() {
        ConfigurationPage config = gui.configuration;
        // The configuration page is null whenever another page is shown, so a late callback does
        // nothing.
        if (config == null) return;

        if (!config.isFilled()) {
            showSnackbar("Vnesite davčno številko in geslo");
            return;
        }
        if (!config.isModeChosen()) {
            showSnackbar("Izberite način uporabe");
            return;
        }

        // Kept so that credentialForImport prefers this entered value over the stored key.
        dataAccessCredential = config.credential();
        boolean importsFromValrinia = config.importsFromValrinia();

        // Nothing to ask on this device: import everything straight away.
        if (!Provisioning.isAskedHere()) {
            // When nothing is asked on this device, activation is skipped and all provisioned
            // items are imported.
            runImport(EnumSet.allOf(ProvisionedItem.class));
            return;
        }

        // The progress indicator opened here is closed in onActivated once activation calls back.
        ApplicationStatusDisplayer.prosimoPocakajte(this, "Preverjam");

        new Activation(this).go(dataAccessCredential, () -> onActivated(importsFromValrinia));
    }

    /**
     * Skips activation: stores the credential, grants the service licence grace period,
     * opens the session and continues as if activated.
     */
    @Override
    public void onPreskociKonfiguracijo() {
        ConfigurationPage config = gui.configuration;
        if (config == null) return;

        if (!config.isFilled()) {
            showSnackbar("Vnesite davčno številko in geslo");
            return;
        }
        if (!config.isModeChosen()) {
            showSnackbar("Izberite način uporabe");
            return;
        }

        dataAccessCredential = config.credential();
        boolean importsFromValrinia = config.importsFromValrinia();

        // The key is persisted so that later calls to credentialForImport and enterTheTill can use
        // it after the entered value is gone.
        GPersistentApiKey.Set(dataAccessCredential);
        ServiceLicenceGrace.grant();
        SessionAccessor.open(dataAccessCredential);

        Toast.makeText(this, "Licenca preskočena do " + ServiceLicenceGrace.expiryDate(), Toast.LENGTH_LONG).show();

        onActivated(importsFromValrinia);
    }

    private void onActivated(boolean importsFromValrinia) {
        // Closes the progress opened by onZacni; on the skip path none was opened.
        ApplicationStatusDisplayer.progressClose();

        if (importsFromValrinia) {
            runImport(EnumSet.allOf(ProvisionedItem.class));
        } else {
            // Without Valrinia data, ask about the existing data before continuing.
            new ImportedDataPrompt(this).ask(() -> runImport(EnumSet.noneOf(ProvisionedItem.class)));
        }
    }

    @Override
    public void onPrenesiPodatke() {
        // Unlike onActivated, this import always requests every provisioned item.
        runImport(EnumSet.allOf(ProvisionedItem.class));
    }

    private void runImport(Set<ProvisionedItem> chosen) {
        String credential = credentialForImport();
        // If neither an entered nor a stored credential exists, the user is sent back to
        // configuration instead of starting an import.
        if (credential.isEmpty()) {
            showSnackbar("Vnesite davčno številko in geslo");
            gui.show(EntryPage.CONFIGURATION);
            return;
        }

        ApplicationStatusDisplayer.prosimoPocakajte(this, "Nalagam");

        // The third argument passes whether a mode is already chosen, read at the moment of the
        // call.
        dataReimportingFlow.go(credential, chosen, Provisioning.isChosen());
    }

    /** The entered credential, or else the stored one. */
    private String credentialForImport() {
        if (dataAccessCredential != null && !dataAccessCredential.isEmpty()) return dataAccessCredential;
        return GPersistentApiKey.Get();
    }

    private void onImportCompleted() {
        // Replaces the current page, so gui.configuration and gui.importPage become null and only
        // gui.login is set.
        gui.show(EntryPage.LOGIN);
    }

    @Override
    public void onMojBirobox() {
        // The same entered-or-stored credential is passed to MojBirobox as the "credential" extra.
        String credential = credentialForImport();
        if (credential.isEmpty()) {
            showSnackbar("Vpis ni uspel.");
            return;
        }

        Intent intent = new Intent(this, MojBirobox.class);
        intent.putExtra("credential", credential);
        startActivity(intent);
    }

    @Override
    public void onVstop() {
        OperatorLoginPage operatorLogin = gui.login;
        if (operatorLogin == null) return;

        try {
            // The operator list is reloaded on each attempt; if loading fails, it becomes empty,
            // so only operators stored on the device can log in.
            fetchAndStoreSifrant.setupValriniaOperaters();
        } catch (Exception ex) {
            fetchAndStoreSifrant.valriniaOperaters = new ArrayList<>();
        }

        try {
            // Throws on any mismatch; on success the operator is stored globally and read by the
            // steps below.
            GGlobals.vpisaniOperater = validateUserCredentials(operatorLogin.selectedUsername(), operatorLogin.password());
        } catch (Exception ex) {
            EventLog.login(operatorLogin.selectedUsername(), false);
            Toast.makeText(this, "Uporabniško ime ali geslo je napačno!", Toast.LENGTH_LONG).show();
            return;
        }

        // Permissions are loaded for the operator who just logged in.
        Permissions.loadFor(this, GGlobals.vpisaniOperater.username, GGlobals.vpisaniOperater.admin);

        // A real operator login ends service mode.
        ServiceMode.switchOff();

        // Closed later by goToOrders, or by the error path of enterTheTill.
        ApplicationStatusDisplayer.prosimoPocakajte(this, "Nalagam");

        // Load the article and customer lists off the UI thread, then enter the till.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both lists load before enterTheTill runs, so the no-price flag checked in
                // goToOrders reflects the fresh article list.
                fetchAndStoreSifrant.setupSifrantArtiklov();
                fetchAndStoreSifrant.setupSifrantKupcev();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enterTheTill();
                    }
                });
            }
        }).start();

        // These writes run right after the worker starts, without waiting for the lists; all three
        // values go into the "last_login_user" group, with admin stored as "true" or "false".
        GPersistentString.Set("last_login_user", "last_login_user", GGlobals.vpisaniOperater.username);
        GPersistentString.Set("last_login_user", "last_login_user_taxnum", GGlobals.vpisaniOperater.taxnum);
        GPersistentString.Set("last_login_user", "last_login_user_admin", GGlobals.vpisaniOperater.admin ? "true" : "false");

        EventLog.login(GGlobals.vpisaniOperater.username, true);
    }

    @Override
    public void onGoToImport() {
        gui.show(EntryPage.IMPORT);
    }

    // ---- Before Orders --------------------------------------------------------------------------------------------------------------------

    private void enterTheTill() {
        // Without fiscalization there is no licence to check: open the order list directly.
        if (!Product.fiscalizes()) {
            // Without fiscalization, the fiscalization service and the licence check are both
            // skipped.
            goToOrders();
            return;
        }

        // The fiscalization service is started before the licence check, whatever that check then
        // decides.
        startService(new Intent(EntryActivity.this, FiscalizationService.class));

        try
        {
            // The session opens with the stored key, not the entered one; LicenceCheck calls
            // goToOrders as its continuation.
            IDataAccessor dataAccessorSingleton = SessionAccessor.open(GPersistentApiKey.Get());
            new LicenceCheck(this, dataAccessorSingleton).check(this::goToOrders);
        }
        catch (Exception ex)
        {
            // On failure the progress is closed and an error dialog is shown; the order list is
            // not opened.
            ApplicationStatusDisplayer.progressCloseOnUiThread(this);
            Utility.showErrorDialog(this,ex.getMessage(), ex);
        }
    }

    void goToOrders() {
        ApplicationStatusDisplayer.progressCloseOnUiThread(this);

        // Export anything still queued in the archive.
        startDeferredExportFromArchives();

        // Kiosk builds sync their images in the background.
        if (Product.isKiosk()) KioskImageStore.syncInBackground(this);

        // The flag comes from the article-list load; when some articles lack prices, the user must
        // confirm in the prompt before the callable moves to the order list.
        if (FetchAndStoreSifrant.thereAreArticlesWithNoPrice) {
            String question = "POZOR! V šifrantu artiklov so artikli brez cen. Teh artiklov v aplikaciji ne morete uporabljati! Nadaljujem?";
            new BiroboxAlertDialogPrompt().show(this, question, "", "", "",
                    new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            transition.hideKeyboard();
                            transition.moveToOrderListActivity();
                            return null;
                        }
                    }
            );
        } else {
            transition.hideKeyboard();
            transition.moveToOrderListActivity();
        }
    }

    // ---- Auth -----------------------------------------------------------------------------------------------------------------------------------

    public ValriniaOperater validateUserCredentials(String enteredUsername, String enteredPassword) {
        // A null username is rejected before either source is searched.
        if (enteredUsername == null) throw new RuntimeException("Username or password incorrect!");

        for (ValriniaOperater operater : fetchAndStoreSifrant.valriniaOperaters) {
            // The username is matched ignoring case and the password exactly; the first matching
            // operator is returned.
            if (operater.username.equalsIgnoreCase(enteredUsername) && operater.password.equals(enteredPassword)) {
                return operater;
            }
        }
        // Fall back to the operators stored on the device.
        OperatorStore store = OperatorStore.Factory.getStore(this);
        // The device store is consulted only when no fetched operator matched, and a failure
        // raises the same message, so the caller cannot tell which source rejected the login.
        if (!store.verifyLocalPassword(enteredUsername, enteredPassword)) {
            throw new RuntimeException("Username or password incorrect!");
        }
        OperatorRecord found = store.findActive(enteredUsername);
        // Only the username, tax number and admin flag are copied from the local record into the
        // returned operator.
        ValriniaOperater operater = new ValriniaOperater();
        operater.username = found.getUsername();
        operater.taxnum = found.getTaxNumber();
        operater.admin = found.isAdmin();
        return operater;
    }

    /** Back to the configuration screen, behind the service code prompt. */
    @Override
    public void onBackToConfiguration() {
        // The configuration page is shown only from the service-code prompt's continuation.
        new ServiceModeDialog().askForServiceCode(this, () -> gui.show(EntryPage.CONFIGURATION));
    }

    private void showSnackbar(String message) {
        // Anchored to the content root, so it works on whichever page is shown.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }
}

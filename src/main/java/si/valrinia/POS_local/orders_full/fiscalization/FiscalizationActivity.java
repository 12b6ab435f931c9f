/*
 * Runs the registration of a business premise for fiscalization. It first waits for storage
 * access, then renders and prefills the registration form and lets the user pick a certificate
 * file. When registration starts, a background thread chooses between the picked certificate and
 * one found through DataAccessorSingleton. onCreate wires the view, file-picking, permission and
 * registration helpers to this activity through callbacks. The CONFIRMED_KEY flag in shared
 * preferences is cleared at start and again on failure. On success the fiscal data and starting
 * numbers are persisted and the activity finishes with RESULT_CODE_FISCALIZATION_ACTIVITY.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.function.Consumer;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.persistent.GPersistentDobavnicaNumber;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentInvoiceNumber;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.PremiseRegistration;
import si.valrinia.POS_local.data.sqlite.PremiseRegistrationStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.CertificateFilename;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseResponse;

public class FiscalizationActivity extends AppCompatActivity {
    /**
     * Helper objects created in onCreate; each reports back to this activity only through the
     * lambdas given to its constructor.
     */
    FiscalizationActivity_View activityView;
    FiscalizationActivity_FilePicking filePicking;
    FiscalizationActivity_PermissionHandler permissionHandler;
    FiscalizationActivity_Registration registration;

    public FiscalizationActivity(){}

    /**
     * Set only by onCertificatePicked. While it is null, onRegisterStart_ButtonClick looks for a
     * certificate on the server instead.
     */
    Uri certificateUri;
    /**
     * Copied from GGlobals.IS_PRODUCTION in onCreate and handed to both the view and the
     * registration helper.
     */
    boolean isProduction = false;

    private SharedPreferences sharedPreferences;

    /**
     * Opomba: Ta vrednost mora biti različna od ostalih rezultatov v aktivnosti,
     * ki uporabijo FiscalizationActivity.
     */
    public static final int RESULT_CODE_FISCALIZATION_ACTIVITY = 1923;

    /**
     * Vrednost vrnjena, ko se FiscalizationActivity zaključi z zadetkom RESULT_CODE_FISCALIZATION_ACTIVITY.
     * Pove uspeh ali neuspeh registracije.
     */
    public static final String RESULT_REGISTRATION_OUTCOME = "REG_OUTCOME";

    /**
     * Numbers of first invoice and dobavnica (delivery note) after successful registration.
     * These fields serve only as temporary place-holders, so real values can be persisted
     * after fiscalization confirms it was successful.
     */
    int pendingStartingInvoiceNumber = 1;
    int pendingStartingDobavnicaNumber = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isProduction = GGlobals.IS_PRODUCTION;

        filePicking = new FiscalizationActivity_FilePicking(this, (uri) -> onCertificatePicked(uri));

        activityView = new FiscalizationActivity_View(this, () -> filePicking.openFilePicker(1));

        permissionHandler = new FiscalizationActivity_PermissionHandler(this, () -> onReadyToStart());

        // The success callback is moved to the UI thread here, while onRegisterFailed posts
        // itself. Both paths end in dialogs, view changes or finish(), which need the UI thread.
        registration = new FiscalizationActivity_Registration(this, (req,res) -> runOnUiThread(() -> onRegisterSuccessful(req,res)), (ex) -> onRegisterFailed(ex), isProduction);

        // Nothing is rendered until the permission handler calls onReadyToStart, either right away
        // or after the user grants access.
        permissionHandler.ensureRequiredPermissions_Then_Start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs right after onCreate and again whenever the user comes back from the settings
        // screen, so onReadyToStart can be called several times.
        permissionHandler.ensureRequiredPermissions_Then_Start();
    }

    private boolean started = false;
    private void onReadyToStart() {
        // Makes the form set-up run once per activity instance, even though onCreate and each
        // onResume can reach this method.
        if(started) return;
        started = true;

        // Registracija še ni potrjena.
        sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(CONFIRMED_KEY, false).apply();

        // Dobimo, če je klicatelj zahteval ponovno registracijo (REFISCALIZE)
        boolean refiscalize = getIntent().getBooleanExtra("REFISCALIZE", false);

        // Počistimo View. Vendar če je refiscalize, pustimo podatke obstoječe, ki jih bomo potem
        // še dodatno polnili
        if(!GPersistentFursData.Is() || refiscalize) {
            activityView.render(sharedPreferences, isProduction);

            // Če imamo v snapshotu nastavljen podatke, jih prefillamo:
            if(refiscalize) {
                try {
                    // Any failure while reading or applying the snapshot is ignored, so the form
                    // stays as render left it.
                    FursFiscalData fiscalData = GPersistentFursData.Get("backup");
                    activityView.prefill(fiscalData);
                } catch(Exception ignored) { }
            }
            else {
                // Pogledamo zadnjo shranjeno registracijo prostora ...
                PremiseRegistration last = PremiseRegistrationStore.Factory.getStore(this).latest();
                if(last != null) {
                    activityView.prefill(last.toFiscalData());
                }
                // ... sicer jo dobimo iz obnovljenih podatkov v preferencah:
                else {
                    String backup = GPersistentString.Get("PREF_FURS_DATA_RESTORED");
                    // An empty string means nothing was restored, and parsing is skipped. After a
                    // successful registration onRegisterSuccessful stores exactly this empty
                    // value.
                    if (!backup.isEmpty()) {
                        try {
                            FursFiscalData restored = GsonProvider.get().fromJson(backup, FursFiscalData.class);
                            activityView.prefill(restored);
                        } catch (Exception ignored) {
                            // Nič se ne zgodi, uporabnik izpolni ref. ročno ...
                        }
                    }
                }
            }
        }
    }


    // Ensure all permissions first, then enter the App:
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Rezultat izbire datoteke s certifikatom:
        filePicking.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        // Back press and success finish with the same result code; only the boolean under
        // RESULT_REGISTRATION_OUTCOME, here false, tells them apart. The permission dialog's
        // Cancel button also ends up here.
        Intent result = new Intent();
        result.putExtra(RESULT_REGISTRATION_OUTCOME, false);
        setResult(RESULT_CODE_FISCALIZATION_ACTIVITY, result);
        super.onBackPressed();
        finish();
    }

    void onCertificatePicked(Uri uri) {
        certificateUri = uri;
        showCertificateBadge();
    }

    /**
     * Returns quietly if the layout has no badge yet or no certificate was picked. The URI stays
     * stored either way, so the certificate is still used at registration.
     */
    private void showCertificateBadge() {
        View badge = findViewById(R.id.badgeCertifikatNastavljen);
        if (badge == null) {
            return;    // layouti se še niso infliali
        }
        if (certificateUri == null) {
            return;
        }

        badge.setVisibility(View.VISIBLE);
        TextView certifikatIme = findViewById(R.id.certifikatIme);
        if (certifikatIme == null) {
            return;
        }
        String name = FiscalizationActivity_FilePicking.displayName(this, certificateUri);
        certifikatIme.setText(name);
        // An empty display name hides the name label while the badge stays visible.
        certifikatIme.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);
    }

    void onRegisterStart_ButtonClick() {
        // The starting numbers are captured before the thread starts and kept until
        // onRegisterSuccessful persists them. A failed attempt leaves the stored numbers
        // untouched.
        pendingStartingInvoiceNumber = activityView.getStartingInvoiceNumber();
        pendingStartingDobavnicaNumber = activityView.getStartingDobavnicaNumber();

        // The server lookup, the download and the registration call run on this worker thread;
        // user-facing results are posted back through showError, showWarning and the dialog.
        new Thread(new Runnable() { public void run() {
            // Če certifikat ni izbran s telefona, ga poiščemo na birobox strežniku
            String file = "";
            String fileContents = null;
            try {
                // A certificate picked on the phone takes priority: the server is not searched and
                // no question is asked.
                if(certificateUri == null) {
                    var accessorSingleton = DataAccessorSingleton.getInstance();
                    ArrayList<String> result = accessorSingleton.Search("", "p12");
                    if (result.size() != 0) {
                        // Only the first search result is used, both as the content to download
                        // and as the filename from which registerWithBirobox derives the password.
                        fileContents = accessorSingleton.DownloadBase64(result.get(0));
                        file = result.get(0);
                    }
                }

                // file stays "" when a phone certificate was picked or the search found nothing.
                // With no picked certificate either, the user gets a warning and nothing is sent.
                if (file.equals("")) {
                    if(certificateUri == null) {
                        showWarning("Certifikat ni bil najden. Prosimo, pokličite podporo strankam, da naložijo vaš certifikat na strežnik, ali pa ga izberite s telefona v registracijskem meniju. Nadaljevanje ni mogoče brez tega koraka");
                        return;
                    }
                    else
                        registerWithCertUri( (ex1) -> showError( ex1 ));
                } else {
                    String filenameCopy = file;
                    String fileContentsCopy = fileContents; // da se more uporabit v lambdi
                    // Uporabnik izbere, ali naj uporabimo certifikat s strežnika:
                    openDialogYouHaveLicenseOnBirobox(
                            () -> registerWithCertUri( (ex1) -> showError( ex1 )),
                            () -> {
                                registerWithBirobox(filenameCopy, fileContentsCopy, (ex1) -> showError(ex1));
                            });
                }

                // Written as soon as a registration path has been dispatched. onRegisterFailed, or
                // an exception in onRegisterSuccessful, sets it back to false.
                sharedPreferences.edit().putBoolean(CONFIRMED_KEY, true).apply();

            } catch (Exception e) {
                showError(e);
            } } } ).start();
    }



    /**
     * Called from worker threads, so the fields are re-enabled and the error dialog is shown
     * inside runOnUiThread.
     */
    private void showError(Exception e) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                activityView.ableFields(true);
                Utility.showErrorDialog(FiscalizationActivity.this, "Registracija poslovnega prostora ni uspela!", e);
            }
        });

    }
    private void showWarning(String msg) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                activityView.ableFields(true);
                Utility.showWarningDialog(FiscalizationActivity.this, msg);
            }
        });
    }



    /**
     * The password is whatever is typed in the view. Exceptions thrown here go to onFail instead
     * of escaping into the thread that called this.
     */
    void registerWithCertUri(Consumer<Exception> onFail) {
        try {
            String certificatePassword = activityView.certifikatGeslo.getText().toString();
            registration.sendFursRegistrationRequest(certificateUri, certificatePassword, activityView.adaptViewToBusinessPremiseRequest());
        } catch(Exception ex) { onFail.accept(ex);}
    }

    void registerWithBirobox(String filename, String base64certificate, Consumer<Exception> onFail) {
        try {
            // For server certificates the password is not typed; it comes from
            // CertificateFilename.password applied to the file name found on the server.
            String password = CertificateFilename.password(filename);
            registration.sendFursRegistrationRequest(base64certificate, password, activityView.adaptViewToBusinessPremiseRequest());
        } catch(Exception ex) { onFail.accept(ex);}
    }


    /**
     * Runs on the UI thread because of the wrapper set up in onCreate. The starting invoice and
     * delivery-note numbers are saved only after persistFiscalData returns without throwing.
     */
    void onRegisterSuccessful(SFurs_BusinessPremiseRequest request, SFurs_BusinessPremiseResponse result) {
        try {
            registration.persistFiscalData(request, activityView.electronicDeviceId.getText().toString(), activityView.davcniZavezanec.isChecked());

            // Clearing the restored JSON means the last prefill fallback in onReadyToStart has
            // nothing to apply from then on.
            GPersistentString.Set("PREF_FURS_DATA_RESTORED", "");

            GPersistentInvoiceNumber.Set(pendingStartingInvoiceNumber);
            GPersistentDobavnicaNumber.Set(pendingStartingDobavnicaNumber);

            Intent resultWRegistration = new Intent();
            resultWRegistration.putExtra(RESULT_REGISTRATION_OUTCOME, true);
            setResult(RESULT_CODE_FISCALIZATION_ACTIVITY, resultWRegistration);
            finish();
        } catch (Exception err) {
            // Reached when persisting fails after the premise response arrived. The activity stays
            // open with the fields re-enabled, and the confirmed flag goes back to false.
            sharedPreferences.edit().putBoolean(CONFIRMED_KEY, false).apply();
            Utility.showErrorDialog(this, "Registracija ni uspela.", err);

            activityView.ableFields(true);
        }
    }






    /**
     * Posts to the UI thread itself because it is called from the registration helper without any
     * thread switch.
     */
    void onRegisterFailed(Exception error) {
        runOnUiThread(new Runnable() { @Override public void run() {
            sharedPreferences.edit().putBoolean(CONFIRMED_KEY, false).apply();
            Utility.showErrorDialog(FiscalizationActivity.this, "Registracija ni uspela.", error);

            activityView.ableFields(true);
        } });
    }


    /**
     * Opozori uporabnika, da ima certifikat na birobox strežniku.
     */
    void openDialogYouHaveLicenseOnBirobox(Runnable onNo, Runnable onYes) {
        runOnUiThread(new Runnable() { @Override public void run() {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // onClick runs on the UI thread, so each choice starts its own thread
                            // to keep the registration call off it.
                            new Thread(new Runnable() { public void run() {
                                onYes.run();
                            } } ).start();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            new Thread(new Runnable() { public void run() {
                                onNo.run();
                            } } ).start();
                            break;
                    }
                }
            };

            String msg = "Na strežniku birobox imate shranjen certifikat za davčno potrjevanje. Ali naj uporabim tega?";
            AlertDialog.Builder builder = new AlertDialog.Builder(FiscalizationActivity.this);
            // If the dialog is dismissed without pressing a button, neither runnable runs and no
            // registration is sent.
            AlertDialog alert = builder.setMessage(msg).setPositiveButton("DA", dialogClickListener)
                    .setNegativeButton("NE", dialogClickListener).create();
            alert.show();
        } } );
    }

    // See specifications for getSharedPreferences(...) in Android.
    public final static String PREFERENCES_NAME = "settings_preferences";
    /**
     * Key of the boolean that marks whether a registration attempt is currently considered
     * confirmed; it is stored in the PREFERENCES_NAME file.
     */
    public final static String CONFIRMED_KEY = "confirmed";
}

/*
 * Guides the user through closing the premise, moving between the UI thread and worker threads.
 * start rejects a missing or already closed premise, and checkNothingIsPending looks up
 * unfiscalized invoices on a worker thread. Only when none remain does confirm ask for
 * confirmation, after which askForPassword offers either a typed certificate password or a service
 * code. Either choice hands a CertificateSource to close, which opens the certificate and calls
 * PremiseClosure.close on a worker thread behind a non-cancelable progress dialog. close then
 * reports the result and recreates the activity on success, while cancelling any dialog simply
 * ends the flow.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationEvent;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationService;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.IFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.PersistedFiscallizationCertificate;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.TypedPasswordCertificate;

/**
 * Potek zaprtja poslovnega prostora: preveri nefiskalizirane račune, zahteva potrditev in
 * geslo digitalnega potrdila ali servisno kodo ter pošlje zaprtje na FURS.
 */
public final class PremiseClosureFlow {

    private PremiseClosureFlow() {}

    public static void start(Activity host) {
        // These checks mirror those in PremiseClosure.close but run before any thread or dialog,
        // giving an immediate warning; close repeats them later anyway.
        FursFiscalData data = GPersistentFursData.GetOrNull();
        if (data == null) {
            Utility.showWarningDialog(host, "Poslovni prostor ni registriran, zato ga ni mogoče zapreti.");
            return;
        }
        if (data.isClosed()) {
            Utility.showWarningDialog(host, PremiseClosure.closedMessage(data));
            return;
        }

        checkNothingIsPending(host, data);
    }

    private static void checkNothingIsPending(final Activity host, final FursFiscalData data) {
        // The invoice check runs off the UI thread, and its result is handled back on the UI
        // thread through runOnUiThread, where dialogs must be shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final FiscalizationEvent pending = FiscalizationService.checkAndHandleUnfiscalizedInvoices(host);

                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed check stops the flow, since pending invoices cannot be ruled
                        // out.
                        if (pending.error != null) {
                            Utility.showErrorDialog(host, "Nefiskaliziranih računov ni bilo mogoče preveriti.", pending.error);
                            return;
                        }
                        // Any unfiscalized invoice blocks the closing, and the message shows their
                        // count, e.g. 3 pending gives "Na blagajni je 3 ...". A null list is
                        // treated like an empty one.
                        if (pending.unfiscallized != null && !pending.unfiscallized.isEmpty()) {
                            Utility.showWarningDialog(host,
                                    "Na blagajni je " + pending.unfiscallized.size()
                                            + " nefiskaliziranih računov. Po zaprtju poslovnega prostora jih FURS ne sprejme več, zato jih najprej fiskalizirajte (Zaključi blagajno).");
                            return;
                        }
                        confirm(host, data);
                    }
                });
            }
        }).start();
    }

    private static void confirm(final Activity host, FursFiscalData data) {
        // Only the positive button continues, to askForPassword; cancelling just dismisses the
        // dialog and ends the flow.
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("ZAPIRANJE DELOVNEGA MESTA")
                .setMessage("Poslovni prostor " + data.getBusinessPremiseId() + " bo pri FURS trajno zaprt (oznaka zaprtja Z).\n\n"
                        + "Po zaprtju v tem poslovnem prostoru ni več mogoče izdajati računov in računov z oznako tega"
                        + " poslovnega prostora ni več mogoče posredovati davčnemu organu. Blagajna bo lahko izdajala"
                        + " račune šele po registraciji novega poslovnega prostora.\n\n"
                        + "Ali želite nadaljevati?")
                .setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                })
                .setPositiveButton("Nadaljuj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        askForPassword(host);
                    }
                })
                .create();

        DialogStyle.show(dialog);
    }

    private static void askForPassword(final Activity host) {
        final EditText input = new EditText(host);
        // Masks the typed text as a password.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("Geslo potrdila");

        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("GESLO DIGITALNEGA POTRDILA")
                .setMessage("Vnesite geslo digitalnega potrdila za davčno potrjevanje računov."
                        + " Če gesla nimate, izberite Servisna koda in pokličite podporo.")
                .setView(input)
                .setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                })
                .setNeutralButton("Servisna koda", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // The service-code path uses the certificate stored on the device instead
                        // of a typed password, and runs only after ServiceModeDialog reports
                        // success.
                        new ServiceModeDialog().askForServiceCode(host, new ServiceModeDialog.Callback() {
                            @Override
                            public void onSuccess() {
                                close(host, new CertificateSource() {
                                    @Override
                                    public IFiscallizationCertificate open() throws Exception {
                                        // Initialised inside open, so initialisation runs on
                                        // close's worker thread and any failure is reported like a
                                        // closing failure.
                                        if (!PersistedFiscallizationCertificate.isInitialized()) {
                                            PersistedFiscallizationCertificate.initialize(host.getApplicationContext());
                                        }
                                        return PersistedFiscallizationCertificate.getInstance();
                                    }
                                });
                            }
                        });
                    }
                })
                .setPositiveButton("Zapri prostor", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // The password is read when the button is pressed and captured for the
                        // worker thread; the certificate itself is built later in close, so any
                        // exception from building it appears in the error dialog.
                        final String password = input.getText().toString();
                        close(host, new CertificateSource() {
                            @Override
                            public IFiscallizationCertificate open() throws Exception {
                                return new TypedPasswordCertificate(host.getApplicationContext(), password);
                            }
                        });
                    }
                })
                .create();

        DialogStyle.show(dialog);
    }

    private static void close(final Activity host, final CertificateSource source) {
        // Non-cancelable, so the user cannot leave it while the request is in flight; it is
        // dismissed only from the result handler below.
        final AlertDialog progress = new AlertDialog.Builder(host)
                .setTitle("ZAPIRANJE DELOVNEGA MESTA")
                .setMessage("Pošiljanje zaprtja na FURS ...")
                .setCancelable(false)
                .create();

        DialogStyle.show(progress);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    // Opening the certificate and sending the closure share one try block, so a
                    // failure in either step ends up as outcome.
                    IFiscallizationCertificate certificate = source.open();
                    // The production flag from GGlobals selects the service environment passed on
                    // to CFurs.
                    PremiseClosure.close(host.getApplicationContext(), certificate, GGlobals.IS_PRODUCTION);
                } catch (Exception ex) {
                    failure = ex;
                }

                // Copied into a final local so the UI-thread runnable can capture it.
                final Exception outcome = failure;
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progress.dismiss();
                        } catch (Exception ignored) {
                            // okno je lahko že zaprto --> nič za storit
                        }

                        // On failure only the error dialog is shown, and the activity is not
                        // recreated.
                        if (outcome != null) {
                            Utility.showErrorDialog(host, "Zaprtje poslovnega prostora ni uspelo!", outcome);
                            return;
                        }

                        // The premise id is re-read from storage for the message; if nothing is
                        // stored, the id is simply omitted.
                        FursFiscalData closed = GPersistentFursData.GetOrNull();
                        Utility.showWarningDialog(host,
                                "FURS je sprejel zaprtje poslovnega prostora"
                                        + (closed == null ? "" : " " + closed.getBusinessPremiseId())
                                        + ". Izdajanje računov na tej blagajni ni več mogoče, dokler ne registrirate novega poslovnega prostora (Nastavitve > Fiskalizacija).",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs as the warning dialog's callback and rebuilds the
                                        // activity after the closure has been stored.
                                        host.recreate();
                                    }
                                });
                    }
                });
            }
        }).start();
    }

    /**
     * Defers certificate creation to close's worker thread; open may throw, and its exception is
     * reported like any other closing failure.
     */
    private interface CertificateSource {
        IFiscallizationCertificate open() throws Exception;
    }
}

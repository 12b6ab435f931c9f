/*
 * Drives the register reporting and closing flows from an Activity. xObracun checks that a pending
 * report exists, then opens the preview with id 0, which ObracunOrdersRetriever treats as pending
 * orders. zakljuciBlagajno runs the unfiscalized-invoice check behind a progress dialog, and on
 * success asks for confirmation. Confirming creates the next Z report and takes the first report
 * returned by the repository. It then backs up the database, prints, and finally runs the
 * after-close compose step. If the backup fails, a non-cancelable warning appears and printing
 * continues after OK.
 */
package si.valrinia.POS_local.obracun;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.DatabaseBackup;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationEvent;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationEventConsumer;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationService;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.export.cumulative.SecurePrintGetCredentials;
import si.valrinia.POS_local.mail.ZObracunCompose;
import si.valrinia.POS_local.order_finishing.printing.PrintImmediatelyOrDelay_Switch;
import si.valrinia.POS_local.printing.printer.PrinterAvailability;

public final class ObracunActions {

    /**
     * The private constructor means only the static actions are used.
     */
    private ObracunActions() {
    }

    public static void xObracun(Activity activity) {
        ObracunRepository repo = new ObracunRepository(activity);
        try {
            // The returned Obracun is discarded. The call only serves to throw the
            // nothing-to-close message when no report is pending, and that message is shown as a
            // warning.
            repo.getXObracun();
        } catch (Exception ex) {
            Utility.showWarningDialog(activity, ex.getMessage());
            return;
        }
        Intent intent = new Intent(activity, ZObracunPreviewActivity.class);
        // Id 0 tells the preview to use the pending report rather than a stored one.
        intent.putExtra("EXTRA_ZOBRACUN_ID", 0L);
        activity.startActivity(intent);
    }

    public static void zakljuciBlagajno(Activity activity) {
        // The progress dialog opens before the check, and both listener branches close it.
        ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "", "Checking for unfiscalized invoices...");

        // The check is called directly, and its resulting event is then handed to the consumer,
        // which picks the success or fail branch.
        FiscalizationEvent event = FiscalizationService.checkAndHandleUnfiscalizedInvoices(
                activity.getApplicationContext());

        new FiscalizationEventConsumer(activity, new FiscalizationEventConsumer.FiscalizationEventConsumerListener() {
            @Override
            public void onFiscalizationSuccess() {
                ApplicationStatusDisplayer.progressClose();
                confirmAndClose(activity);
            }

            @Override
            public void onFiscalizationFail() {
                ApplicationStatusDisplayer.progressClose();
                new AlertDialog.Builder(activity)
                        .setTitle("NOTE")
                        .setMessage("Please try again later!")
                        .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                        .create()
                        .show();
            }
        }).CunsumeEvent(event);
    }

    private static void confirmAndClose(Activity activity) {
        DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive DA button proceeds. NE or any other button just lets the
                // dialog close.
                if (which != DialogInterface.BUTTON_POSITIVE) return;
                close(activity);
            }
        };

        new AlertDialog.Builder(activity)
                .setMessage("Ali želite zaključiti blagajno? Te akcije ne bo mogoče izničiti.")
                .setPositiveButton("DA", yesNoListener)
                .setNegativeButton("NE", yesNoListener)
                .create()
                .show();
    }

    private static void close(Activity activity) {
        try {
            ObracunRepository repo = new ObracunRepository(activity);
            // Throws with the nothing-to-close message when there is nothing to close, and the
            // catch below shows that as an error dialog.
            repo.createNextZObracun();
            List<Obracun> all = repo.getAllZObracun();
            // Index 0 is treated as the report just closed, so this relies on the order in which
            // the store returns reports.
            Obracun obracun = all.get(0);

            // Built once so that both backup outcomes print the same report and then run the
            // after-close step.
            Runnable doPrint = () -> print(activity, obracun,
                    "Z Obračun št.: " + obracun.getNumber(),
                    () -> ZObracunCompose.afterClosing(activity, obracun));

            DatabaseBackup databaseBackup = new DatabaseBackup(activity);
            // The success callback posts the print to the UI thread. The failure callback shows a
            // warning first and prints only after it is dismissed.
            databaseBackup.backupDatabase(
                    () -> activity.runOnUiThread(doPrint),
                    () -> {
                        // setCancelable(false) leaves the OK button as the only way on, so
                        // printing and the after-close step always run from there.
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle("OPOZORILO")
                                .setMessage("Arhiviranje na strežnik ni uspelo (ni internetne povezave).\n\nZ obračun je bil shranjen lokalno.")
                                .setPositiveButton("OK", (d, w) -> {
                                    d.dismiss();
                                    doPrint.run();
                                })
                                .setCancelable(false)
                                .create();
                        dialog.show();
                    });
        } catch (Exception ex) {
            Utility.showErrorDialog(activity, ex.getMessage(), ex);
        }
    }

    private static void print(Activity activity, Obracun obracun, String headerLine, Runnable afterwards) {
        // Without a ready printer nothing is printed, but afterwards still runs, so the
        // after-close step is not skipped.
        if (!PrinterAvailability.isReady()) {
            afterwards.run();
            return;
        }
        new SecurePrintGetCredentials(activity, ffd -> {
            ZObracunFormatter formatter = new ZObracunFormatter(32, ffd);
            try {
                ArrayList<String> lines = formatter.Format(activity.getApplicationContext(), obracun, headerLine);
                // The same runnable is passed for both outcomes of the print switch, so afterwards
                // follows a print either way.
                new PrintImmediatelyOrDelay_Switch(true, activity, afterwards, afterwards).Go(lines);
            } catch (Exception ex) {
                Utility.showErrorDialog(activity, ex.getMessage(), ex);
                // A formatting failure is reported and then still continues to the after-close
                // step.
                afterwards.run();
            }
        }).print();
    }
}

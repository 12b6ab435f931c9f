/*
 * Shows modal alert dialogs and records technical failures. Each dialog puts its message in a
 * padded TextView inside a ScrollView, so long text can scroll. The two error variants first build
 * a full record from the user-facing text, the exception message and the stack trace. They append
 * that record to a private SharedPreferences string through saveTechnicalError, and only then show
 * a dialog that displays just the user-facing text. showErrorDialog adds a second button that
 * starts ErrorLogActivity, while the warning variants store nothing.
 */
package si.valrinia.POS_local.error_handling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utility {
    /**
     * These are the preference file name and the key under which every saved technical error is
     * kept as one growing string; saveTechnicalError reads and writes through both names.
     */
    private static final String ERROR_LOGS = "ErrorLogs";
    private static final String TECHNICAL_ERRORS = "TechnicalErrors";

    public static void showWarningDialog(Context ctx, String prettyError) {
        ScrollView scrollView = new ScrollView(ctx);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(params);

        TextView messageTextView = new TextView(ctx);
        messageTextView.setText(prettyError);
        messageTextView.setPadding(40, 40, 40, 40);
        scrollView.addView(messageTextView);

        new AlertDialog.Builder(ctx)
                .setTitle("Opozorilo")
                .setView(scrollView)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }
    /**
     * Shows the same dialog as the two-argument overload, but the OK button dismisses the dialog
     * and then runs the callback. The callback therefore fires only on OK, not when the dialog is
     * closed another way, and it must not be null.
     */
    public static void showWarningDialog(Context ctx, String prettyError, Runnable onPositiveButtonClickListener) {
        ScrollView scrollView = new ScrollView(ctx);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(params);

        TextView messageTextView = new TextView(ctx);
        messageTextView.setText(prettyError);
        messageTextView.setPadding(40, 40, 40, 40);
        scrollView.addView(messageTextView);

        new AlertDialog.Builder(ctx)
                .setTitle("Opozorilo")
                .setView(scrollView)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    onPositiveButtonClickListener.run();
                })
                .create()
                .show();
    }
    /**
     * Logs and shows an error in the same way as showErrorDialog, but the dialog has only an OK
     * button and no way to open the log screen.
     */
    public static void showErrorDialog2(Context ctx, String prettyError, Exception technicalError) {
        // technicalError must not be null because getMessage is called on it, and a null message
        // is joined as the text "null". The parts are joined with no separator, so the record
        // reads as the pretty text directly followed by the message and the trace.
        String fullErrorMessage = prettyError + technicalError.getMessage() + getStackTraceAsString(technicalError);
        saveTechnicalError(ctx, fullErrorMessage);
        ScrollView scrollView = new ScrollView(ctx);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(params);

        TextView messageTextView = new TextView(ctx);
        messageTextView.setText(prettyError);
        messageTextView.setPadding(40, 40, 40, 40);
        scrollView.addView(messageTextView);

        new AlertDialog.Builder(ctx)
                .setTitle("Napaka")
                .setView(scrollView)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    public static void showErrorDialog(Context ctx, String prettyError, Exception technicalError) {
        String fullErrorMessage = prettyError + technicalError.getMessage() + getStackTraceAsString(technicalError);
        saveTechnicalError(ctx, fullErrorMessage);
        ScrollView scrollView = new ScrollView(ctx);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(params);

        TextView messageTextView = new TextView(ctx);
        messageTextView.setText(prettyError);
        messageTextView.setPadding(40, 40, 40, 40);
        scrollView.addView(messageTextView);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx)
                .setTitle("Napaka")
                .setView(scrollView)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        // The Intent carries no new-task flag, so ctx is expected to be an Activity that can start
        // ErrorLogActivity directly.
        dialogBuilder.setNegativeButton("Podrobnosti", (dialog, which) -> {
            ctx.startActivity(new Intent(ctx, ErrorLogActivity.class));
        });
        dialogBuilder.create().show();
    }

    /**
     * Does a read-modify-write that loads the stored string (empty the first time), appends a
     * blank line and the record, and writes the result back asynchronously with apply. Because the
     * separator goes before each record, the stored text runs "" then "\n\nA" then "\n\nA\n\nB".
     */
    private static void saveTechnicalError(Context ctx, String technicalError) {
        SharedPreferences prefs = ctx.getSharedPreferences(ERROR_LOGS, Context.MODE_PRIVATE);
        String existingErrors = prefs.getString(TECHNICAL_ERRORS, "");
        prefs.edit().putString(TECHNICAL_ERRORS, existingErrors + "\n\n" + technicalError).apply();
    }

    /**
     * Points printStackTrace at a StringWriter instead of standard error, so the returned String
     * holds the full trace, including any cause chain.
     */
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }
}

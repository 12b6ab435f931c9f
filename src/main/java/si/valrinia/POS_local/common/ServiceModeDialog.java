/*
 * Shows modal dialogs that ask for a service code and run a callback when the entry matches. The
 * expected code is the current day plus DAYS_AHEAD days, written as yyyyMMdd in the device's
 * default calendar and time zone. A mismatch raises a per-instance counter shared by both prompts:
 * below MAX_RETRIES the same prompt is shown again, and at the limit the hosting Activity is
 * finished. Only the password dialog sets the static isServiceModeActive flag.
 */
package si.valrinia.POS_local.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ServiceModeDialog {
    private static final int MAX_RETRIES = 3;
    private static final int DAYS_AHEAD = 5;
    /**
     * Counts wrong entries across both prompts of this instance. No method shown here resets it,
     * so earlier failures count toward the limit.
     */
    private int retryCount = 0;
    /**
     * Static and public, so every instance shares it, and the instance getter at the end only
     * reads it.
     */
    public static boolean isServiceModeActive = false;

    // --- Callback interface ---
    public interface Callback {
        void onSuccess();
    }

    // --- 1. Service mode password ---
    public void showServiceModePasswordDialog(Context context, DialogInterface parentDialog, Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Vnesite geslo za servisni način");

        EditText passwordInput = new EditText(context);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(passwordInput);

        builder.setPositiveButton("Potrdi", (dialog, which) -> {
            String key = passwordInput.getText().toString();

            // On a match the parent dialog is dismissed before the callback runs.
            if (isServiceCode(key)) {
                isServiceModeActive = true;
                parentDialog.dismiss();
                Toast.makeText(context, "Servisni način aktiviran", Toast.LENGTH_SHORT).show();

                if (callback != null) callback.onSuccess();
            } else {
                // Each retry builds a fresh dialog with the same arguments.
                onWrongCode(context, () -> showServiceModePasswordDialog(context, parentDialog, callback));
            }
        });

        builder.setCancelable(false);
        builder.create().show();
    }

    // --- 2. Generic service-code prompt ---
    public void askForServiceCode(Context context, Callback onSuccess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Vnesite servisno kodo");
        builder.setMessage("Za spremembo konfiguracije blagajne pokličite podporo.");

        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("Potrdi", (dialog, which) -> {
            String key = input.getText().toString();

            if (isServiceCode(key)) {
                if (onSuccess != null) onSuccess.onSuccess();
            } else {
                onWrongCode(context, () -> askForServiceCode(context, onSuccess));
            }
        });

        builder.setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss());
        builder.setCancelable(false);
        builder.create().show();
    }

    // --- Wrong code handling ---
    private void onWrongCode(Context context, Runnable retryAction) {
        retryCount++;
        // With MAX_RETRIES at 3, the first and second wrong codes prompt again and the third one
        // finishes the Activity. A Context that is not an Activity gets only the toast and no
        // further prompt.
        if (retryCount >= MAX_RETRIES) {
            Toast.makeText(context, "Preveč napačnih poskusov! Aplikacija se zapira.", Toast.LENGTH_SHORT).show();
            if (context instanceof Activity) ((Activity) context).finish();
        } else {
            Toast.makeText(context, "Napačno geslo. Poskusite znova.", Toast.LENGTH_SHORT).show();
            retryAction.run();
        }
    }

    // --- Current date + DAYS_AHEAD, formatted as yyyyMMdd ---
    private boolean isServiceCode(String enteredKey) {
        // The expected key is worked out again on each check, so it moves forward when the
        // device's day changes. It is always eight digits: a four-digit year, then a two-digit
        // month, then a two-digit day.
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, DAYS_AHEAD);
            Date targetDate = calendar.getTime();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String expectedKey = sdf.format(targetDate);

            return expectedKey.equals(enteredKey);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isServiceModeActive() {
        return isServiceModeActive;
    }
}

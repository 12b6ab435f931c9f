/*
 * Builds and shows the non-cancelable payment dialog in code, without a layout resource. The
 * layout is a vertical stack holding a hidden progress bar, a hidden status line, an error line
 * and a row of equal-width cancel and OK buttons. The views are public fields so the payment step
 * and the mediator can update them while the payment runs. openEllyPosDialog must run before any
 * other member is used, because the fields stay null until then. Both buttons only call back to
 * the caller, which decides whether to dismiss.
 */
package si.valrinia.POS_local.ellypos.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.Consumer;

public class EllyPosDialogRenderer  {

    /**
     * Each call to openEllyPosDialog reassigns these fields.
     */
    public AlertDialog dialog;
    public ProgressBar progressBar;
    public TextView statusTextView;
    public TextView errorTextView;
    private Button okButton;


    /**
     * Returns the plain button placed in the custom layout; the dialog itself has no managed
     * positive button.
     */
    public Button getPositiveButton() {
        return okButton;
    }

    public void openEllyPosDialog(Activity activity, Consumer<Double> onOkClick, Runnable onCancelClick, double totalPrice) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("EllyPOS Payment");
        // Back presses and outside touches do not close the dialog, so the cancel callback must
        // call dismiss.
        builder.setCancelable(false);

        // Main vertical container

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // View padding values are in pixels, not density-independent units.
        layout.setPadding(40, 30, 40, 20);

        // Progress bar (hidden initially)

        progressBar = new ProgressBar(activity);
        progressBar.setVisibility(View.GONE);
        layout.addView(progressBar);

        // Status text
        statusTextView = new TextView(activity);
        statusTextView.setVisibility(View.GONE);
        statusTextView.setTextSize(16f);
        statusTextView.setGravity(Gravity.CENTER);
        statusTextView.setPadding(0, 12, 0, 4);
        layout.addView(statusTextView);

        // Error text
        errorTextView = new TextView(activity);
        // Starts empty; flow and start errors are written into it later.
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setTextSize(14f);
        errorTextView.setPadding(0, 4, 0, 16);
        layout.addView(errorTextView);

        // Button row
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setPadding(0, 8, 0, 0);

        // Cancel button
        Button cancelButton = new Button(activity);
        cancelButton.setText("PREKLIČI");
        cancelButton.setTextSize(16f);
        cancelButton.setTypeface(null, Typeface.BOLD);
        cancelButton.setTextColor(Color.parseColor("#B00020"));
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        cancelButton.setPadding(24, 24, 24, 24);

        // A width of 0 with weight 1 gives both buttons an equal half of the row.
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cancelParams.gravity = Gravity.CENTER_VERTICAL;
        cancelButton.setLayoutParams(cancelParams);

        cancelButton.setOnClickListener(v -> onCancelClick.run());

        // Ok button
        okButton = new Button(activity);
        okButton.setText("V REDU");
        okButton.setTextSize(16f);
        okButton.setTypeface(null, Typeface.BOLD);
        okButton.setTextColor(Color.parseColor("#1B5E20"));
        okButton.setBackgroundColor(Color.TRANSPARENT);
        okButton.setPadding(24, 24, 24, 24);

        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        okParams.gravity = Gravity.CENTER_VERTICAL;
        okButton.setLayoutParams(okParams);

        // totalPrice is captured when the dialog opens and is passed back on every click.
        okButton.setOnClickListener(v -> onOkClick.accept(totalPrice));

        buttonRow.addView(cancelButton);
        buttonRow.addView(okButton);

        layout.addView(buttonRow);

        builder.setView(layout);

        dialog = builder.create();
        dialog.show();
    }



    /**
     * Works only after openEllyPosDialog has assigned the dialog.
     */
    public void dismiss() {
        this.dialog.dismiss();
    }

}

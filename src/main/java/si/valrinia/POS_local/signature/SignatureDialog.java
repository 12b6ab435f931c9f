/*
 * Shows a modal dialog with a signature canvas and two buttons, and passes the drawn bitmap to the
 * caller's listener. Each call to show builds the whole view tree in code and replaces the
 * signatureView and dialog fields, which the button handlers read when clicked. The dialog cannot
 * be cancelled, so the confirm button is the only way to close it.
 */
package si.valrinia.POS_local.signature;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignatureDialog {

    /**
     * Called only when getBitmap returned a non-null bitmap.
     */
    public interface OnSignatureConfirmedListener {
        void onConfirmed(Bitmap bitmap);

    }

    private Activity activity;
    private SignatureView signatureView;
    private AlertDialog dialog;


    public SignatureDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(final OnSignatureConfirmedListener listener) {

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, not density-independent units.
        layout.setPadding(50, 40, 50, 40);

        TextView title = new TextView(activity);
        title.setText("Podpis:");
        title.setTextSize(18);
        layout.addView(title);

        // Signature canvas
        signatureView = new SignatureView(activity, null);
        // The canvas fills the dialog's width and has a fixed height of 500 pixels.
        LinearLayout.LayoutParams canvasParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 500
        );
        layout.addView(signatureView, canvasParams);

        // Buttons
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        Button resetBtn = new Button(activity);
        resetBtn.setText("Ponovi");
        // Zero width with weight 1 makes the two buttons split the row equally. The same params
        // object is used for both buttons.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1
        );
        buttonRow.addView(resetBtn, btnParams);

        Button confirmBtn = new Button(activity);
        confirmBtn.setText("Potrdi");
        buttonRow.addView(confirmBtn, btnParams);

        layout.addView(buttonRow);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        builder.setCancelable(false);
        dialog = builder.create();


        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });

        // The dialog closes even when no bitmap comes back. In that case the listener is simply
        // not called.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = signatureView.getBitmap();
                if (bitmap != null) {
                    listener.onConfirmed(bitmap);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}

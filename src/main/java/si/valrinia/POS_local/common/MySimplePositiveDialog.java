/*
 * Builds and shows a one-field input dialog: a centred black title, then a single row with an
 * EditText of the requested input type and an Ok button. The constructor only stores its
 * arguments, and each call to show builds a fresh AlertDialog, so one instance can be shown again.
 * Pressing Ok dismisses the dialog first and then passes the field's text to the listener.
 */
package si.valrinia.POS_local.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows a text field and an Ok button side by side. Ok reports the typed text; closing the dialog
 * any other way reports nothing.
 */
public class MySimplePositiveDialog {

    /**
     * Gets the text exactly as typed: not trimmed, and possibly empty.
     */
    public interface OnPositiveButtonClickListener {
        void onClick(String text);
    }

    private Context context;
    private String title;
    private int inputType;
    private OnPositiveButtonClickListener onPositiveButtonClickListener;

    public MySimplePositiveDialog(Context context, String title, int inputType, OnPositiveButtonClickListener onPositiveButtonClickListener) {
        this.context = context;
        this.title = title;
        this.inputType = inputType;
        this.onPositiveButtonClickListener = onPositiveButtonClickListener;
    }

    public void show() {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setPadding(10, 10, 10, 10);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(20);
        alertDialog.setCustomTitle(titleView);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(50, 10, 50, 10);

        final EditText input = new EditText(context);
        input.setInputType(inputType);
        // Width 0 with weights 7 and 3 splits the row 70/30 between the field and the button.
        input.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 7));
        layout.addView(input);

        Button okButton = new Button(context);
        okButton.setText("Ok");
        okButton.setTextColor(Color.parseColor("#FFFFFF"));
        okButton.setBackgroundColor(Color.parseColor("#10279E"));
        okButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        layout.addView(okButton);

        alertDialog.setView(layout);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so whatever the listener opens
                // is not shown underneath this dialog.
                alertDialog.dismiss();
                onPositiveButtonClickListener.onClick(input.getText().toString());
            }
        });
        alertDialog.show();
    }

}

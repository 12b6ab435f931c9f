/*
 * Shows a dialog with a centred custom title above a row with a Spinner of the given items and an
 * "Ok" button. The dialog and its views are built on each show() call. Pressing Ok closes the
 * dialog and passes the selected item's text to the listener supplied in the constructor.
 */
package si.valrinia.POS_local.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class MySimplePositiveDropdownDialog {

    public interface OnPositiveButtonClickListener {
        void onClick(String selectedValue);
    }

    private Context context;
    private String title;
    private String[] items;
    private OnPositiveButtonClickListener onPositiveButtonClickListener;

    public MySimplePositiveDropdownDialog(Context context, String title, String[] items, OnPositiveButtonClickListener onPositiveButtonClickListener) {
        this.context = context;
        this.title = title;
        this.items = items;
        this.onPositiveButtonClickListener = onPositiveButtonClickListener;
    }

    public void show() {
        // The dialog is created without builder buttons, so Ok is the only control that calls the
        // listener; other ways of closing it report nothing.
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

        final Spinner dropdown = new Spinner(context);
        // simple_spinner_dropdown_item is used to show each item as a line of text in the Spinner.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
        dropdown.setAdapter(adapter);
        // With width 0 and weights 7 and 3, the Spinner gets 70% of the row's inner width and the
        // button 30%, after the 50-pixel side padding.
        LinearLayout.LayoutParams spinnerLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,7);
        dropdown.setLayoutParams(spinnerLayoutParams);
        layout.addView(dropdown);

        Button okButton = new Button(context);
        okButton.setText("Ok");
        okButton.setTextColor(Color.parseColor("#FFFFFF"));
        okButton.setBackgroundColor(Color.parseColor("#10279E"));
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,3);
        okButton.setLayoutParams(buttonLayoutParams);
        layout.addView(okButton);

        alertDialog.setView(layout);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then reads the Spinner's current selection as a string and
                // passes it on.
                alertDialog.dismiss();
                String selectedValue = dropdown.getSelectedItem().toString();
                onPositiveButtonClickListener.onClick(selectedValue);
            }
        });
        alertDialog.show();
    }

}

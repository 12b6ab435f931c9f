/*
 * Builds and shows a dialog that holds the support text from SupportDetails.text and an "Ok"
 * button that closes it. All views are created in code, and a new dialog is built on every call to
 * show().
 */
package si.valrinia.POS_local.command_buttons.buttons;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.support.SupportDetails;

/**
 * Shows the support contact details in a dialog.
 */
public class InfoButton {
	
	private final Context context;

	public InfoButton(final Context context) {
		this.context = context;
	}

    public void show() {
        // The dialog is created first and held in a final local so that the button's click
        // listener, attached further down, can dismiss it.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        TextView info = new TextView(context);
        info.setText(SupportDetails.text(context));
        // Padding and line spacing are raw pixels, not dp; setLineSpacing(30, 1) adds 30 px to
        // each line while keeping the multiplier at 1.
        info.setPadding(80, 80, 80, 80);
        info.setGravity(Gravity.START);
        info.setTextColor(Color.BLACK);
        info.setTextSize(14);
        info.setLineSpacing(30,1);
        content.addView(info);

        final Button finishButton = new Button(context);
        finishButton.setText("Ok");
        finishButton.setTextColor(Color.parseColor("#FFFFFF"));
        finishButton.setBackgroundColor(Color.parseColor("#10279E"));
        // MATCH_PARENT width stretches the button across the full width of the vertical content
        // layout.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        finishButton.setLayoutParams(buttonLayoutParams);
        content.addView(finishButton);

        alertDialog.setView(content);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // Apart from this button, the dialog can only be closed in the ways AlertDialog allows by
        // default.
        alertDialog.show();
    }
	
}

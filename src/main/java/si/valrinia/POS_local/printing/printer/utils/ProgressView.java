/*
 * Builds one horizontal row in code: an indeterminate spinner followed by a message, both centred
 * vertically, with 16 dp padding on every side. The message and the spinner's visibility can be
 * changed afterwards. Hiding uses GONE, so the text then moves to the left edge of the row.
 */
package si.valrinia.POS_local.printing.printer.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning progress bar and a message in one row, shown above the printer chooser's list while
 * the discovery runs.
 */
public class ProgressView extends LinearLayout {

    private final ProgressBar progressBar;
    private final TextView text;

    public ProgressView(Context context, String message) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp converted to pixels and rounded; at density 2.0 this gives 32 px.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar);
        text = new TextView(context);
        // Left padding only, which keeps the text one padding width away from the spinner.
        text.setPadding(padding, 0, 0, 0);
        text.setText(message);
        addView(text);
    }

    public void setText(String message) {
        text.setText(message);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }
}

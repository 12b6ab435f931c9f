/*
 * Builds its screen in code, a selectable TextView inside a ScrollView, and fills it once from the
 * stored log. Entries written while the screen is open appear only when it is created again.
 */
package si.valrinia.POS_local.error_handling;

import android.content.Context;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the technical error log that {@link Utility} keeps: the entries of prefs "ErrorLogs", key
 * "TechnicalErrors", newest last.
 */
public class ErrorLogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Dnevnik napak");

        // Trimmed so that a log holding only whitespace counts as empty and shows the "no errors"
        // text.
        String log = getSharedPreferences("ErrorLogs", Context.MODE_PRIVATE)
                .getString("TechnicalErrors", "").trim();

        TextView text = new TextView(this);
        text.setPadding(40, 40, 40, 40);
        text.setTextIsSelectable(true);
        text.setText(log.isEmpty() ? "Ni zabeleženih napak." : log);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}

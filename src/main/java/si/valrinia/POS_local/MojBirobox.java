/*
 * Shows the names of the files the data service keeps for the account of the credential passed in
 * the starting intent. onCreate builds a status line over a list. A background thread then creates
 * a BiroboxDataAccessor, calls Search, sorts the names and hands them to show on the UI thread. If
 * any step fails, the thread instead sets an error status and opens an error dialog. The status
 * view and the list adapter are the state that this thread and show share.
 */
package si.valrinia.POS_local;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.error_handling.Utility;

/**
 * "Moj Birobox": lists the files that the account of the given credential (extra "credential")
 * keeps on the data service.
 */
public class MojBirobox extends AppCompatActivity {

    private TextView status;
    private ArrayAdapter<String> files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Moj Birobox");

        status = new TextView(this);
        status.setPadding(40, 30, 40, 30);
        status.setText("Nalagam...");
        files = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(this);
        list.setAdapter(files);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(status);
        // Height 0 with weight 1 makes the list take all the height left under the status line.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        final String credential = getIntent().getStringExtra("credential");
        new Thread(() -> {
            // A one-element array lets the callback lambda store the accessor it receives. Search
            // reads it straight after the constructor returns. If the callback has not run by
            // then, accessor[0] is null and the exception lands in the catch below.
            final IDataAccessor[] accessor = new IDataAccessor[1];
            new BiroboxDataAccessor(credential == null ? "" : credential, a -> accessor[0] = a);
            try {
                // The result is copied into a new list so it can be sorted without changing the
                // list Search returned.
                List<String> found = new ArrayList<>(accessor[0].Search("", ""));
                Collections.sort(found);
                runOnUiThread(() -> show(found));
            } catch (final Exception ex) {
                runOnUiThread(() -> {
                    status.setText("Vsebine ni bilo mogoče naložiti.");
                    Utility.showErrorDialog(this, "Vsebine Birobox ni bilo mogoče naložiti. ", ex);
                });
            }
        }).start();
    }

    private void show(List<String> found) {
        // The search can finish after the screen was closed, so a finishing activity is left as it
        // is.
        if (isFinishing()) return;
        // For example, three names show "Datoteke v Birobox: 3".
        status.setText(found.isEmpty() ? "V Birobox ni datotek." : "Datoteke v Birobox: " + found.size());
        files.clear();
        files.addAll(found);
    }
}

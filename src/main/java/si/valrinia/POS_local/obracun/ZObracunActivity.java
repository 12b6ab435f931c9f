/*
 * Screen that lists saved Z reports from ObracunRepository and shows how many there are. onCreate
 * builds the list once, and onResume reloads it from the repository on every return, so reports
 * saved while the screen was away appear. Tapping a row opens ZObracunPreviewActivity with that
 * report's id.
 */
package si.valrinia.POS_local.obracun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;

public class ZObracunActivity extends AppCompatActivity {

    private TextView counter;
    private ObracunListAdapter adapter;
    private ObracunRepository repo;
    private final List<Obracun> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zobracun);

        repo = new ObracunRepository(this);
        counter = findViewById(R.id.orderCounter);
        findViewById(R.id.exportBackButton).setOnClickListener(vv -> onBackPressed());

        // Must run before onResume, because reload uses the adapter created here.
        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void setupList() {
        adapter = new ObracunListAdapter(item -> {
            Intent intent = new Intent(this, ZObracunPreviewActivity.class);
            // The preview screen gets the tapped report's id under this key.
            intent.putExtra("EXTRA_ZOBRACUN_ID", item.getId());
            startActivity(intent);
        });

        // The RecyclerView is created in code and replaces whatever the layout's container held.
        RecyclerView list = new RecyclerView(this);
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        list.setAdapter(adapter);

        android.widget.LinearLayout container = findViewById(R.id.listContainer);
        container.removeAllViews();
        container.addView(list);
    }

    private void reload() {
        // The list is cleared first, so reloading on each resume does not duplicate entries.
        items.clear();
        items.addAll(repo.getAllZObracun());
        adapter.setItems(items);
        counter.setText(String.valueOf(items.size()));
    }
}

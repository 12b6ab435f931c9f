/*
 * Base screen for browsing a code list: it fills a RecyclerView from originals, whose element 0 is
 * the header row, and filters it by the text in the search box. Each keystroke schedules a
 * debounced search on the main looper. The search runs on a worker thread through searchIndices,
 * which subclasses override, and its result reaches the adapter on the UI thread only if no newer
 * query has started since. searchResult and searchResultIndices hold the rows last chosen for
 * display. loadSifrantAsync and publish push them into the adapter and close the progress dialog
 * that finishInit opens.
 */
package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.CodeListAdapter;
import si.valrinia.POS_local.sifranti.CodeListSpec;

public class SifrantActivity extends AppCompatActivity {

    Button addButton;
    EditText searchText;
    /** Debounce window for live search. */
    private static final int SEARCH_SETTLE_MS = 200;
    /**
     * Bound to the main looper, so debounced searches start on the UI thread, which is where
     * searchGeneration is bumped.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * The search scheduled by the last keystroke, kept so the next keystroke can cancel it.
     */
    private Runnable pendingSearch;
    /** Bumped per query; a background result from an older query is discarded. */
    private volatile int searchGeneration = 0;
    /**
     * Built in setupList; publish calls setRows on it, so setupList must run before any result is
     * published.
     */
    protected CodeListAdapter adapter;
    /**
     * Full code list with the header at row 0; every index used by searches and passed to the
     * adapter points into this list.
     */
    public ArrayList<Row> originals;
    public OnSelectedCallback onItemSelected;

    public void init() {
        setContentView(R.layout.activity_article);
    }

    protected void setupList(CodeListSpec spec, OnSelectedCallback onRowClicked) {
        // Passes originals.get(0) as the header, so originals must already hold at least one row;
        // an empty list throws IndexOutOfBoundsException.
        adapter = new CodeListAdapter(spec, originals.get(0), onRowClicked);
        RecyclerView listView = new RecyclerView(this);
        listView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(
                new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        listView.setAdapter(adapter);

        LinearLayout table = (LinearLayout) findViewById(R.id.Items_table_buyers);
        // Clearing the container first means a second call replaces the list instead of adding
        // another under it.
        table.removeAllViews();
        table.addView(listView);
    }

    protected void finishInit() {
        // parseGui looks up the search box and back button by id, so the layout from init must
        // already be set.
        parseGui();
        ApplicationStatusDisplayer.progressOpen(this, "Prosimo počakajte...", "Nalagam");
        // Starts from the full list with searchResultIndices still null, so the first publish
        // skips the header row.
        searchResult = originals;
        loadSifrantAsync();
    }

    /** Shows the add button and wires it to {@code onAdd}. Subclasses call this to enable creation. */
    protected void enableAdd(Runnable onAdd) {
        addButton = (Button) findViewById(R.id.btnArtikelAdd);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onAdd.run(); } });
    }

    /** Clears the search box and reloads the full list. */
    protected void showWholeList(){
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Bumping the generation makes any search still running on a worker thread discard
                // its result when it returns.
                searchGeneration++;
                if (searchText != null) searchText.setText("");
                searchResult = originals;
                searchResultIndices = null;
                loadSifrantAsync();
            }
        });
    }

    /** Re-runs the currently typed filter. */
    protected void reapplyQuery(){
        runOnUiThread(new Runnable() {
            @Override public void run() { runSearch(currentQuery()); }
        });
    }

    /**
     * Re-fetches the sifrant into persistent storage in the background and then
     * runs {@code onRefreshed}; does nothing when the item is not imported.
     */
    protected void backgroundRefresh(ProvisionedItem item, String text, String sifra, Runnable onRefreshed){
        // No thread is started for an item that is not imported, so onRefreshed does not run
        // either.
        if (!Provisioning.imports(item)) return;
        new Thread(() -> {
            try {
                IDataAccessor accessor = DataAccessorSingleton.getInstance();
                // With no accessor the thread ends quietly and onRefreshed is skipped.
                if (accessor == null) return;
                EntryActivity.fetchAndStoreSifrant.fetchSifrantAndStoreToPersistentStorage(accessor, text, sifra);
                // Runs on the worker thread, and only when the fetch returned without throwing,
                // since any exception is caught and dropped.
                onRefreshed.run();
            } catch (Exception ignored) { }
        }).start();
    }

    private void onQueryChanged(){
        // Each keystroke cancels the pending search, so typing "abc" within 200 ms runs one search
        // for "abc" instead of three.
        if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
        // The query is read now and captured, so the delayed search uses the text as it stood at
        // this keystroke.
        final String query = currentQuery();
        pendingSearch = new Runnable() { @Override public void run() { runSearch(query); } };
        searchHandler.postDelayed(pendingSearch, SEARCH_SETTLE_MS);
    }

    private void runSearch(String query){
        // Called on the UI thread, like the check in the runOnUiThread callback below, so the
        // counter is read and written in one order; this number identifies the query.
        final int generation = ++searchGeneration;
        // An empty query skips the worker thread and shows the whole list again, without the
        // header row.
        if (query.isEmpty()){
            searchResult = originals;
            searchResultIndices = null;
            loadSifrantAsync();
            return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                final ArrayList<Row> result = new ArrayList<>();
                final ArrayList<Integer> indices;
                try {
                    // Reads originals once, so the whole filter works on a single list reference.
                    ArrayList<Row> base = originals;
                    List<Integer> picked = searchIndices(query);
                    indices = new ArrayList<>(picked);
                    for (Integer i : indices) {
                        // Null indices and those outside originals are left out of result, while
                        // indices keeps the list exactly as searchIndices returned it.
                        if (i == null || i < 0 || i >= base.size()) continue;
                        result.add(base.get(i));
                    }
                } catch (Exception ex) {
                    // When the subclass search throws, nothing is published and the current list
                    // stays on screen.
                    return;
                }
                runOnUiThread(() -> {
                    // A newer query or showWholeList has run since this search began, so this
                    // result is dropped.
                    if (generation != searchGeneration) return;
                    searchResultIndices = indices;
                    searchResult = result;
                    publish(result, indices);
                });
            }
        }).start();
    }

    /**
     * Indices into {@code originals} of the rows matching {@code query}. Subclasses
     * override this; the default matches nothing.
     */
    protected List<Integer> searchIndices(String query) {
        return new ArrayList<>();
    }

    /**
     * Row indices whose code column (the first header starting with {@code codeCol})
     * holds one of {@code codes}.
     */
    protected List<Integer> indicesOfCodes(Set<String> codes, String codeCol) {
        List<Integer> out = new ArrayList<>();
        ArrayList<Row> rows = originals;
        if (rows == null || rows.isEmpty()) return out;
        // The code column is found on the header row by caption prefix; when no header matches,
        // the result is an empty list.
        int ci = OrderListHelper.parseColumnIndex_StartsWith(rows.get(0), codeCol);
        if (ci < 0) return out;
        for (int i = 1; i < rows.size(); i++) {           // row 0 is the header
            Row row = rows.get(i);
            // Rows too short to reach the code column are skipped rather than throwing.
            if (ci >= row.columns.size()) continue;
            String code = row.columns.get(ci).getValue();
            // Cell values are trimmed before lookup, so " A1 " matches "A1" in codes; the entries
            // of codes are compared as given.
            if (code != null && codes.contains(code.trim())) out.add(i);
        }
        return out;
    }

    /**
     * Rows chosen for display: either originals itself or a filtered list without the header row.
     */
    protected ArrayList<Row> searchResult;
    /**
     * Null means searchResult is originals and its header at index 0 must be skipped; otherwise it
     * holds the originals index of each filtered row.
     */
    ArrayList<Integer> searchResultIndices;

    /** Publishes {@code searchResult} to the list; without indices the header row is skipped. */
    protected void loadSifrantAsync(){
        final ArrayList<Row> rows = new ArrayList<>();
        final ArrayList<Integer> indices = new ArrayList<>();
        if (searchResultIndices == null) {
            // Example: a header plus three rows publishes those three rows with indices 1, 2 and
            // 3.
            for (int i = 1; i < searchResult.size(); i++) { rows.add(searchResult.get(i)); indices.add(i); }
        } else {
            rows.addAll(searchResult);
            indices.addAll(searchResultIndices);
        }
        publish(rows, indices);
    }

    private void publish(final ArrayList<Row> rows, final ArrayList<Integer> indices){
        // Adapter update and dialog close happen on the UI thread, whichever thread called
        // publish.
        runOnUiThread(() -> { adapter.setRows(rows, indices); ApplicationStatusDisplayer.progressClose(); });
    }

    private String currentQuery() {
        // Trimmed, so a query of only spaces counts as empty and restores the whole list.
        return searchText == null ? "" : searchText.getText().toString().trim();
    }

    private void parseGui() {
        searchText = findViewById(R.id.etArtikelSearch);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Every edit goes through the debounce, including the one made when showWholeList
            // clears the box.
            @Override public void afterTextChanged(Editable s) { onQueryChanged(); }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideKeyboard();
                // Returning true consumes every editor action, so pressing the action key only
                // hides the keyboard.
                return true;
            }
        });

        LinearLayout backButton = findViewById(R.id.sifrantBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { SifrantActivity.this.onBackPressed(); }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && searchText != null) imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }
}

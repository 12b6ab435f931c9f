/*
 * Shows one document type's orders for a chosen year from the local order store in a paged
 * RecyclerView, and offers bulk export and fiscalization over them. The intent flag picks the
 * type, which sets the title, the store query and which menu entries appear. Rows are read
 * PAGE_SIZE at a time while scrolling, onResume re-reads as many pages as were shown, and a year
 * change resets paging. Bulk actions read every page on a worker thread behind a progress dialog,
 * then confirm on the UI thread; the resulting export or fiscalization reloads the list and
 * reports the outcome.
 */
package si.valrinia.POS_local.export.cumulative;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_finishing.ExportOrderOperation;
import si.valrinia.POS_local.order_finishing.FiscallizeOperation;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;

public class VsiRacuniActivity extends AppCompatActivity {

    /**
     * Intent extra key; when the extra is absent the screen behaves as if it were false.
     */
    public static final String EXTRA_IS_DOBAVNICA = "EXTRA_IS_DOBAVNICA";

    /**
     * Rows requested per store call; any page shorter than this is taken as the last one.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * With 30 rows loaded, scrolling down until position 22 or later is visible requests the next
     * page.
     */
    private static final int LOAD_AHEAD_ROWS = 8;

    /**
     * MENU_EXPORT only labels the export submenu; the two entries inside it carry the actions.
     */
    private static final int MENU_EXPORT = 1;
    private static final int MENU_EXPORT_ALL = 2;
    private static final int MENU_EXPORT_SELECTED = 3;
    private static final int MENU_SELECT_ALL = 4;
    private static final int MENU_CLEAR_SELECTION = 5;
    private static final int MENU_FISCALIZE_ALL = 6;

    boolean isDobavnica = false;

    /**
     * Year filter for every store query; it starts at the current calendar year and changes only
     * through showYear.
     */
    private int year;

    private DocumentListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView list;

    /**
     * items is the one list handed to the adapter, pagesLoaded counts the pages merged into it
     * (from page 1 up), and everythingLoaded stops further fetches; all three change only on the
     * UI thread.
     */
    private final List<OrderViewModel> items = new ArrayList<>();
    private int pagesLoaded = 0;
    private boolean everythingLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before setupMenu, which hides the menu button based on this flag.
        isDobavnica = getIntent().getBooleanExtra(EXTRA_IS_DOBAVNICA, false);
        year = Calendar.getInstance().get(Calendar.YEAR);

        setContentView(R.layout.activity_vsi_racuni);

        ((TextView)findViewById(R.id.tvListTitle)).setText(isDobavnica ? "Pregled dobavnic" : "Pregled računov");

        findViewById(R.id.exportBackButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onBackPressed(); }
        });

        setupMenu();
        setupYearPicker();
        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void setupList() {
        // The flag passed here is the same condition that decides whether showMenu offers the
        // export and selection entries.
        adapter = new DocumentListAdapter(
                !Provisioning.keepsDataOnDevice(),
                new DocumentListAdapter.OnDocumentSelected() {
                    @Override public void onDocument(OrderViewModel model) { openDocument(model); }
                });

        layoutManager = new LinearLayoutManager(this);
        // The list is built in code and replaces whatever listContainer held before.
        list = new RecyclerView(this);
        list.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        list.setAdapter(adapter);

        // Fetch the next page when scrolling down gets close to the end of the loaded rows
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls and passes with no vertical movement never fetch.
                if (dy <= 0) return;
                int last = layoutManager.findLastVisibleItemPosition();
                if (last >= items.size() - LOAD_AHEAD_ROWS) loadNextPage();
            }
        });

        LinearLayout container = findViewById(R.id.listContainer);
        container.removeAllViews();
        container.addView(list);
    }

    private void setupYearPicker() {
        final TextView picker = findViewById(R.id.tvYear);
        // Years are read once, so a year that first appears in the store later is offered only
        // after the screen is created again.
        final List<Integer> years = selectableYears();

        // With fewer than two years there is nothing to switch to, so the picker is hidden.
        if (years.size() < 2) {
            picker.setVisibility(View.GONE);
            return;
        }

        picker.setVisibility(View.VISIBLE);
        picker.setText(year + " ▾");
        picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu pm = new PopupMenu(VsiRacuniActivity.this, picker);
                for (int i = 0; i < years.size(); i++) {
                    // Each item id is the index into years, which lets the click listener map the
                    // item back to its year.
                    pm.getMenu().add(0, i, i, String.valueOf(years.get(i)));
                }
                pm.setOnMenuItemClickListener(item -> {
                    showYear(years.get(item.getItemId()));
                    picker.setText(year + " ▾");
                    return true;
                });
                pm.show();
            }
        });
    }

    private List<Integer> selectableYears() {
        // The store's list is changed in place and the current year is put first when the store
        // has no orders for it, so it can always be picked.
        List<Integer> years = store().getBusinessYears();
        Integer current = Calendar.getInstance().get(Calendar.YEAR);
        if (!years.contains(current)) years.add(0, current);
        return years;
    }

    private void showYear(int selected) {
        // Picking the year already shown keeps the loaded rows and scroll position.
        if (selected == year) return;
        year = selected;
        pagesLoaded = 0;
        everythingLoaded = false;
        items.clear();
        // The adapter gets the emptied list first, so no rows from the previous year stay visible
        // while page 1 of the new year loads.
        adapter.setItems(items);
        loadNextPage();
        list.scrollToPosition(0);
    }

    private void setupMenu() {
        ImageButton menuButton = findViewById(R.id.button_menu);
        // With data kept on device and isDobavnica set, neither the export group nor the fiscalize
        // entry would be added, so the button is hidden rather than opening an empty menu.
        if (Provisioning.keepsDataOnDevice() && isDobavnica) {
            menuButton.setVisibility(View.GONE);
            return;
        }
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showMenu(menuButton); }
        });
    }

    private void showMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        if (!Provisioning.keepsDataOnDevice()) {
            SubMenu exports = popup.getMenu().addSubMenu(0, MENU_EXPORT, 0, "Izvozi");
            exports.add(0, MENU_EXPORT_ALL, 0, "Izvozi vse");
            exports.add(0, MENU_EXPORT_SELECTED, 1, "Izvozi izbrano");
            // Only one of the two selection entries is shown, depending on whether anything is
            // selected.
            if (adapter.hasSelection()) {
                popup.getMenu().add(0, MENU_CLEAR_SELECTION, 1, "Počisti izbiro");
            } else {
                popup.getMenu().add(0, MENU_SELECT_ALL, 1, "Izberi vse");
            }
        }
        if (!isDobavnica) {
            popup.getMenu().add(0, MENU_FISCALIZE_ALL, 2, "Fiskaliziraj vse");
        }
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                // The submenu header is not handled as an action.
                case MENU_EXPORT: return false;
                case MENU_EXPORT_ALL: onExportAll(); return true;
                case MENU_EXPORT_SELECTED: onExportSelected(); return true;
                case MENU_SELECT_ALL: onSelectAll(); return true;
                case MENU_CLEAR_SELECTION: adapter.clearSelection(); return true;
                case MENU_FISCALIZE_ALL: onFiscallizeAll(); return true;
                default: return false;
            }
        });
        popup.show();
    }

    private void openDocument(OrderViewModel model) {
        // Rows without an id cannot be opened and are ignored.
        if (model.getId() == null) return;
        Intent i = new Intent(this, DocumentPreviewActivity.class);
        i.putExtra("EXTRA_ORDER_ID", model.getId().intValue());
        startActivity(i);
    }

    private OrderStore store() {
        return OrderStore.Factory.getStore(getApplicationContext());
    }

    private String documentType() {
        return isDobavnica ? "dobavnica" : "racun";
    }

    private List<OrderViewModel> page(int page) {
        // Callers number pages from 1; the query is limited to the current document type and year.
        return store().getOrders(page, PAGE_SIZE, documentType(), Integer.valueOf(year));
    }

    private void loadNextPage() {
        // Example: page 1 returns 30 rows, so pagesLoaded becomes 1 and more may follow; page 2
        // returns 12, so they are added and everythingLoaded is set. A page with no rows sets the
        // flag without changing pagesLoaded.
        if (everythingLoaded) return;
        List<OrderViewModel> more = page(pagesLoaded + 1);
        if (more.isEmpty()) {
            everythingLoaded = true;
            return;
        }
        pagesLoaded++;
        if (more.size() < PAGE_SIZE) everythingLoaded = true;
        items.addAll(more);
        adapter.setItems(items);
    }

    // Re-reads as many pages as were loaded before and keeps the scroll position
    private void reload() {
        Parcelable state = layoutManager.onSaveInstanceState();
        // At least page 1 is read, which covers the first resume when nothing is loaded yet.
        int pagesToRestore = Math.max(pagesLoaded, 1);
        List<OrderViewModel> fresh = new ArrayList<>();
        everythingLoaded = false;

        int loaded = 0;
        for (int databasePage = 1; databasePage <= pagesToRestore; databasePage++) {
            List<OrderViewModel> chunk = page(databasePage);
            fresh.addAll(chunk);
            // loaded keeps the number of the last page that had rows, so an empty page is not
            // counted in pagesLoaded.
            if (!chunk.isEmpty()) loaded = databasePage;
            // Example: pagesLoaded was 3 and the store now returns 30, 30, 12, so loaded is 3 and
            // everythingLoaded is set; 30, 30, 30 leaves everythingLoaded false so scrolling can
            // fetch page 4.
            if (chunk.size() < PAGE_SIZE) {
                everythingLoaded = true;
                break;
            }
        }
        pagesLoaded = loaded;
        items.clear();
        items.addAll(fresh);
        adapter.setItems(items);
        // The saved scroll state is applied only after the adapter has the new rows, so the
        // position can be restored against them.
        layoutManager.onRestoreInstanceState(state);
    }

    private void onExportAll() {
        ApplicationStatusDisplayer.progressOpenOnUiThread(this, "", "Prosimo počakajte...");
        // Every page of the year is read here, not just the loaded ones, so the count covers
        // documents not yet scrolled into view.
        new Thread(new Runnable() {
            @Override public void run() {
                final List<OrderViewModel> all = new ArrayList<>();
                int alreadyExported = 0;
                int databasePage = 1;
                while (true) {
                    List<OrderViewModel> chunk = page(databasePage);
                    for (OrderViewModel m : chunk) {
                        all.add(m);
                        if (m.getExported()) alreadyExported++;
                    }
                    // A short page, including an empty one, ends the loop.
                    if (chunk.size() < PAGE_SIZE) break;
                    databasePage++;
                }
                final int exportedCount = alreadyExported;
                // The progress dialog is closed before the confirmation or warning dialog appears.
                ApplicationStatusDisplayer.progressCloseOnUiThread(VsiRacuniActivity.this);

                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (all.isEmpty()) {
                            Utility.showWarningDialog(VsiRacuniActivity.this,
                                    "V letu " + year + " ni dokumentov za izvoz.");
                            return;
                        }
                        String msg = "Izvozim vse dokumente leta " + year + " (" + all.size() + ")?";
                        // The extra note appears only when at least one document already carries
                        // the exported flag.
                        if (exportedCount > 0) {
                            msg += "\n\n" + exportedCount + " od njih je že izvoženih - v Birokratu bodo prepisani.";
                        }
                        new AlertDialog.Builder(VsiRacuniActivity.this)
                                .setTitle("Izvoz")
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.yes, (d, w) -> exportAll(all))
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                    }
                });
            }
        }).start();
    }

    private void onExportSelected() {
        // Only rows the adapter holds can be selected, which is why onSelectAll loads the
        // remaining pages before selecting.
        final List<OrderViewModel> selected = adapter.getSelected();
        if (selected.isEmpty()) {
            Toast.makeText(this, "Ni izbranih dokumentov.", Toast.LENGTH_LONG).show();
            return;
        }
        int alreadyExported = 0;
        for (OrderViewModel m : selected) if (m.getExported()) alreadyExported++;

        String msg = "Izvozim " + selected.size() + " izbranih dokumentov?";
        if (alreadyExported > 0) {
            msg += "\n\n" + alreadyExported + " od njih je že izvoženih - v Birokratu bodo prepisani.";
        }
        new AlertDialog.Builder(this)
                .setTitle("Izvoz")
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, (d, w) -> exportAll(selected))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void onSelectAll() {
        // Paging state is copied on the UI thread before the worker starts, so the worker
        // continues from the page after the last one loaded.
        final int selectedYear = year;
        final int from = pagesLoaded + 1;
        final boolean complete = everythingLoaded;
        ApplicationStatusDisplayer.progressOpenOnUiThread(this, "", "Prosimo počakajte...");
        new Thread(new Runnable() {
            @Override public void run() {
                final List<OrderViewModel> rest = new ArrayList<>();
                int loaded = 0;
                // When all rows are already loaded the store is not read; rest stays empty and
                // pagesRead is 0.
                if (!complete) {
                    int databasePage = from;
                    while (true) {
                        List<OrderViewModel> chunk = page(databasePage);
                        rest.addAll(chunk);
                        // Each non-empty page read adds one to the count that is later added to
                        // pagesLoaded.
                        if (!chunk.isEmpty()) loaded++;
                        if (chunk.size() < PAGE_SIZE) break;
                        databasePage++;
                    }
                }
                final int pagesRead = loaded;
                ApplicationStatusDisplayer.progressCloseOnUiThread(VsiRacuniActivity.this);

                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // If the year changed while the worker ran, the rows belong to the old
                        // year and are dropped.
                        if (selectedYear != year) return;
                        items.addAll(rest);
                        pagesLoaded += pagesRead;
                        everythingLoaded = true;
                        adapter.setItems(items);
                        adapter.selectAll();
                        Toast.makeText(VsiRacuniActivity.this,
                                "Izbranih dokumentov: " + adapter.getSelected().size(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Used for both the whole-year list and the selected rows; each document gets its own
     * operation and failures do not stop the loop.
     */
    private void exportAll(final List<OrderViewModel> models) {
        ApplicationStatusDisplayer.progressOpenOnUiThread(this, "", "Izvažam...");
        new Thread(new Runnable() {
            @Override public void run() {
                final List<String> errors = new ArrayList<>();
                for (final OrderViewModel model : models) {
                    try {
                        // The error handler throws, so if the operation calls it on this thread,
                        // the failure reaches the catch below and is recorded for this document.
                        ExportOrderOperation operation = new ExportOrderOperation(VsiRacuniActivity.this, true, ex -> {
                            throw new RuntimeException("Izvazanje ni uspelo! Ali imate vklopljen internet?" + ex.getMessage());
                        }, null);
                        operation.Execute(new HashMap<>(), model);
                    } catch (Exception ex) {
                        // The message and stack trace of each failing document are collected for
                        // the final report.
                        errors.add(ex.getMessage() + "\n" + Log.getStackTraceString(ex));
                    }
                }
                ApplicationStatusDisplayer.progressCloseOnUiThread(VsiRacuniActivity.this);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The selection is cleared before reloading, and the reload shows the
                        // exported state now held by the store.
                        adapter.clearSelection();
                        reload();
                        reportExport(errors);
                    }
                });
            }
        }).start();
    }

    private void reportExport(List<String> errors) {
        if (errors.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Izvoz")
                    .setMessage("Izvoz je uspel.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        StringBuilder message = new StringBuilder();
        // Errors are separated by blank lines in a single dialog.
        for (String error : errors) message.append(error).append("\n\n");
        new AlertDialog.Builder(this)
                .setTitle("Napake pri izvozu")
                .setMessage(message.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void onFiscallizeAll() {
        ApplicationStatusDisplayer.progressOpenOnUiThread(this, "", "Prosimo počakajte...");
        new Thread(new Runnable() {
            @Override public void run() {
                final List<OrderViewModel> unfiscalized = new ArrayList<>();
                int databasePage = 1;
                while (true) {
                    List<OrderViewModel> chunk = page(databasePage);
                    for (OrderViewModel m : chunk) {
                        // A document counts as pending when its EOR is null or empty; documents
                        // TestIssuing reports as test documents are skipped.
                        boolean pending = m.getEor() == null || m.getEor().equals("");
                        if (pending && !TestIssuing.isTestRacun(m)) unfiscalized.add(m);
                    }
                    // All pages are scanned, so pending documents not yet scrolled into view are
                    // included.
                    if (chunk.size() < PAGE_SIZE) break;
                    databasePage++;
                }
                ApplicationStatusDisplayer.progressCloseOnUiThread(VsiRacuniActivity.this);

                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (unfiscalized.isEmpty()) {
                            Utility.showWarningDialog(VsiRacuniActivity.this,
                                    "Ni računov za fiskalizacijo - vsi so že fiskalizirani.");
                            return;
                        }
                        new AlertDialog.Builder(VsiRacuniActivity.this)
                                .setTitle("Fiskalizacija")
                                .setMessage("Fiskaliziram " + unfiscalized.size() + " računov?")
                                .setPositiveButton(android.R.string.yes, (d, w) -> fiscallizeAll(unfiscalized))
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                    }
                });
            }
        }).start();
    }

    private void fiscallizeAll(final List<OrderViewModel> models) {
        ApplicationStatusDisplayer.progressOpenOnUiThread(this, "", "Fiskaliziram...");
        new Thread(new Runnable() {
            @Override public void run() {
                int errorCount = 0;
                for (OrderViewModel m : models) {
                    IFinishingOperation fINext = null;
                    // When data is not kept on device, each fiscalization is chained to a new
                    // export operation whose error handler does nothing.
                    if (!Provisioning.keepsDataOnDevice()) {
                        fINext = new ExportOrderOperation(VsiRacuniActivity.this, true, ex -> { }, null);
                    }
                    try {
                        FiscallizeOperation operation = new FiscallizeOperation(VsiRacuniActivity.this, true, fINext);
                        operation.Execute(new HashMap<>(), m);
                    } catch (Exception ex) {
                        // Only the number of failures is kept; the message shown afterwards says
                        // whether any occurred, without details.
                        errorCount++;
                    }
                }
                final int finalErrorCount = errorCount;
                ApplicationStatusDisplayer.progressCloseOnUiThread(VsiRacuniActivity.this);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The list is reloaded before the result dialog so updated documents are
                        // shown behind it.
                        reload();
                        new AlertDialog.Builder(VsiRacuniActivity.this)
                                .setTitle("Pozor")
                                .setMessage(finalErrorCount == 0 ? "Preostali računi so bili uspešno fiskalizirani." : "Fiskalizacija nekaterih računov ni uspela.")
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                });
            }
        }).start();
    }
}

package si.valrinia.POS_local.sifranti.sifrantArtiklov;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.SifrantLocks;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.data.sqlite.ArticleRecord;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.CodeListAdapter;
import si.valrinia.POS_local.sifranti.CodeListSpec;

/** Artikli: a list with a search, where tapping a row picks it by default. In
 *  service mode (the {@code manage} flag) a tap opens Uredi / Izbriši on the
 *  row; a long-press always opens the row's actions. Overridden rows can be
 *  reverted to Valrinia's version. Descends from {@link SifrantActivity}, which
 *  owns the shared list/search/refresh machinery. */
public class ArticleActivity extends SifrantActivity implements OnSelectedCallback {
    public static String EXTRA_CHOSE_ARTICLE = "EXTRACHOSENARTIKELARTIKELSACTIVITY";
    public static int EXTRA_RESULT_CODE = 5215;
    /** Boolean extra — when present, tapping a row returns its "Šifra"
     *  in EXTRA_CHOSEN_SIFRA to the caller via setResult(RESULT_OK) instead of
     *  returning EXTRA_CHOSE_ARTICLE (idx+1). */
    public static final String EXTRA_PICK = "EXTRAPICKARTICLESACTIVITY";
    public static final String EXTRA_CHOSEN_SIFRA = "EXTRACHOSENSIFRAARTICLESACTIVITY";

    /** Boolean extra — service mode: when present, tapping a row opens its
     *  edit/delete actions instead of picking it. */
    public static final String EXTRA_MANAGE = "EXTRAMANAGEARTICLESACTIVITY";
    /** Long-press dialog actions (Slovene, matching the app's UI language). */
    private static final String ACTION_EDIT = "Uredi";
    private static final String ACTION_DELETE = "Izbriši";
    private static final String ACTION_REVERT = "Povrni na Birokratovo različico";

    private static final String COLUMN_CODE = "Šifra";
    static final String OWNED_BY_VALRINIA = "Artikli se urejajo v Birokratu. Za spremembo na blagajni vklopite servisni način (Nastavitve > Funkcije aplikacije).";

    private boolean manage = false;

    /** Stored article records keyed by list row index. {@code volatile}:
     *  rebuilt off a worker thread after a change. */
    private volatile Map<Integer, ArticleRecord> recordsByIndex = new HashMap<>();

    /** Request code for the add/edit form. */
    private static final int REQUEST_FORM = 5231;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Row 0 of the fetched rows is the header. Columns are found by its titles and data rows
        // start at index 1, so list indices map straight onto this list.
        originals = EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows;
        onItemSelected = this;
        manage = getIntent().getBooleanExtra(EXTRA_MANAGE, false);

        init();
        setupList(articleSpec(), this);
        // Long-press opens the row's actions (or explains why there are none).
        adapter.setOnItemLongPressed(itemIdx -> onArticleLongPressed(itemIdx));
        // Per-row note from the article form. Bind the adapter BEFORE the index
        // build.
        adapter.setRowNote(new CodeListAdapter.RowNote() {
            @Override
            public String noteFor(int originalIndex) {
                return ArticleFormActivity.noteFor(recordsByIndex.get(originalIndex));
            }
        });
        indexRecords();
        finishInit();

        // The blagajnik can add an article only with the appropriate lock. The
        // row "+" must not offer a CRUD the store would refuse, so not even a
        // button is shown view-only.
        if (SifrantLocks.current().canAddArticles()) {
            enableAdd(this::onAddPressed);
        }

        // Background refresh: re-read all articles and repaint the visible list.
        backgroundRefresh(ProvisionedItem.ARTICLES, "Art_", "artikli", () -> {
            originals = EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows;
            indexRecords();
            reapplyQuery();
        });
    }

    /** The Artiklov CodeListSpec: Naziv, Cena, then Šifra · Davek · Barkoda. */
    private CodeListSpec articleSpec() {
        return new CodeListSpec(
                "Naziv",
                new CodeListSpec.Segment("Cena", " €", ""),
                CodeListSpec.lines(CodeListSpec.line(new CodeListSpec.Segment("Šifra"),
                        new CodeListSpec.Segment("Davek", " %", " · "),
                        new CodeListSpec.Segment("Barkoda"))));
    }

    /** Match in the store, mapped back to rows by šifra. */
    @Override
    protected List<Integer> searchIndices(String query) {
        Set<String> codes = new HashSet<>();
        // Codes are trimmed so store hits match row šifre regardless of padding. Duplicate codes
        // collapse into one set entry.
        for (ArticleRecord r : store().search(query, 0, 0)) codes.add(r.getCode().trim());
        return indicesOfCodes(codes, COLUMN_CODE);
    }

    /** Called when article {@code idx} is selected: in service mode opens its
     *  actions, in pick mode returns its šifra, otherwise returns
     *  EXTRA_CHOSE_ARTICLE and finishes. */
    @Override
    public void onSelected(int idx) {
        if (manage) {
            // In service mode a tap behaves like a long-press: open the
            // edit/delete dialog for that row rather than picking it.
            onArticleLongPressed(idx);
            return;
        }
        // Service mode is checked first, so a caller passing both EXTRA_MANAGE and EXTRA_PICK
        // never receives a pick result.
        if (getIntent().getBooleanExtra(EXTRA_PICK, false)) {
            // Pick mode — return the selected row's "Šifra" to the caller.
            Row art = originals.get(idx);
            // The Šifra column is located by prefix match on the header row. If it is missing or
            // this row is shorter, the tap is ignored and the activity stays open.
            int sifraIdx = OrderListHelper.parseColumnIndex_StartsWith(originals.get(0), COLUMN_CODE);
            if (sifraIdx < 0 || sifraIdx >= art.columns.size()) return;
            Intent result = new Intent();
            result.putExtra(EXTRA_CHOSEN_SIFRA, art.columns.get(sifraIdx).getValue().trim());
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        Intent i = new Intent();
        i.putExtra(EXTRA_CHOSE_ARTICLE, idx + 1);
        // The result code is 1 (RESULT_FIRST_USER), not RESULT_OK or EXTRA_RESULT_CODE, so callers
        // must test for 1.
        setResult(1, i);
        finish();
    }

    /** Long-press: offer Uredi / Izbriši / Povrni depending on the row. */
    private void onArticleLongPressed(int itemIdx) {
        // Rows whose šifra has no store record get no dialog at all, not even the explanation.
        ArticleRecord r = recordsByIndex.get(itemIdx);
        if (r == null) return;
        final List<String> actions = new ArrayList<>();
        // Edit and delete are granted together by one lock. Revert is offered for any overridden
        // row, even when editing is locked.
        if (SifrantLocks.current().canEditArticles()) {
            actions.add(ACTION_EDIT);
            actions.add(ACTION_DELETE);
        }
        if (r.isOverridden()) actions.add(ACTION_REVERT);
        if (actions.isEmpty()) {
            // No permitted action: explain that articles are edited in Valrinia.
            new AlertDialog.Builder(this)
                    .setTitle(r.getName())
                    .setMessage(OWNED_BY_VALRINIA)
                    .setPositiveButton("V redu", null)
                    .show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(r.getName())
                .setItems(actions.toArray(new String[0]), (dialog, which) -> {
                    String action = actions.get(which);
                    if (ACTION_EDIT.equals(action)) {
                        edit(r);
                    } else if (ACTION_DELETE.equals(action)) {
                        confirmDelete(r);
                    } else {
                        confirmRevert(r);
                    }
                })
                .show();
    }

    /** The row "+": create a new blagajnik article via the form. */
    private void onAddPressed() {
        edit(null);
    }

    private void edit(ArticleRecord record) {
        Intent form = new Intent(this, ArticleFormActivity.class);
        if (record != null) form.putExtra("EXTRAARTICLEIDARTICLEFORMACTIVITY", record.getId());
        startActivityForResult(form, REQUEST_FORM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled form or any other request code leaves the list untouched.
        if (requestCode != REQUEST_FORM || resultCode != RESULT_OK || data == null) return;
        // category / active need effectively-final copies for the lambda.
        final ArticleRecord edited =
                (ArticleRecord) data.getSerializableExtra("EXTRAARTICLEARTICLEFORMACTIVITY");
        final ArticleFormActivity.CategoryChoice category =
                (ArticleFormActivity.CategoryChoice) data.getSerializableExtra("EXTRACATEGORYARTICLEFORMACTIVITY");
        // "Show on touchscreen" choice; null when the form sent none (leave the
        // tile's visibility alone).
        final Boolean active = data.hasExtra("EXTRAACTIVEARTICLEFORMACTIVITY")
                ? data.getBooleanExtra("EXTRAACTIVEARTICLEFORMACTIVITY", true) : null;
        // Nothing is written without a record, even if a category or visibility choice was sent.
        if (edited == null) return;
        write(() -> {
            // A create (id 0) → insert and get the new id so the touchscreen
            // hook can find the saved article (to read its real šifra and place
            // its tile). An edit → update.
            long articleId = edited.getId();
            if (articleId == 0) articleId = store().insert(edited);
            else store().update(edited);
            // Placement runs before visibility, so a tile created here is immediately shown or
            // hidden to match the checkbox.
            placeOnTouchscreen(articleId, category);
            // Show or hide the article's touchscreen tiles to match the checkbox.
            showOnTouchscreen(articleId, active);
        });
    }

    /** Honour the "show on touchscreen" checkbox on save: show the article's
     *  hidden touchscreen tile(s), or hide its visible ones. A no-op when the
     *  article has no tile or the visibility already matches. */
    private void showOnTouchscreen(long articleId, Boolean active) {
        if (active == null) return;
        ArticleRecord saved = store().getById(articleId);
        // The saved record is read back because only it carries the real šifra. Tiles are keyed by
        // šifra, so a blank one can't be matched.
        if (saved == null || saved.getCode().trim().isEmpty()) return;
        String sifra = saved.getCode().trim();
        for (SifrantCategory category : TouchscreenSifrantEditor.categoriesHolding(sifra)) {
            SifrantTile tile = TouchscreenSifrantEditor.tileIn(category, sifra);
            // A mismatch is isHidden() == active. For example, active=true with a hidden tile
            // unhides it, and active=false with a visible tile hides it.
            if (tile != null && tile.isHidden() == active) {
                TouchscreenSifrantEditor.setTileHidden(tile, !active);
            }
        }
    }

    // Reconcile the touchscreen tile with the article's category choice.
    //
    // Dropping (CategoryChoice.NONE) removes the article's tiles. Otherwise the
    // target category is resolved — ADDED from the name for a new category, or
    // FOUND by id for an existing category. Its tile is MOVED if it already sits
    // in another category, or CREATED where it sits in none. UNCHANGED leaves
    // the touchscreen alone. A missing target does nothing.
    private void placeOnTouchscreen(long articleId, ArticleFormActivity.CategoryChoice category) {
        if (category == null || category.isUnchanged()) return;
        ArticleRecord saved = store().getById(articleId);
        if (saved == null || saved.getCode().trim().isEmpty()) return;
        String sifra = saved.getCode().trim();
        // Holding categories are captured before any change, so the checks below see the state
        // before this save.
        List<SifrantCategory> holding = TouchscreenSifrantEditor.categoriesHolding(sifra);

        if (category.isNone()) {
            // Drop from every category holding it.
            for (SifrantCategory cat : holding) {
                TouchscreenSifrantEditor.deleteTile(cat, TouchscreenSifrantEditor.tileIn(cat, sifra));
            }
            return;
        }

        SifrantCategory target;
        if (category.getNewName() != null) {
            // A new name always adds a category. An existing category with the same name is not
            // reused.
            target = TouchscreenSifrantEditor.addCategory(category.getNewName());
        } else {
            target = TouchscreenSifrantEditor.categoryById(category.getId());
        }
        if (target == null) return;   // no target resolved → leave it alone

        if (!holding.isEmpty()) {
            // Already placed — MOVE it if the target is a different category.
            SifrantCategory from = holding.get(0);
            // This is an identity comparison. The move is skipped only when both refer to the same
            // category object.
            if (from != target) {
                TouchscreenSifrantEditor.moveTileToCategory(from, TouchscreenSifrantEditor.tileIn(from, sifra), target);
            }
        } else {
            // Not yet on the touchscreen — place it as a new tile in the target
            // category, labelled by its Naziv or, if empty, its šifra.
            String naziv = saved.getName().trim();
            TouchscreenSifrantEditor.addTile(target, sifra, naziv.isEmpty() ? sifra : naziv);
        }
    }

    private void confirmDelete(final ArticleRecord r) {
        // Sales are checked before the lock is consulted, because the lock decides from the flag.
        boolean soldThisYear = soldThisYear(r);
        if (!SifrantLocks.current().canDeleteArticle(soldThisYear)) {
            new AlertDialog.Builder(this)
                    .setTitle("Izbriši artikel")
                    .setMessage("Artikel " + r.getName() + " je bil letos že prodan, zato ga ni mogoče izbrisati. "
                            + "Izbrisati ga bo mogoče v novem letu ali v servisnem načinu.")
                    .setPositiveButton("V redu", null)
                    .show();
            return;
        }
        // Non-local articles come from Valrinia, so the extra warning says a re-import will not
        // restore them.
        String body = r.isLocal()
                ? "Izbrišem artikel " + r.getName() + "?"
                : "Izbrišem artikel " + r.getName() + "? Ponovni uvoz ga ne bo vrnil.";
        new AlertDialog.Builder(this)
                .setTitle("Izbriši artikel")
                .setMessage(body + "\n\nŽe izdani računi ostanejo nespremenjeni.")
                .setNegativeButton("Prekliči", null)
                .setPositiveButton("Izbriši", (d, w) -> write(() -> store().delete(r.getId())))
                .show();
    }

    private void confirmRevert(final ArticleRecord r) {
        new AlertDialog.Builder(this)
                .setTitle("Povrni na Birokratovo različico")
                .setMessage("Spremembe artikla " + r.getName() + " na tej blagajni bodo izgubljene.")
                .setNegativeButton("Prekliči", null)
                .setPositiveButton("Povrni", (d, w) -> write(() -> {
                    // Overrides are cleared before the fetched article list is stored again.
                    store().clearOverrides(r.getId());
                    EntryActivity.fetchAndStoreSifrant.storeArticlesToDatabase();
                }))
                .show();
    }

    /** Run a store mutation off the UI thread, then rebuild and refresh. */
    private void write(final Runnable change) {
        // Only the failure path below closes this progress dialog.
        ApplicationStatusDisplayer.progressOpen(this, "Prosimo počakajte...", "Shranjujem");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    change.run();
                    // The sifrant is rebuilt after the change, then originals is re-pointed and
                    // re-indexed, so row indices match the new rows.
                    EntryActivity.fetchAndStoreSifrant.setupSifrantArtiklov();
                    originals = EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows;
                    indexRecords();
                    showWholeList();          // repaint the list
                } catch (final Exception e) {
                    // The progress dialog and the toast must be touched on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            ApplicationStatusDisplayer.progressClose();
                            Toast.makeText(ArticleActivity.this,
                                    "Shranjevanje ni uspelo: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /** Build the DllData-row-index → record map from the fetched rows + the store. */
    private void indexRecords() {
        // Replacing the whole map in one volatile write means the row-note callback sees either
        // the old or the new map, never a half-built one.
        recordsByIndex = buildRecordIndex();
    }

    private Map<Integer, ArticleRecord> buildRecordIndex() {
        Map<Integer, ArticleRecord> byIndex = new HashMap<>();
        // An empty list or a header without Šifra yields an empty map, so no row has a note or
        // actions.
        if (originals == null || originals.isEmpty()) return byIndex;
        int codeIdx = OrderListHelper.parseColumnIndex_StartsWith(originals.get(0), COLUMN_CODE);
        if (codeIdx < 0) return byIndex;
        Map<String, ArticleRecord> byCode = new HashMap<>();
        // Store codes are trimmed to match row codes. If two records share a trimmed code, the
        // later one wins.
        for (ArticleRecord r : store().getAll()) byCode.put(r.getCode().trim(), r);
        // The loop starts at 1 to skip the header row. Keys are indices into originals, matching
        // the adapter's originalIndex.
        for (int i = 1; i < originals.size(); i++) {
            Row row = originals.get(i);
            // Data rows can be shorter than the header (added columns get only a header cell), so
            // short rows are skipped.
            if (codeIdx >= row.columns.size()) continue;
            String code = row.columns.get(codeIdx).getValue();
            if (code == null) continue;
            ArticleRecord r = byCode.get(code.trim());
            if (r != null) byIndex.put(i, r);
        }
        return byIndex;
    }

    private ArticleStore store() {
        return ArticleStore.Factory.getStore(this);
    }

    private boolean soldThisYear(ArticleRecord article) {
        OrderStore orderStore = OrderStore.Factory.getStore(this);
        // Only the article code is trimmed, so the returned codes must already be trimmed to
        // match.
        return orderStore.articleCodesSoldThisYear().contains(article.getCode().trim());
    }
}

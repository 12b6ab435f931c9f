/*
 * Shows the touchscreen layout's categories in a RecyclerView and sends every edit to
 * TouchscreenSifrantEditor, then calls reload to fetch the category list again and redraw. The
 * categories field is the adapter's only data and is replaced on each reload. Click and switch
 * listeners resolve their row through withCategory, which checks the position against that list.
 * Dialogs collect input on the UI thread. Only the server adopt/publish work runs on a background
 * thread, and it returns to the UI thread for its toast and reload. Dragging calls the editor on
 * each move step and commits the order once, when the drag ends.
 */
package si.valrinia.POS_local.orders_full.orders_activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ColorSwatchGrid;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.touchscreen_sifrant.CategoryPalette;
import si.valrinia.POS_local.common.touchscreen_sifrant.OwnTouchscreenLayout;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.data.DataAccessorSingleton;

/**
 * Category management of the touchscreen layout: add, rename, recolour, hide/show, delete and
 * drag-reorder categories; "Artikli" opens {@link UrediArtikleActivity} for a category's tiles.
 * "Več" cleans up tiles of missing articles, rebuilds from the server's layout, and switches this
 * device between the shared layout and its own.
 *
 * <p>All edits go through {@link TouchscreenSifrantEditor}.
 */
public class UrediKategorijeActivity extends AppCompatActivity {

    /**
     * Set only by reload, so it stays null until the first onResume. getItemCount reports zero for
     * null.
     */
    private List<SifrantCategory> categories;
    private CategoryAdapter adapter;
    /**
     * Kept so the handle's touch listener can start a drag by hand, since long-press dragging is
     * switched off in DragCallback.
     */
    private ItemTouchHelper touchHelper;

    /**
     * Lets withCategory run row actions such as openTiles or showEditMenu on the category it
     * resolves.
     */
    private interface CategoryAction { void run(SifrantCategory category); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uredi_kategorije);

        RecyclerView list = findViewById(R.id.listViewKategorije);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CategoryAdapter();
        list.setAdapter(adapter);

        touchHelper = new ItemTouchHelper(new DragCallback());
        touchHelper.attachToRecyclerView(list);

        Button btnDodaj = findViewById(R.id.btn_dodaj_kategorijo);
        // askName calls back only with a trimmed, non-empty name, so blank input adds no category.
        // After adding, reload picks up the new entry from the editor.
        btnDodaj.setOnClickListener(v -> askName("Nova kategorija", "", name -> {
            TouchscreenSifrantEditor.addCategory(name);
            reload();
        }));
        Button btnVec = findViewById(R.id.btn_vec_kategorije);
        btnVec.setOnClickListener(v -> showMore());
        Button btnNazaj = findViewById(R.id.btn_nazaj_kategorije);
        btnNazaj.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tile counts change in UrediArtikleActivity.
        reload();
    }

    private void reload() {
        // Fetches the list from the editor again instead of patching the old one, so the screen
        // always shows what the editor now holds. notifyDataSetChanged then rebinds every row,
        // including its tile count and colour.
        categories = TouchscreenSifrantEditor.layout().getCategories();
        adapter.notifyDataSetChanged();
    }

    /**
     * Resolves the holder to a category when the row is clicked rather than when it was bound, so
     * a row moved by dragging acts on the category now shown there. A holder with no position, or
     * one past the end of a list that has since shrunk, does nothing.
     */
    private void withCategory(CategoryHolder holder, CategoryAction action) {
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION || pos >= categories.size()) return;
        action.run(categories.get(pos));
    }

    private static String shownName(SifrantCategory category) {
        // This is for display only: a blank or whitespace-only name shows a placeholder. Rename
        // still starts from the stored name, because showEditMenu passes getName to askName.
        return category.getName().trim().isEmpty() ? "(brez imena)" : category.getName();
    }

    // ------------------------------------------------------------------
    // One category
    // ------------------------------------------------------------------

    private void openTiles(SifrantCategory category) {
        Intent intent = new Intent(this, UrediArtikleActivity.class);
        // Only the category id is passed in the intent, not the object.
        intent.putExtra(UrediArtikleActivity.EXTRA_CATEGORY_ID, category.getId());
        startActivity(intent);
    }

    private void showEditMenu(SifrantCategory category) {
        new AlertDialog.Builder(this)
                .setTitle(shownName(category))
                .setItems(new String[]{"Preimenuj", "Barva", "Izbriši"}, (dialog, which) -> {
                    // which is the index into the items array: 0 renames, 1 opens the colour
                    // picker, and any other value asks to delete.
                    if (which == 0) {
                        askName("Preimenuj kategorijo", category.getName(), name -> {
                            TouchscreenSifrantEditor.renameCategory(category, name);
                            reload();
                        });
                    } else if (which == 1) {
                        showColorPicker(category);
                    } else {
                        showDeleteConfirmation(category);
                    }
                })
                .show();
    }

    private void showColorPicker(SifrantCategory category) {
        // Colours of the other categories are marked as taken.
        Set<String> used = new HashSet<>();
        // Compares by reference, so only the very object being edited is left out. Each other
        // colour is canonicalized and upper-cased with Locale.ROOT, so hex letters compare alike
        // whatever their case and whatever the device locale.
        for (SifrantCategory other : categories) {
            if (other != category && other.getColor() != null)
                used.add(CategoryPalette.canonical(other.getColor()).toUpperCase(Locale.ROOT));
        }
        // A one-element array lets the swatch callback, which is built before the dialog exists,
        // dismiss the dialog once show() has stored it. The null check covers a pick made before
        // that assignment.
        final AlertDialog[] shown = new AlertDialog[1];
        View grid = ColorSwatchGrid.build(this, CategoryPalette.swatches(),
                category.getColor() == null ? null : CategoryPalette.canonical(category.getColor()), used, hex -> {
                    TouchscreenSifrantEditor.setCategoryColor(category, hex);
                    reload();
                    if (shown[0] != null) shown[0].dismiss();
                });
        shown[0] = new AlertDialog.Builder(this)
                .setTitle("Barva: " + shownName(category))
                .setView(grid)
                .setNegativeButton("Prekliči", null)
                .show();
    }

    private void showDeleteConfirmation(SifrantCategory category) {
        new AlertDialog.Builder(this)
                .setTitle("Izbriši kategorijo")
                .setMessage("Ali res želite izbrisati kategorijo \"" + shownName(category) + "\" in njene ploščice ("
                        + category.getTiles().size() + ")?\n\nArtikli ostanejo v šifrantu. Ponovni uvoz je ne bo vrnil.")
                .setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Izbriši", (dialog, which) -> {
                    TouchscreenSifrantEditor.deleteCategory(category);
                    reload();
                })
                .show();
    }

    private interface OnName { void named(String name); }

    private void askName(String title, String initial, OnName onName) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setText(initial);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("V redu", (dialog, which) -> {
                    // The text is trimmed before the empty check, so a name of only spaces just
                    // closes the dialog. A valid name is passed on trimmed.
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) return;
                    onName.named(name);
                })
                .show();
    }

    // ------------------------------------------------------------------
    // The whole layout
    // ------------------------------------------------------------------

    private void showMore() {
        // labels and actions are parallel lists filled together, so the index picked in the dialog
        // runs the action at the same index. Every option therefore has to add exactly one label
        // and one action.
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // The count is read when the menu opens. The remove action then reports the count the
        // editor returns, which can differ if the tiles changed in between.
        int missing = TouchscreenSifrantEditor.missingTileCount();
        if (missing > 0) {
            labels.add("Odstrani ploščice brez artikla (" + missing + ")");
            actions.add(() -> {
                int removed = TouchscreenSifrantEditor.removeMissingTiles();
                Toast.makeText(this, "Odstranjenih ploščic: " + removed, Toast.LENGTH_SHORT).show();
                reload();
            });
        }
        if (TouchscreenSifrantEditor.canResetToServerLayout()) {
            labels.add("Ponastavi na razporeditev iz Valrinie");
            actions.add(this::confirmReset);
        }
        // Own or shared layout only matters where the layout is kept on the server.
        if (!Provisioning.keepsDataOnDevice()) {
            // With the device's own layout on, two server options appear: adopting the shared
            // layout (true) or publishing this one (false). With it off, the only option turns it
            // on locally, with no server call.
            if (OwnTouchscreenLayout.isOn()) {
                labels.add("Prevzemi skupno razporeditev");
                actions.add(() -> runOnServer(true));
                labels.add("Objavi to razporeditev kot skupno");
                actions.add(() -> runOnServer(false));
            } else {
                labels.add("Lastna razporeditev na tej napravi");
                actions.add(() -> {
                    OwnTouchscreenLayout.turnOn();
                    Toast.makeText(this, "Spremembe te naprave se ne delijo z drugimi blagajnami.", Toast.LENGTH_LONG).show();
                });
            }
        }
        // When no option applies, a toast is shown instead of an empty menu.
        if (labels.isEmpty()) {
            Toast.makeText(this, "Ni dodatnih možnosti.", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Razporeditev")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .show();
    }

    private void confirmReset() {
        // Reset runs only after confirmation, because it replaces every category and tile on the
        // device.
        new AlertDialog.Builder(this)
                .setTitle("Ponastavi razporeditev")
                .setMessage("Vse kategorije in ploščice na tej napravi bodo zamenjane z razporeditvijo iz Valrinie.")
                .setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Ponastavi", (dialog, which) -> {
                    TouchscreenSifrantEditor.resetToServerLayout();
                    reload();
                })
                .show();
    }

    /** Adopts the shared layout (adopt) or publishes this one; both read or write the server. */
    private void runOnServer(boolean adopt) {
        // The server work runs on a plain background thread. The result goes back through
        // runOnUiThread because toasts and adapter updates must run on the UI thread.
        new Thread(() -> {
            OwnTouchscreenLayout.Outcome outcome = adopt
                    ? OwnTouchscreenLayout.adoptShared(DataAccessorSingleton.getInstance())
                    : OwnTouchscreenLayout.publishOwn(DataAccessorSingleton.getInstance());
            runOnUiThread(() -> {
                // DONE gives the success text for the chosen direction, NONE_ON_SERVER has its own
                // text, and every other outcome gets the connection-failure text.
                String message = outcome == OwnTouchscreenLayout.Outcome.DONE
                        ? (adopt ? "Skupna razporeditev je prevzeta." : "Razporeditev je objavljena.")
                        : outcome == OwnTouchscreenLayout.Outcome.NONE_ON_SERVER
                        ? "Na strežniku ni skupne razporeditve."
                        : "Povezava s strežnikom ni uspela.";
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                // Reloads after every outcome, not only after success.
                reload();
            });
        }).start();
    }

    // ------------------------------------------------------------------
    // Adapter
    // ------------------------------------------------------------------

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {
        @NonNull
        @Override
        public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_kategorija, parent, false);
            return new CategoryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
            // position comes straight from RecyclerView here and indexes the list from the latest
            // reload.
            SifrantCategory category = categories.get(position);
            holder.name.setText(shownName(category));
            holder.count.setText("Ploščic: " + category.getTiles().size());
            holder.colour.setBackground(ColorSwatchGrid.dot(CategoryPalette.fill(category.getColor())));

            // The listener is cleared before setChecked because a recycled holder still carries
            // the previous row's listener. setChecked would otherwise fire it and store a hidden
            // flag for the wrong category.
            holder.visible.setOnCheckedChangeListener(null);
            holder.visible.setChecked(!category.isHidden());
            // The switch shows visibility, so the stored hidden flag is the opposite of isChecked.
            holder.visible.setOnCheckedChangeListener((buttonView, isChecked) ->
                    withCategory(holder, c -> TouchscreenSifrantEditor.setCategoryHidden(c, !isChecked)));

            holder.tiles.setOnClickListener(v -> withCategory(holder, UrediKategorijeActivity.this::openTiles));
            holder.edit.setOnClickListener(v -> withCategory(holder, UrediKategorijeActivity.this::showEditMenu));

            // ACTION_DOWN on the handle starts a drag at once and consumes the event. Other events
            // return false and pass on.
            holder.handle.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(holder);
                    return true;
                }
                return false;
            });
        }

        @Override
        public int getItemCount() {
            // Returns zero before the first reload, while categories is still null.
            return categories == null ? 0 : categories.size();
        }
    }

    /**
     * Caches the row's views once per holder, so binding does not search the view tree again.
     */
    private class CategoryHolder extends RecyclerView.ViewHolder {
        final ImageView handle;
        final View colour;
        final TextView name;
        final TextView count;
        final SwitchCompat visible;
        final Button tiles;
        final Button edit;

        CategoryHolder(@NonNull View v) {
            super(v);
            handle = v.findViewById(R.id.iv_kategorija_rocaj);
            colour = v.findViewById(R.id.v_kategorija_barva);
            name = v.findViewById(R.id.tv_kategorija_naziv);
            count = v.findViewById(R.id.tv_kategorija_stevilo);
            visible = v.findViewById(R.id.sw_kategorija_vidna);
            tiles = v.findViewById(R.id.btn_kategorija_artikli);
            edit = v.findViewById(R.id.btn_kategorija_uredi);
        }
    }

    // ------------------------------------------------------------------
    // Drag to reorder
    // ------------------------------------------------------------------

    private class DragCallback extends ItemTouchHelper.SimpleCallback {

        DragCallback() {
            // Allows dragging up and down. The swipe flags are 0, so swiping never happens and
            // onSwiped stays empty.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Switched off so that a long press anywhere on the row does not drag; only the handle
            // starts a drag.
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
            // One drag can call this several times, each time with the current positions. For
            // example, moving row 0 down past two rows gives 0→1 and then 1→2. Each call moves the
            // item in the editor and in the adapter, so the two stay in step.
            int fromPos = from.getAdapterPosition();
            int toPos = to.getAdapterPosition();
            // A holder that is not laid out reports NO_POSITION. Returning false keeps -1 from
            // reaching the editor.
            if (fromPos == RecyclerView.NO_POSITION || toPos == RecyclerView.NO_POSITION) return false;
            TouchscreenSifrantEditor.reorderCategory(fromPos, toPos);
            adapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
            super.clearView(rv, holder);
            // Runs when the drag and its settle animation end, so the order is committed once per
            // gesture, after the step-by-step reorderCategory calls.
            TouchscreenSifrantEditor.commitOrder();
        }
    }
}

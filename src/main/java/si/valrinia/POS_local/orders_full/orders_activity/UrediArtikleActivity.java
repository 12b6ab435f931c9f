/*
 * Shows the tiles of one touchscreen category, chosen by the id in the intent extra, and lets the
 * user show or hide, move, remove, reorder, and add tiles. Each change goes through
 * TouchscreenSifrantEditor, after which reload reads the category's tiles again and refreshes the
 * whole list. Dragging is handled differently: rows move live during the drag and the order is
 * committed when it ends. Adding a tile goes out to the article picker via startActivityForResult,
 * and onActivityResult turns the returned 1-based index into a catalogue row.
 */
package si.valrinia.POS_local.orders_full.orders_activity;

import android.content.Intent;
import android.graphics.Color;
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
import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantEditor;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.sifranti.SifrantHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleActivity;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Per-category article-tile management: hide/show, move to another category,
 * remove from the screen, and drag-reorder.
 *
 * <p>Tiles whose article is missing from the article list are flagged in red.
 * "Dodaj artikel" opens the existing catalogue picker and adds the chosen article.
 *
 * <p>All edits go through {@link TouchscreenSifrantEditor}.
 */
public class UrediArtikleActivity extends AppCompatActivity {

    /** Intent extra: the id of the category being edited. */
    public static final String EXTRA_CATEGORY_ID = "TOUCHSCREEN_SIFRANT_CATEGORY_ID";

    /**
     * Resolved once in onCreate; if no category matches the id, the activity finishes before any
     * other field is set up.
     */
    private SifrantCategory category;
    /**
     * Replaced on every reload by category.getTiles(); adapter positions index into this list.
     */
    private List<SifrantTile> tiles;
    private TileAdapter adapter;
    private ItemTouchHelper touchHelper;

    /**
     * Receives the tile at the holder's current adapter position, not at the position it had when
     * bound.
     */
    private interface TileAction { void run(SifrantTile tile); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uredi_artikle);

        category = TouchscreenSifrantEditor.categoryById(getIntent().getStringExtra(EXTRA_CATEGORY_ID));
        if(category == null){
            // The return matters: without it, setup would go on and dereference the null category.
            finish();
            return;
        }

        TextView title = findViewById(R.id.artikliTitle);
        // A blank or whitespace-only name shows the placeholder; any other name is shown as
        // stored, without trimming.
        title.setText(category.getName().trim().isEmpty() ? "(brez imena)" : category.getName());

        RecyclerView list = findViewById(R.id.listViewArtikli);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TileAdapter();
        list.setAdapter(adapter);

        touchHelper = new ItemTouchHelper(new DragCallback());
        touchHelper.attachToRecyclerView(list);

        Button btnDodaj = findViewById(R.id.btn_dodaj_artikel);
        btnDodaj.setOnClickListener(v -> pickArticle());

        Button btnNazaj = findViewById(R.id.btn_nazaj_artikli);
        btnNazaj.setOnClickListener(v -> finish());

        // Called last because it notifies the adapter, which must already exist.
        reload();
    }

    private void reload(){
        // Reads the category's tiles again after each editor call so the list shows the editor's
        // result.
        tiles = category.getTiles();
        adapter.notifyDataSetChanged();
    }

    private void withTile(TileHolder holder, TileAction action){
        int pos = holder.getAdapterPosition();
        // Same guard as the delete and move buttons use: a removed holder or a list that has
        // shrunk makes the click do nothing.
        if(pos == RecyclerView.NO_POSITION || pos >= tiles.size()) return;
        action.run(tiles.get(pos));
    }

    // ------------------------------------------------------------------
    // Move
    // ------------------------------------------------------------------

    private void showMoveDialog(SifrantTile tile){
        // Offer every other category, plus a "new category…" entry.
        List<SifrantCategory> targets = new ArrayList<>();
        for(SifrantCategory existing: TouchscreenSifrantEditor.layout().getCategories()){
            // Compares by reference, so only this exact category object is left out of the
            // targets.
            if(existing != category) targets.add(existing);
        }
        // Leaves one extra slot for the new-category entry. With three categories including the
        // current one, targets has 2 entries, names has length 3, and index 2 is "+ Nova
        // kategorija…".
        String[] names = new String[targets.size() + 1];
        for(int i = 0; i < targets.size(); i++){
            names[i] = targets.get(i).getName().trim().isEmpty() ? "(brez imena)" : targets.get(i).getName();
        }
        names[targets.size()] = "+ Nova kategorija…";

        new AlertDialog.Builder(this)
                .setTitle("Premakni v kategorijo")
                .setItems(names, (dialog, which) -> {
                    // which equals targets.size() only for the last, appended entry.
                    if(which == targets.size()){
                        promptForNewCategory(tile);
                    } else {
                        TouchscreenSifrantEditor.moveTileToCategory(category, tile, targets.get(which));
                        reload();
                    }
                })
                .show();
    }

    private void promptForNewCategory(SifrantTile tile){
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);

        new AlertDialog.Builder(this)
                .setTitle("Nova kategorija")
                .setView(input)
                .setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("V redu", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    // An empty name creates nothing; the positive button still closes the dialog,
                    // and the tile stays where it was.
                    if(name.isEmpty()) return;
                    // The category is created first so that it can be the destination of the move
                    // on the next line.
                    SifrantCategory created = TouchscreenSifrantEditor.addCategory(name);
                    TouchscreenSifrantEditor.moveTileToCategory(category, tile, created);
                    reload();
                })
                .show();
    }

    // ------------------------------------------------------------------
    // Delete
    // ------------------------------------------------------------------

    private void showDeleteConfirmation(SifrantTile tile){
        // Only the tile is removed from this category, and the message tells the user that the
        // article itself stays in the catalogue.
        new AlertDialog.Builder(this)
                .setTitle("Odstrani z zaslona")
                .setMessage("Ali res želite odstraniti \"" + tile.getLabel() + "\" s tega zaslona?\n\n"
                        + "Artikel ostane v šifrantu. Ponovni uvoz ga ne bo vrnil.")
                .setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Odstrani", (dialog, which) -> {
                    TouchscreenSifrantEditor.deleteTile(category, tile);
                    reload();
                })
                .show();
    }

    // ------------------------------------------------------------------
    // Add an article from the existing catalogue
    // ------------------------------------------------------------------

    /**
     * Opens the existing article picker, using
     * {@link ArticleActivity#EXTRA_RESULT_CODE} as the request code.
     */
    private void pickArticle(){
        // The picker is opened only when the article catalogue has been loaded; otherwise a long
        // toast asks the user to import data.
        if(EntryActivity.fetchAndStoreSifrant == null
                || EntryActivity.fetchAndStoreSifrant.sifrantArtiklov == null){
            Toast.makeText(this, "Šifrant artiklov ni naložen. Uvozite podatke.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, ArticleActivity.class);
        // Uses ArticleActivity.EXTRA_RESULT_CODE as the request code, and onActivityResult filters
        // on that same value.
        startActivityForResult(intent, ArticleActivity.EXTRA_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode != ArticleActivity.EXTRA_RESULT_CODE) return;
        // Only result code 1 counts as a choice; any other code, or missing data, is ignored.
        if(resultCode != 1 || data == null) return;

        // A missing extra defaults to 0, which the next check rejects. The index is 1-based: 1
        // maps to rows.get(0).
        int articleIdx = data.getIntExtra(ArticleActivity.EXTRA_CHOSE_ARTICLE, 0);
        if(articleIdx <= 0) return;

        try{
            // Any exception thrown while looking up the row or reading its fields is caught below
            // and shown in a toast.
            Row row = EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows.get(articleIdx - 1);
            // SifrantHelper reads row values by column name, using the globally held header row of
            // the article catalogue.
            SifrantHelper helper = new SifrantHelper(GGlobals.sifrantArtiklovHeaderRow);
            String code = helper.GetValue(row, "Šifra artikla").trim();
            String label = helper.GetValue(row, "Naziv").trim();
            // An article without a code is refused. An empty name falls back to the code, so code
            // "1234" with no name makes a tile labelled "1234".
            if(code.isEmpty()){
                Toast.makeText(this, "Artikel nima šifre.", Toast.LENGTH_SHORT).show();
                return;
            }
            TouchscreenSifrantEditor.addTile(category, code, label.isEmpty() ? code : label);
            reload();
        } catch(Exception ex){
            Toast.makeText(this, "Artikla ni bilo mogoče dodati: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ------------------------------------------------------------------
    // Adapter
    // ------------------------------------------------------------------

    private class TileAdapter extends RecyclerView.Adapter<TileHolder> {
        @NonNull
        @Override
        public TileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_artikel_ploscica, parent, false);
            return new TileHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TileHolder holder, int position){
            SifrantTile tile = tiles.get(position);
            holder.label.setText(tile.getLabel());
            // For a missing tile, a note is appended to the code and the code is shown in red;
            // otherwise it is shown in grey.
            holder.code.setText(tile.isMissing()
                    ? tile.getCode() + " - ni v šifrantu artiklov"
                    : tile.getCode());
            holder.code.setTextColor(Color.parseColor(tile.isMissing() ? "#CC0000" : "#6B7280"));

            // Detach the listener before setting the state so rebinding doesn't toggle the tile.
            holder.active.setOnCheckedChangeListener(null);
            // Checked means visible, so the switch shows the inverse of the hidden flag.
            holder.active.setChecked(!tile.isHidden());
            // Unchecking hides the tile. No reload follows, because the switch already shows the
            // new state.
            holder.active.setOnCheckedChangeListener((buttonView, isChecked) ->
                    withTile(holder, t -> TouchscreenSifrantEditor.setTileHidden(t, !isChecked)));

            holder.move.setOnClickListener(v -> withTile(holder, UrediArtikleActivity.this::showMoveDialog));
            holder.delete.setOnClickListener(v -> withTile(holder, UrediArtikleActivity.this::showDeleteConfirmation));

            // Starts row reordering as soon as the drag handle is pressed.
            holder.handle.setOnTouchListener((v, event) -> {
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    touchHelper.startDrag(holder);
                    return true;
                }
                return false;
            });
        }

        @Override
        public int getItemCount(){
            return tiles == null ? 0 : tiles.size();
        }
    }

    private class TileHolder extends RecyclerView.ViewHolder {
        final ImageView handle;
        final TextView label;
        final TextView code;
        final SwitchCompat active;
        final Button move;
        final Button delete;

        TileHolder(@NonNull View v){
            super(v);
            handle = v.findViewById(R.id.iv_artikel_rocaj);
            label = v.findViewById(R.id.tv_artikel_naziv);
            code = v.findViewById(R.id.tv_artikel_koda);
            active = v.findViewById(R.id.cb_artikel_aktiven);
            move = v.findViewById(R.id.btn_artikel_premakni);
            delete = v.findViewById(R.id.btn_artikel_izbrisi);
        }
    }

    // ------------------------------------------------------------------
    // Drag to reorder
    // ------------------------------------------------------------------

    private class DragCallback extends ItemTouchHelper.SimpleCallback {

        DragCallback(){
            // Allows vertical drags only; a swipe mask of 0 turns swiping off.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled(){
            // Drag starts only from the grip handle.
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to){
            int fromPos = from.getAdapterPosition();
            int toPos = to.getAdapterPosition();
            if(fromPos == RecyclerView.NO_POSITION || toPos == RecyclerView.NO_POSITION) return false;
            // The editor reorders the category's tiles, and only notifyItemMoved tells the
            // adapter. No full reload runs here, so the dragged row keeps its view while it moves.
            TouchscreenSifrantEditor.reorderTile(category, fromPos, toPos);
            adapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction){
            // No swipe actions.
        }

        @Override
        public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder){
            // super.clearView resets the dragged view. commitOrder then runs after every drag,
            // including one that ends where it started.
            super.clearView(rv, holder);
            // Persist the new tile order once the drag ends.
            TouchscreenSifrantEditor.commitOrder();
        }
    }
}

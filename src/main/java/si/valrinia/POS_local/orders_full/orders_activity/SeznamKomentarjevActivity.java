/*
 * Keeps an editable list of preset order comments, stored as one JSON array under a single
 * persistent key. onCreate loads the list into commentsList, and the adapter, the dialogs and the
 * drag callback all read and change that one list in place. Each add, edit, delete and finished
 * drag writes the whole list back through saveComments. Add and edit share one input dialog whose
 * text is trimmed and dropped if blank, while delete asks for confirmation first. loadComments is
 * public and static, so it can be called without an instance of this screen.
 */
package si.valrinia.POS_local.orders_full.orders_activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * Edits the saved list of preset order comments. Comments are plain free text;
 * rows can be reordered by dragging the handle and changed via the edit/delete
 * buttons.
 */
public class SeznamKomentarjevActivity extends AppCompatActivity {

    /**
     * Key under which the whole list is saved as one JSON string; changing it leaves comments
     * saved under the old key unread.
     */
    private static final String PERSISTENCE_KEY = "PRESET_COMMENTS_LIST";

    /**
     * Backing list for the screen, where a row's adapter position equals its index here. It is
     * never null after onCreate, because loadComments never returns null.
     */
    private ArrayList<String> commentsList;
    private CommentAdapter adapter;
    /**
     * Held as a field so the drag-handle touch listeners created in onBindViewHolder can call
     * startDrag on it.
     */
    private ItemTouchHelper touchHelper;

    /**
     * Receives an adapter position that withPosition has already checked against the list bounds.
     */
    private interface CommentAction { void run(int position); }
    /**
     * Receives the raw, untrimmed text from showInputDialog; each caller does its own trimming and
     * blank check.
     */
    private interface OnInputConfirmedListener { void onConfirmed(String value); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seznam_komentarjev);

        // Loaded before the adapter is attached, because getItemCount and onBindViewHolder read
        // commentsList.
        commentsList = loadComments();

        RecyclerView list = findViewById(R.id.listViewKomentarji);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CommentAdapter();
        list.setAdapter(adapter);

        touchHelper = new ItemTouchHelper(new DragCallback());
        touchHelper.attachToRecyclerView(list);

        ScreenHeader.bind(this, "Seznam komentarjev");
        // The header's add action opens the same input dialog that is used for editing, but empty.
        ScreenHeader.withAdd(this, this::showAddDialog);
    }

    /**
     * Returns an empty list instead of null when nothing is stored, when the stored string is
     * empty, when parsing throws, or when Gson yields null (for example, stored JSON "null").
     * Stored ["Brez soli","Dobro pečeno"] gives a two-element list in that order.
     */
    public static ArrayList<String> loadComments() {
        String json = GPersistentString.Get(PERSISTENCE_KEY);
        if(json == null || json.isEmpty()) return new ArrayList<>();
        try {
            // The anonymous TypeToken subclass carries the generic element type String, which a
            // plain class literal would lose to erasure.
            Type listType = new TypeToken<ArrayList<String>>(){}.getType();
            ArrayList<String> loaded = GsonProvider.get().fromJson(json, listType);
            return loaded != null ? loaded : new ArrayList<>();
        } catch (Exception e) {
            // Malformed stored JSON gives an empty list; the bad value stays stored until the next
            // saveComments overwrites it with the current list.
            return new ArrayList<>();
        }
    }

    private void saveComments() {
        // The entire list is serialized on every save, so the stored order always matches the
        // order on screen at save time.
        String json = GsonProvider.get().toJson(commentsList);
        GPersistentString.Set(PERSISTENCE_KEY, json);
    }

    // ----- Adapter -----

    private class CommentAdapter extends RecyclerView.Adapter<CommentHolder> {

        @NonNull
        @Override
        public CommentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself; passing parent
            // still supplies layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_komentar, parent, false);
            return new CommentHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CommentHolder holder, int position) {
            holder.text.setText(commentsList.get(position));

            // The listeners are set again on each bind and look up the position at click time
            // through withPosition, because a holder's bind-time position goes stale after drags
            // or removals.
            holder.edit.setOnClickListener(v -> withPosition(holder, this::edit));
            holder.delete.setOnClickListener(v -> withPosition(holder, this::delete));

            // Starts row reordering as soon as the drag handle is pressed.
            holder.handle.setOnTouchListener((v, event) -> {
                // Consuming ACTION_DOWN lets a press on the handle start the drag at once; every
                // other event returns false and is left to the view.
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    touchHelper.startDrag(holder);
                    return true;
                }
                return false;
            });
        }

        private void edit(int pos) { showEditDialog(pos); }
        private void delete(int pos) { showDeleteConfirmation(pos); }

        @Override
        public int getItemCount() {
            return commentsList == null ? 0 : commentsList.size();
        }
    }

    private void withPosition(CommentHolder holder, CommentAction action) {
        int pos = holder.getAdapterPosition();
        // NO_POSITION occurs while a holder is being removed or a layout update is pending. The
        // size check covers a click that lands after the list has shrunk but before the adapter
        // has refreshed.
        if(pos == RecyclerView.NO_POSITION || pos >= commentsList.size()) return;
        action.run(pos);
    }

    // ----- Dialogs -----

    private void showAddDialog() {
        showInputDialog("Dodaj komentar", "", value -> {
            // Blank input adds nothing; "  Brez čebule " is stored as "Brez čebule".
            if(value == null || value.trim().isEmpty()) return;
            commentsList.add(value.trim());
            saveComments();
            adapter.notifyDataSetChanged();
        });
    }

    private void showEditDialog(int position) {
        // The current text pre-fills the field, and showInputDialog places the cursor at its end.
        String current = commentsList.get(position);
        showInputDialog("Uredi komentar", current, value -> {
            if(value == null || value.trim().isEmpty()) return;
            // Replaces the entry at the index captured when the dialog opened.
            commentsList.set(position, value.trim());
            saveComments();
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Confirms removal of a single comment.
     */
    private void showDeleteConfirmation(int position) {
        // Read before the dialog opens so that the comment can be quoted in the confirmation
        // message.
        String comment = commentsList.get(position);

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Izbriši komentar")
                .setMessage("Ali res želite izbrisati komentar?\n\n\"" + comment + "\"")
                .setNegativeButton("Prekliči", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Izbriši", (dialog, which) -> {
                    // position is an int, so this calls remove by index rather than remove by
                    // object.
                    commentsList.remove(position);
                    saveComments();
                    adapter.notifyDataSetChanged();
                });
        DialogStyle.show(b.create());
    }

    private void showInputDialog(String title, String prefill, OnInputConfirmedListener listener) {
        // Created before its contents so that the OK button's listener can dismiss this exact
        // dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        final TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setPadding(10, 10, 10, 10);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(20);
        alertDialog.setCustomTitle(titleView);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 8, 16, 8);

        final EditText editText = new EditText(this);
        editText.setGravity(Gravity.START);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // An empty or null prefill leaves the field blank; otherwise the cursor is placed after
        // the last character.
        if(prefill != null && !prefill.isEmpty()){
            editText.setText(prefill);
            editText.setSelection(prefill.length());
        }
        layout.addView(editText);

        final Button okButton = new Button(this);
        okButton.setText("Ok");
        okButton.setTextColor(Color.parseColor("#FFFFFF"));
        okButton.setBackgroundColor(Color.parseColor("#10279E"));
        okButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(okButton);

        alertDialog.setView(layout);

        // The text is read after dismiss; the EditText still holds its content at that point.
        okButton.setOnClickListener(v -> {
            alertDialog.dismiss();
            String value = editText.getText().toString();
            listener.onConfirmed(value);
        });

        // Requests the soft keyboard as soon as the dialog appears. getWindow is available because
        // create() has already run.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    // ----- View holder -----

    private static class CommentHolder extends RecyclerView.ViewHolder {
        /**
         * View references found once per inflated row in item_komentar, then reused on every
         * rebind of the holder.
         */
        final TextView text;
        final ImageView handle;
        final Button edit;
        final Button delete;

        CommentHolder(@NonNull View view) {
            super(view);
            text = view.findViewById(R.id.tv_komentar_text);
            handle = view.findViewById(R.id.iv_komentar_rocaj);
            edit = view.findViewById(R.id.btn_uredi_komentar);
            delete = view.findViewById(R.id.btn_izbrisi_komentar);
        }
    }

    // ----- Drag-and-drop callback -----

    private class DragCallback extends ItemTouchHelper.SimpleCallback {

        DragCallback() {
            // Allows vertical drags only; a swipe mask of 0 turns swiping off, so onSwiped is
            // never reached.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Dragging is started explicitly from the grip handle, not by long-press anywhere.
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
            // Positions are read from the holders at move time. The list changes only in memory
            // here and is persisted in clearView once the drag ends.
            int fromPos = from.getAdapterPosition();
            int toPos = to.getAdapterPosition();
            if(fromPos == RecyclerView.NO_POSITION || toPos == RecyclerView.NO_POSITION) return false;
            Collections.swap(commentsList, fromPos, toPos);
            adapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
            // No swipe actions.
        }

        @Override
        public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
            // super.clearView resets the dragged view's visual state. The save also runs after a
            // drag that ends where it started, which rewrites the unchanged list.
            super.clearView(rv, holder);
            // Persist the new order once the drag ends.
            saveComments();
        }
    }
}

/*
 * Binds the rows the caller currently shows to CodeListRow views, building each text from the
 * spec's column prefixes looked up against the header row. setRows replaces two parallel lists
 * together: the row at position p pairs with originalIndices entry p. That original index is what
 * the click, long-press and note callbacks receive. A missing header, an unknown column or a null
 * value all become empty strings, which CodeListRow then hides.
 */
package si.valrinia.POS_local.sifranti;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.OnSelectedCallback;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Backs a {@link CodeListRow} list: one recycled row per entry, filled from its
 * columns according to the {@link CodeListSpec}.
 *
 * The caller hands in whatever subset of rows is currently visible together with
 * that subset's positions in the original table; callbacks receive the original
 * position.
 */
public class CodeListAdapter extends RecyclerView.Adapter<CodeListAdapter.CodeListHolder> {

    /**
     * Optional extra line shown below the details when it is not empty.
     * {@code originalIndex} is the position in the table, not in the filtered view.
     */
    public interface RowNote {
        /**
         * Returning null or an empty string hides the note line.
         */
        String noteFor(int originalIndex);
    }

    private final CodeListSpec spec;
    private final Row headerRow;
    private final OnSelectedCallback onItemSelected;
    /**
     * Optional. While it is null, long presses are not consumed.
     */
    private OnSelectedCallback onItemLongPressed;
    private RowNote rowNote;

    /**
     * Parallel to originalIndices, and the two must stay the same length; only setRows changes
     * either of them.
     */
    private final ArrayList<Row> rows = new ArrayList<>();
    private final ArrayList<Integer> originalIndices = new ArrayList<>();

    public CodeListAdapter(CodeListSpec spec, Row headerRow,
                           OnSelectedCallback onItemSelected) {
        this.spec = spec;
        this.headerRow = headerRow;
        this.onItemSelected = onItemSelected;
    }

    public void setOnItemLongPressed(OnSelectedCallback onItemLongPressed) {
        this.onItemLongPressed = onItemLongPressed;
    }

    public void setRowNote(RowNote rowNote) {
        this.rowNote = rowNote;
    }

    /**
     * Replaces the entries shown.
     *
     * @param originalIndices For each new row: its position in the original table.
     */
    public void setRows(List<Row> newRows, List<Integer> originalIndices) {
        // Precondition: both lists have the same size, or binding and clicks would read past the
        // end of originalIndices. The values are copied, so later changes to the caller's lists
        // show only after the next setRows.
        rows.clear();
        rows.addAll(newRows);

        this.originalIndices.clear();
        this.originalIndices.addAll(originalIndices);

        // Rebinds every visible row; no per-item change events are sent.
        notifyDataSetChanged();
    }

    @Override
    public CodeListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder gets the same detail-line count and trailing flag from the spec, so a
        // single view type serves every row.
        CodeListRow row = new CodeListRow(parent.getContext(),
                spec.detailLines.size(), spec.trailing != null);

        // RecyclerView needs its own LayoutParams type; rows fill the width and wrap their height.
        row.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        return new CodeListHolder(row);
    }

    @Override
    public void onBindViewHolder(CodeListHolder holder, int position) {
        Row row = rows.get(position);

        // One string per spec line, in order; CodeListRow hides the lines that come out empty.
        List<String> detailValues = new ArrayList<>();
        for (List<CodeListSpec.Segment> line : spec.detailLines) {
            detailValues.add(formatLine(row, line));
        }
        // The note is looked up by the original table position, not by the position in the
        // filtered list.
        String note = (rowNote == null) ? "" : rowNote.noteFor(originalIndices.get(position));

        holder.row.bind(
                valueOf(row, spec.titleColumn),
                formatTrailing(row),
                detailValues,
                note);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Example: value "3,50" with suffix " €" gives "3,50 €", and an empty value gives "" rather
     * than a lone suffix. joinerBefore is not used here.
     */
    private String formatTrailing(Row row) {
        if (spec.trailing == null) {
            return "";
        }

        String value = valueOf(row, spec.trailing.columnPrefix);

        return value.isEmpty() ? "" : value + spec.trailing.suffix;
    }

    /**
     * Empty values are skipped along with their joiner. For example, with A="" and B="2" (suffix "
     * kg"), the result is "2 kg" with no leading separator; with A="Kava" and B="", the result is
     * "Kava".
     */
    private String formatLine(Row row, List<CodeListSpec.Segment> line) {
        StringBuilder result = new StringBuilder();

        for (CodeListSpec.Segment segment : line) {
            String value = valueOf(row, segment.columnPrefix);

            if (value.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(segment.joinerBefore);
            }

            result.append(value).append(segment.suffix);
        }

        return result.toString();
    }

    /**
     * The column index comes from a prefix match on the header row. A negative index, or one
     * beyond this row's columns, yields "", and values are trimmed.
     */
    private String valueOf(Row row, String columnPrefix) {
        if (headerRow == null) {
            return "";
        }

        int columnIndex = OrderListHelper.parseColumnIndex_StartsWith(headerRow, columnPrefix);
        if (columnIndex < 0 || columnIndex >= row.columns.size()) {
            return "";
        }

        String value = row.columns.get(columnIndex).getValue();

        return value == null ? "" : value.trim();
    }

    /**
     * An inner class, so the listeners read the adapter's current originalIndices and
     * onItemLongPressed at click time rather than at creation.
     */
    class CodeListHolder extends RecyclerView.ViewHolder {
        final CodeListRow row;

        CodeListHolder(CodeListRow row) {
            super(row);

            this.row = row;

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION appears while the list is being re-laid out; such clicks are
                    // dropped.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // The constructor's callback has no null check here, so it must be set.
                    onItemSelected.onSelected(originalIndices.get(adapterPosition));
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int adapterPosition = getAdapterPosition();

                    // Returning false leaves the long press unconsumed.
                    if (onItemLongPressed == null
                            || adapterPosition == RecyclerView.NO_POSITION) {
                        return false;
                    }

                    onItemLongPressed.onSelected(originalIndices.get(adapterPosition));
                    return true;
                }
            });
        }
    }
}

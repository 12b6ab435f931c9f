/*
 * Lists stored Z reports in a RecyclerView, one ObracunRow per report. Each row shows the number,
 * a reformatted date, the invoice and dobavnica ranges, and the exported flag. setItems replaces
 * the adapter's own copy of the list and redraws every row. A tap hands the Obracun at the
 * holder's current adapter position to the callback given at construction.
 */
package si.valrinia.POS_local.obracun;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** List of Z-Obracun reports. */
public class ObracunListAdapter extends RecyclerView.Adapter<ObracunListAdapter.ObracunHolder> {

    public interface OnObracunSelected {
        void onObracun(Obracun obracun);
    }

    private final ArrayList<Obracun> items = new ArrayList<>();
    private final OnObracunSelected onObracunSelected;

    public ObracunListAdapter(OnObracunSelected onObracunSelected) {
        this.onObracunSelected = onObracunSelected;
    }

    /**
     * The reports are copied into the internal list, so later changes to the caller's list show up
     * only after another setItems call.
     */
    public void setItems(List<Obracun> obracuni) {
        items.clear();
        items.addAll(obracuni);
        // Notifies a full data change, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public ObracunHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ObracunRow row = new ObracunRow(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ObracunHolder(row);
    }

    @Override
    public void onBindViewHolder(ObracunHolder holder, int position) {
        Obracun obracun = items.get(position);
        holder.row.bind(
                "ZObračun #" + obracun.getNumber(),
                dateOf(obracun),
                range(obracun.getStartingInvoiceNumber(), obracun.getEndInvoiceNumber()),
                range(obracun.getStartingDobavnicaNumber(), obracun.getEndDobavnicaNumber()),
                obracun.isExported());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private String range(String start, String end) {
        if (start == null || end == null) return "";
        // A 0-to-0 pair yields an empty cell, while a start of "12" and an end of "20" give
        // "12-20".
        if (start.equals("0") && end.equals("0")) return "";
        return start + "-" + end;
    }

    private String dateOf(Obracun obracun) {
        String raw = obracun.getDateString();
        if (raw == null) return "";
        try {
            // The stored "yyyy-MM-dd HH:mm:ss" text is shown as day.month.year hours:minutes,
            // without leading zeros on day and month.
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(raw);
            return new SimpleDateFormat("d.M.yyyy HH:mm", Locale.getDefault()).format(d);
        } catch (Exception ignored) {
            // A string that does not match the stored pattern is shown unchanged instead of
            // failing the bind.
            return raw;
        }
    }

    class ObracunHolder extends RecyclerView.ViewHolder {
        final ObracunRow row;

        ObracunHolder(ObracunRow row) {
            super(row);
            this.row = row;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = getAdapterPosition();
                    // NO_POSITION can occur while the list is being changed. A tap at that moment
                    // is ignored rather than indexing the list.
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onObracunSelected.onObracun(items.get(adapterPosition));
                }
            });
        }
    }
}

/*
 * Backs a RecyclerView of stored documents. setItems copies the given list into items, and
 * selection is tracked as a set of order ids rather than positions. onBindViewHolder turns each
 * OrderViewModel into a title, total, details text and status flags for a DocumentRow. In
 * DocumentHolder, a row click reports the document through OnDocumentSelected, and a checkbox
 * click toggles its id. Orders with a null id can be opened but never selected.
 */
package si.valrinia.POS_local.export.cumulative;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import si.valrinia.POS_local.common.OrderViewModel;

/**
 * Lists stored documents. The adapter works from a list snapshot and keeps
 * selection by order id.
 */
public class DocumentListAdapter extends RecyclerView.Adapter<DocumentListAdapter.DocumentHolder> {

    public interface OnDocumentSelected {
        void onDocument(OrderViewModel document);
    }

    private final ArrayList<OrderViewModel> items = new ArrayList<>();
    /**
     * Holding ids instead of positions lets a selection survive setItems even when the new list
     * has a different order.
     */
    private final Set<Integer> selectedIds = new LinkedHashSet<>();
    /**
     * Passed to every DocumentRow created in onCreateViewHolder.
     */
    private final boolean selectable;
    private final OnDocumentSelected onDocumentSelected;

    public DocumentListAdapter(boolean selectable, OnDocumentSelected onDocumentSelected) {
        this.selectable = selectable;
        this.onDocumentSelected = onDocumentSelected;
    }

    public void setItems(List<OrderViewModel> orders) {
        items.clear();
        items.addAll(orders);
        // Keep only selections still present in the new list.
        selectedIds.retainAll(idsOf(orders));
        notifyDataSetChanged();
    }

    /**
     * The loop walks items, so the result follows list order rather than the order of clicks.
     */
    public List<OrderViewModel> getSelected() {
        List<OrderViewModel> selected = new ArrayList<>();
        for (OrderViewModel order : items) {
            if (order.getId() != null && selectedIds.contains(order.getId())) {
                selected.add(order);
            }
        }
        return selected;
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds to the current selection; orders with a null id are left out by idsOf.
     */
    public void selectAll() {
        selectedIds.addAll(idsOf(items));
        notifyDataSetChanged();
    }

    public boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    @Override
    public DocumentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DocumentRow row = new DocumentRow(parent.getContext(), selectable);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new DocumentHolder(row);
    }

    @Override
    public void onBindViewHolder(DocumentHolder holder, int position) {
        OrderViewModel document = items.get(position);
        holder.row.bind(
                titleOf(document),
                totalOf(document),
                detailsOf(document),
                document.getExported(),
                isFiscalized(document),
                document.getIsStornoed(),
                document.getId() != null && selectedIds.contains(document.getId()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private String titleOf(OrderViewModel document) {
        // Any type other than exactly "dobavnica", including null, is titled as "Račun #"; calling
        // equals on the literal keeps a null type from throwing.
        String kind = "dobavnica".equals(document.getDocumentType()) ? "Dobavnica #" : "Račun #";
        return document.getInvoiceNumber() == null ? kind : kind + document.getInvoiceNumber();
    }

    private String totalOf(OrderViewModel document) {
        // For example, a total of "12,50 EUR" is shown as "12,50 €".
        return document.getTotal() == null ? "" : document.getTotal().replace("EUR", "€");
    }

    private String detailsOf(OrderViewModel document) {
        String buyer = document.getBuyer() == null ? "" : document.getBuyer().trim();
        String date = dateOf(document);
        // With both parts present the result is "date · buyer"; with only one, that one alone;
        // with neither, an empty string.
        if (buyer.isEmpty()) return date;
        return date.isEmpty() ? buyer : date + " · " + buyer;
    }

    private String dateOf(OrderViewModel document) {
        String raw = document.getDateString();
        if (raw == null) return "";
        try {
            // The stored value in yyyy-MM-dd HH:mm:ss form is shown again with day and month
            // unpadded, and without seconds.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(raw);
            return new SimpleDateFormat("d.M.yyyy HH:mm", Locale.getDefault()).format(parsed);
        } catch (Exception e) {
            // Show the stored value when it can't be parsed.
            return raw;
        }
    }

    private boolean isFiscalized(OrderViewModel document) {
        // A null EOR and an empty EOR both count as not fiscalized.
        return document.getEor() != null && !document.getEor().equals("");
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops duplicate ids.
     */
    private Set<Integer> idsOf(List<OrderViewModel> orders) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (OrderViewModel order : orders) {
            if (order.getId() != null) ids.add(order.getId());
        }
        return ids;
    }

    /** Holds a row; clicking the row opens the document, the checkbox toggles its selection. */
    class DocumentHolder extends RecyclerView.ViewHolder {
        final DocumentRow row;

        DocumentHolder(DocumentRow row) {
            super(row);
            this.row = row;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // The holder has no adapter position while the data is being changed, and a
                    // click made then is ignored.
                    if (position == RecyclerView.NO_POSITION) return;
                    onDocumentSelected.onDocument(items.get(position));
                }
            });
            row.getCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    Integer id = items.get(position).getId();
                    if (id == null) return;
                    // remove returns false when the id was not selected, and in that case the id
                    // is added, so each click flips the selection.
                    if (!selectedIds.remove(id)) selectedIds.add(id);
                }
            });
        }
    }
}

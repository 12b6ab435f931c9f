/*
 * Builds and styles one row of the order list for a single OrderViewModel. set inflates a fresh
 * row and fills it with the date, buyer, total, comment, document number and status marks, or it
 * uses a compact layout with a preview button instead. A gesture detector reports single and
 * double taps, with the row position, through the two callbacks. The inner container found during
 * set is kept in layout, and paintPurple and paintWhite recolour it, so they must run only after
 * set.
 */
package si.valrinia.POS_local.export;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.listview.IListViewItem_View;
import si.valrinia.POS_local.common.listview.TriConsumer;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;

public class ExportListViewItem_View implements IListViewItem_View<OrderViewModel>{
    OrderViewModel item;
    LinearLayout layout;
    Context ctx;
    /**
     * Both tap callbacks receive this row, its position and the inflated view. They are invoked
     * without null checks, so both must be set before a tap arrives.
     */
    TriConsumer<IListViewItem_View<OrderViewModel>,Integer,View> onDoubleClick;
    TriConsumer<IListViewItem_View<OrderViewModel>,Integer,View> onClick;

    public ExportListViewItem_View(
            Context ctx,
            OrderViewModel item,
            TriConsumer<IListViewItem_View<OrderViewModel>,Integer,View> onDoubleClick,
            TriConsumer<IListViewItem_View<OrderViewModel>,Integer,View> OnClick){
        this.item = item;
        this.ctx = ctx;
        this.onDoubleClick = onDoubleClick;
        this.onClick = OnClick;
    }

    /**
     * convertView is ignored, so no view is reused; each call inflates a new row and points layout
     * at its container.
     */
    @Override
    public View set(int position, View convertView, ViewGroup parent) {
        if ("taxphoneTest".equals("birobox")) {
            return setCompact(position, parent);
        }
        View v = View.inflate(ctx, R.layout.listviewitem_order, null);
        setGestureDetector(v, item, position);

        TextView tvDate = v.findViewById(R.id.tvDate_listviewitem_received_post);
        // Shows the date in its default toString form, unlike the dd.MM.yyyy HH:mm pattern used in
        // setCompact.
        tvDate.setText(item.getDate().toString());

        TextView tvBuyer = v.findViewById(R.id.tvBuyer_listviewitem_received_post);
        tvBuyer.setText(buyerName());

        TextView tvSum = v.findViewById(R.id.tvSum_listviewitem_received_post);
        // Shows the total as stored, with each "EUR" replaced by the euro sign, so "12.50 EUR"
        // becomes "12.50 €".
        tvSum.setText(item.getTotal().replace("EUR", "€"));

        TextView tvComment = v.findViewById(R.id.tvComment_listviewitem_received_post);
        tvComment.setText(item.getComment());

        layout = v.findViewById(R.id.container_listviewitem_received_post);

        TextView tvInvoiceNumber = v.findViewById(R.id.tvInvoiceNumber);
        // The number line stays empty when there is no invoice number, and the prefix depends on
        // the document type equalling "dobavnica" exactly.
        if (item.getInvoiceNumber() != null) {
            String prefix = "dobavnica".equals(item.getDocumentType())
                    ? "Dobavnica #" : "Račun #";
            tvInvoiceNumber.setText(prefix + item.getInvoiceNumber());
        }

        // The status marks use INVISIBLE, which keeps their space in the row, whereas the compact
        // layout uses GONE.
        determineExportedCheckmark(v);
        determineFiscallizedCheckmark(v);
        determineStornoedCheckmark(v);
        return v;
    }

    // Compact row: title (document label or date), total, and a details row
    // (buyer · comment plus status icons) shown only when it has content.
    private View setCompact(int position, ViewGroup parent) {
        View v = View.inflate(ctx, R.layout.listviewitem_order_compact, null);
        setGestureDetector(v, item, position);
        layout = v.findViewById(R.id.container_listviewitem_received_post);

        String dateText = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(item.getDate());
        TextView tvTitle = v.findViewById(R.id.tvTitle);
        // Without an invoice number the title is just the date; otherwise it is documentLabel, a
        // middle dot and the date.
        tvTitle.setText(item.getInvoiceNumber() == null
                ? dateText
                : documentLabel() + " · " + dateText);

        TextView tvTotal = v.findViewById(R.id.tvSum_listviewitem_received_post);
        tvTotal.setText(item.getTotal().replace("EUR", "€"));

        String details = joinPresent(buyerName(), item.getComment());
        TextView tvDetails = v.findViewById(R.id.tvDetails);
        tvDetails.setText(details);

        boolean exported = item.getExported();
        boolean stornoed = item.getIsStornoed();
        v.findViewById(R.id.exportedCheckmark).setVisibility(exported ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.stornoedCheckmark).setVisibility(stornoed ? View.VISIBLE : View.GONE);
        // Hide the whole details row only when neither text nor status icons contribute to it.
        v.findViewById(R.id.detailsRow).setVisibility(
                (details.isEmpty() && !exported && !stornoed) ? View.GONE : View.VISIBLE);

        v.findViewById(R.id.btnPreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p) {
                openPreview();
            }
        });
        return v;
    }

    /**
     * Prefers the partner's name, trimmed, when it is not blank. Otherwise it falls back to the
     * buyer field as stored, which may be null or untrimmed.
     */
    private String buyerName() {
        Partner p = item.getOriginalPartner();
        if (p != null && p.getName() != null && !p.getName().trim().isEmpty()) {
            return p.getName().trim();
        }
        return item.getBuyer();
    }

    private String documentLabel() {
        return "Naročilo #" + item.getInvoiceNumber();
    }

    /**
     * Joins the non-blank parts, trimmed, with " · ", so (" A", "B ") gives "A · B", ("A", "  ")
     * gives "A" and (null, null) gives "". It never returns null, so the caller can call isEmpty
     * on the result.
     */
    private static String joinPresent(String first, String second) {
        boolean hasFirst = first != null && !first.trim().isEmpty();
        boolean hasSecond = second != null && !second.trim().isEmpty();
        if (hasFirst && hasSecond) return first.trim() + " · " + second.trim();
        if (hasFirst) return first.trim();
        return hasSecond ? second.trim() : "";
    }

    /**
     * Replaces the row's touch handling with a GestureDetector. onSingleTapConfirmed fires only
     * after the double-tap window passes without a second tap, so a double tap triggers
     * onDoubleClick alone.
     */
    void setGestureDetector(View yourButtonView, OrderViewModel item, int position)
    {
        final GestureDetector gestureDetector = new
                GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {

                        onDoubleClick.accept(ExportListViewItem_View.this, position, yourButtonView);
                        return super.onDoubleTap(e);
                    }
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {

                        onClick.accept(ExportListViewItem_View.this, position, yourButtonView);
                        return super.onSingleTapConfirmed(e);
                    }
                });
        yourButtonView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result decides whether the touch event counts as consumed.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }


    /**
     * Skips opening when the id is null; otherwise it passes the id to NarociloPreviewActivity as
     * an int extra under "EXTRA_ORDER_ID".
     */
    private void openPreview() {
        if (item.getId() == null) return;
        Intent intent = new Intent(ctx, NarociloPreviewActivity.class);
        intent.putExtra("EXTRA_ORDER_ID", item.getId().intValue());
        ctx.startActivity(intent);
    }

    /**
     * The container gets a drawable background while its descendants get a flat colour through
     * PaintInnerViews.
     */
    @Override
    public void paintPurple() {
        layout.setBackground(GGlobals.getPurplebackBlueStroke(ctx));
        PaintInnerViews(layout, Color.parseColor("#D1D7FA"));
    }

    @Override
    public void paintWhite(){
        layout.setBackground(GGlobals.getWhiteback(ctx));
        PaintInnerViews(layout, Color.WHITE);
    }

    @Override
    public OrderViewModel getItem() {
        return item;
    }

    void determineExportedCheckmark(View layout) {
        LinearLayout exportedCheckmark = layout.findViewById(R.id.exportedCheckmark);
        if (item.getExported())
            exportedCheckmark.setVisibility(View.VISIBLE);
        else
            exportedCheckmark.setVisibility(View.INVISIBLE);
    }

    void determineFiscallizedCheckmark(View layout) {
        LinearLayout fiscallizedCheckmark = layout.findViewById(R.id.fiscallizedCheckmark);
        // The mark is shown only when getEor() is non-null and non-empty.
        if (item.getEor() != null && !item.getEor().equals(""))
            fiscallizedCheckmark.setVisibility(View.VISIBLE);
        else
            fiscallizedCheckmark.setVisibility(View.INVISIBLE);
    }

    void determineStornoedCheckmark(View layout) {
        LinearLayout stornoedCheckmark = layout.findViewById(R.id.stornoedCheckmark);
        if (item.getIsStornoed())
            stornoedCheckmark.setVisibility(View.VISIBLE);
        else
            stornoedCheckmark.setVisibility(View.INVISIBLE);
    }

    /**
     * container must be a ViewGroup, or the cast fails. Only its children are repainted here, and
     * the container keeps its own background.
     */
    void PaintInnerViews(View container, int color) {
        for(int i = 0; i < ((ViewGroup) container).getChildCount(); ++i) {
            View nextChild = ((ViewGroup) container).getChildAt(i);
            setBackgroundRecursively(nextChild, color);
        }
    }

    /**
     * Paints each group and walks into it, except the exportedCheckmark group, whose whole subtree
     * keeps its colours. Leaf views are painted too, except the buyer text and the preview button.
     */
    public void setBackgroundRecursively(View view, int backgroundColor) {
        if (view instanceof ViewGroup) {
            if (view.getId() == R.id.exportedCheckmark)
                return;
            ViewGroup viewGroup = (ViewGroup) view;
            view.setBackgroundColor(backgroundColor);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                setBackgroundRecursively(child, backgroundColor); // Recursive call
            }
        } else {
            if (view.getId() == R.id.tvBuyer_listviewitem_received_post)
                return;
            if (view.getId() == R.id.btnPreview)
                return;
            view.setBackgroundColor(backgroundColor);
        }
    }


}

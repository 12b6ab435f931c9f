package si.valrinia.POS_local.common.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.R;

/**
 * The bordered-card list of a screen: inflates a card or a group of rows for each item and keeps
 * the bound rows so they can be re-read later.
 */
public class CardMenuList {

    private static class Bound {
        private final CardRow row;
        private final CardItem card;

        private Bound(CardRow row, CardItem card) {
            this.row = row;
            this.card = card;
        }
    }

    private final ViewGroup column;
    private final List<Bound> bound = new ArrayList<>();

    public CardMenuList(ViewGroup column) {
        this.column = column;
    }

    /** Builds the column; call again to change what it holds. */
    public void build(List<CardItem> cards) {
        column.removeAllViews();
        // bound is cleared along with the views, so rebind() touches only rows that are currently
        // shown.
        bound.clear();
        LayoutInflater inflater = LayoutInflater.from(column.getContext());
        for (CardItem card : cards) {
            if (card.isGroup()) addGroup(inflater, card);
            else addCard(inflater, card);
        }
    }

    /** Re-reads every row against model state without replacing views. */
    public void rebind() {
        // cards() is not called again here. Adding or removing cards needs build().
        for (Bound entry : bound) entry.row.bind(entry.card);
    }

    private void addCard(LayoutInflater inflater, CardItem card) {
        View view = rounded(inflater.inflate(R.layout.item_settings_card, column, false));
        bind(new CardRow(view.findViewById(R.id.card_row)), card);
        column.addView(view);
    }

    private void addGroup(LayoutInflater inflater, CardItem card) {
        View group = rounded(inflater.inflate(R.layout.item_settings_card_group, column, false));
        ((TextView) group.findViewById(R.id.tv_card_group_title)).setText(card.getTitle());
        LinearLayout rowsHost = group.findViewById(R.id.ll_card_group_rows);

        // Children are bound as plain rows. A child that is itself a group shows as an action row,
        // and its own children are not shown.
        for (CardItem child : card.getChildren()) {
            // A divider goes only between rows, never before the first one.
            if (rowsHost.getChildCount() > 0) {
                inflater.inflate(R.layout.item_settings_card_divider, rowsHost, true);
            }
            View row = inflater.inflate(R.layout.item_settings_card_row, rowsHost, false);
            bind(new CardRow(row), child);
            rowsHost.addView(row);
        }
        column.addView(group);
    }

    private void bind(CardRow row, CardItem card) {
        row.bind(card);
        // Every row, including each group child, is recorded for rebind. A group's header title is
        // set once and not re-read.
        bound.add(new Bound(row, card));
    }

    /**
     * Clips the card's content to its outline, so the rounded corners are not drawn over.
     */
    private static View rounded(View card) {
        // Uses View.setClipToOutline, which needs API level 21 or later.
        card.setClipToOutline(true);
        return card;
    }
}

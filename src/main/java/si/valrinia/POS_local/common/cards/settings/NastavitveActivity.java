/*
 * Builds the top-level settings screen from area groups in a fixed order. Each group comes from
 * its own static factory, which is given this activity as host for the screens it opens.
 */
package si.valrinia.POS_local.common.cards.settings;

import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;

/**
 * The settings entry point, one card group per area; empty groups are left out.
 */
public class NastavitveActivity extends CardMenuActivity {

    @Override
    protected String screenTitle() {
        return "Nastavitve";
    }

    @Override
    protected java.util.List<CardItem> cards() {
        java.util.List<CardItem> cards = new java.util.ArrayList<>();
        addIfAny(cards, SifrantiCards.group(this));
        addIfAny(cards, NapraveCards.group(this));
        addIfAny(cards, FursCards.group(this));
        addIfAny(cards, ProdajaCards.group(this));
        addIfAny(cards, ZaslonBlagajneCards.group(this));
        addIfAny(cards, DokumentiCards.group(this));
        addIfAny(cards, SistemCards.group(this));
        return cards;
    }

    private static void addIfAny(java.util.List<CardItem> cards, CardItem group) {
        // A group is kept only when it has children. FursCards, for example, returns an empty
        // group outside the taxphone flavour.
        if (!group.getChildren().isEmpty()) cards.add(group);
    }
}

package si.valrinia.POS_local.pricing;

import java.util.Collection;
import java.util.List;

/**
 * What a buyer pays, article by article: the buyer's own list first, otherwise the cheapest
 * applying list for all buyers.
 */
public final class PriceResolver {

    private PriceResolver() {
    }

    public static final class Resolution {
        public final long unitPriceCents;
        public final int discountPct;
        public final String priceListName;
        /** The list the price came from. */
        public final String priceListId;
        /** Whether the list is one for all buyers. */
        public final boolean promotion;

        Resolution(PriceList list, PriceRule rule, long catalogueCents) {
            this.priceListId = list.id;
            this.promotion = list.allBuyers;
            this.priceListName = list.name == null ? "" : list.name;
            if (rule.isFixedPrice()) {
                // A fixed price replaces the catalogue price and carries no discount. Otherwise
                // the catalogue price stays and the percentage goes to the line's discount.
                this.unitPriceCents = rule.priceCents;
                this.discountPct = 0;
            } else {
                this.unitPriceCents = catalogueCents;
                this.discountPct = rule.discountPct;
            }
        }
    }

    /**
     * The price a line receives, {@code null} when no list has a rule for it.
     *
     * The buyer's own list answers first. Otherwise, among the lists for all buyers, the rule
     * giving the lowest unit price wins.
     *
     * @param categoryIds the sifrant categories the article appears in
     */
    public static Resolution resolve(List<PriceList> lists, String partnerCode, String articleCode,
                                     Collection<String> categoryIds, long catalogueCents, PriceMoment now) {
        if (lists == null) return null;

        PriceList own = listOf(lists, partnerCode);
        // When the buyer's own list is off at this moment or has no rule for the article, the
        // lists for all buyers are tried next.
        if (own != null && own.appliesAt(now)) {
            PriceRule rule = ruleIn(own, articleCode, categoryIds, catalogueCents);
            if (rule != null) return new Resolution(own, rule, catalogueCents);
        }

        PriceList bestList = null;
        PriceRule bestRule = null;
        for (PriceList list : lists) {
            if (list == null || !list.allBuyers || !list.appliesAt(now)) continue;
            PriceRule rule = ruleIn(list, articleCode, categoryIds, catalogueCents);
            if (rule == null) continue;
            // Strictly lower, so on equal prices the earlier list in order keeps the line.
            if (bestRule == null || rule.unitPriceCents(catalogueCents) < bestRule.unitPriceCents(catalogueCents)) {
                bestList = list;
                bestRule = rule;
            }
        }
        return bestRule == null ? null : new Resolution(bestList, bestRule, catalogueCents);
    }

    /** The first list actually drawing this customer in, or {@code null} for ordinary buyers. */
    public static PriceList listOf(List<PriceList> lists, String partnerCode) {
        if (lists == null || partnerCode == null || partnerCode.trim().isEmpty()) return null;
        for (PriceList list : lists) {
            // Only lists that are not for all buyers can draw a customer in. PriceLists.put keeps
            // each code in one list, so the first hit is normally the only one.
            if (list != null && !list.allBuyers && list.hasPartner(partnerCode)) return list;
        }
        return null;
    }

    private static PriceRule ruleIn(PriceList list, String articleCode,
                                    Collection<String> categoryIds, long catalogueCents) {
        // An article rule beats any category rule, which beats the rule for all articles. An
        // invalid rule counts as missing.
        PriceRule rule = valid(list.ruleFor("article", articleCode));
        if (rule == null) rule = bestCategoryRule(list, categoryIds, catalogueCents);
        if (rule == null) rule = valid(list.ruleFor("all", ""));
        return rule;
    }

    private static PriceRule bestCategoryRule(PriceList list, Collection<String> categoryIds,
                                              long catalogueCents) {
        if (categoryIds == null) return null;
        PriceRule best = null;
        // An article in several categories gets the rule with the lowest unit price.
        for (PriceRule rule : list.rules()) {
            if (!"category".equals(rule.scope) || !rule.isValid()) continue;
            if (!categoryIds.contains(rule.target())) continue;
            if (best == null || rule.unitPriceCents(catalogueCents) < best.unitPriceCents(catalogueCents)) {
                best = rule;
            }
        }
        return best;
    }

    /** The rule, or {@code null} when it is missing or not valid. */
    private static PriceRule valid(PriceRule rule) {
        return rule != null && rule.isValid() ? rule : null;
    }
}

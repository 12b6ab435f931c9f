/*
 * Pins the rules of PriceResolver.resolve. A list tied to the buyer's partner code wins over lists
 * open to all buyers, and among those the cheapest result wins. An article rule beats a category
 * rule, and a discount of 120 % counts as no rule. A list's weekdays, hours and validity end limit
 * when it applies. resolve takes the lists, a partner code, an article code, the article's
 * categories, a base unit price in cents and a PriceMoment. It returns null when nothing applies.
 */
package si.valrinia.POS_local.pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class PriceResolverTest {

    private static final PriceMoment MONDAY_NOON = PriceMoment.of("2024-03-04", "12:00", 1);

    /**
     * Builds a list titled after its id; allBuyers false restricts it to the partner codes added
     * afterwards.
     */
    private static PriceList list(String id, boolean allBuyers, PriceRule... rules) {
        PriceList list = new PriceList(id, "List " + id);
        list.allBuyers = allBuyers;
        list.rules.addAll(Arrays.asList(rules));
        return list;
    }

    @Test
    public void ownListFirstThenTheCheapestListForAll() {
        PriceList own = list("own", false, PriceRule.discount("all", "", 5));
        own.partnerCodes.add("P1");
        PriceList promoA = list("a", true, PriceRule.discount("category", "pijace", 10));
        PriceList promoB = list("b", true, PriceRule.fixedPrice("article", "A1", 850));

        // " P1" with a leading space still matches the list's P1.
        PriceResolver.Resolution forOwn = PriceResolver.resolve(Arrays.asList(promoA, own, promoB), " P1", "A1",
                Collections.singleton("pijace"), 1000, MONDAY_NOON);
        assertEquals("own", forOwn.priceListId);
        assertEquals(1000, forOwn.unitPriceCents);
        // The own list keeps the 1000 base price with its 5 % discount and wins even though list
        // b's 850 is cheaper.
        assertEquals(5, forOwn.discountPct);

        PriceResolver.Resolution forOthers = PriceResolver.resolve(Arrays.asList(promoA, own, promoB), "P2", "A1",
                Collections.singleton("pijace"), 1000, MONDAY_NOON);
        // For P2 only lists open to all apply: a gives 1000 less 10 % = 900, b gives a fixed 850,
        // so b wins.
        assertEquals("b", forOthers.priceListId);
        assertEquals(850, forOthers.unitPriceCents);
        assertEquals(0, forOthers.discountPct);

        // A disabled own list is skipped, leaving b.
        own.enabled = false;
        assertEquals("b", PriceResolver.resolve(Arrays.asList(own, promoB), "P1", "A1", null, 1000, MONDAY_NOON).priceListId);
    }

    @Test
    public void articleRuleBeatsCategoryAndInvalidRulesCountAsMissing() {
        PriceList promo = list("p", true,
                PriceRule.discount("category", "hrana", 50),
                PriceRule.discount("article", "A1", 10),
                PriceRule.discount("article", "A2", 120));
        // A1 matches both the 50 % category rule and the 10 % article rule; the article rule wins
        // although it is smaller.
        assertEquals(10, PriceResolver.resolve(Collections.singletonList(promo), null, "A1",
                Collections.singleton("hrana"), 1000, MONDAY_NOON).discountPct);
        // A2's 120 % article rule is invalid, so resolution falls back to the 50 % category rule.
        assertEquals(50, PriceResolver.resolve(Collections.singletonList(promo), null, "A2",
                Collections.singleton("hrana"), 1000, MONDAY_NOON).discountPct);
        // Without categories A2 has no valid rule at all, so the result is null.
        assertNull(PriceResolver.resolve(Collections.singletonList(promo), null, "A2", null, 1000, MONDAY_NOON));
    }

    @Test
    public void validityDaysAndHoursLimitAList() {
        PriceList night = list("n", true, PriceRule.discount("all", "", 20));
        night.timeFrom = "22:00";
        night.timeTo = "06:00";
        // The hours wrap past midnight, and the mask allows weekdays 1 and 5.
        night.weekdays = PriceList.weekdayBit(1) | PriceList.weekdayBit(5);
        night.validTo = "2024-12-31";
        // Noon falls outside 22:00–06:00.
        assertNull(PriceResolver.resolve(Collections.singletonList(night), null, "A", null, 100, MONDAY_NOON));
        // 05:59 on weekday 1 is inside the wrapped window, giving 20 %.
        assertEquals(20, PriceResolver.resolve(Collections.singletonList(night), null, "A", null, 100,
                PriceMoment.of("2024-03-04", "05:59", 1)).discountPct);
        // 23:00 is inside the hours, but weekday 2 is not in the mask.
        assertNull(PriceResolver.resolve(Collections.singletonList(night), null, "A", null, 100,
                PriceMoment.of("2024-03-05", "23:00", 2)));
        // Weekday 1 at 23:00 would match, but the date is after validTo.
        assertNull(PriceResolver.resolve(Collections.singletonList(night), null, "A", null, 100,
                PriceMoment.of("2025-01-06", "23:00", 1)));
    }
}

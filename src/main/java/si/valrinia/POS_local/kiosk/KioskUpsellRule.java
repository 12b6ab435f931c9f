package si.valrinia.POS_local.kiosk;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * When to offer more: once per order, after an article of a trigger category is added, the suggested
 * categories the cart does not hold yet.
 */
final class KioskUpsellRule {

    /** Category names are stored one a line. */
    private static final String SEPARATOR = "\n";

    private final boolean on;
    private final List<String> triggers;
    private final List<String> suggests;

    KioskUpsellRule(boolean on, List<String> triggers, List<String> suggests) {
        this.on = on;
        this.triggers = triggers;
        this.suggests = suggests;
    }

    /**
     * The categories to offer after an article of {@code addedCategory} was added, none if the rule
     * is off, the guest was already asked, or that category triggers nothing.
     */
    List<String> suggestionsAfter(String addedCategory, Set<String> cartCategories, boolean alreadyOffered) {
        List<String> offer = new ArrayList<>();
        if (!on || alreadyOffered || !triggers.contains(addedCategory)) return offer;
        for (String category : suggests) {
            if (!cartCategories.contains(category) && !category.equals(addedCategory)) offer.add(category);
        }
        return offer;
    }

    /** The stored list of names; empty when nothing is stored. */
    static List<String> split(String stored) {
        List<String> names = new ArrayList<>();
        if (stored == null) return names;
        for (String name : stored.split(SEPARATOR)) {
            if (!name.trim().isEmpty()) names.add(name);
        }
        return names;
    }

    static String join(List<String> names) {
        return String.join(SEPARATOR, names);
    }
}

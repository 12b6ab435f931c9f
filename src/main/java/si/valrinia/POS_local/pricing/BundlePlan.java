package si.valrinia.POS_local.pricing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Izračun brezplačnih enot po pravilih "plačaj X, dobi Y" iz cenovnikov.
 */
public final class BundlePlan {

    public static final class Line {
        public final String code;
        /** {@code null}, če ni celoštevilčna – takih artiklov skupina ne zajame. */
        public final Integer quantity;
        public final boolean free;
        /**
         * Vrstica s ceno, ki jo je vnesel operater. Ta se pri skupini ne upošteva.
         */
        public final boolean manual;
        /**
         * Katalooška cena enote v centih; {@link Long#MAX_VALUE}, če je ni.
         */
        public final long unitCents;

        public Line(String code, Integer quantity, boolean free, boolean manual, long unit) {
            this.code = code;
            this.quantity = quantity;
            this.free = free;
            this.manual = manual;
            this.unitCents = unit;
        }
    }

    /** Vir pravil za posamezno kodo artikla. */
    public interface Rules {
        /** Pravilo veljavnega cenovnika ali {@code null}, če ga ni. */
        Match ruleFor(String code);
    }

    /**
     * Pravilo skupaj s cenovnikom, v katerem je.
     */
    public static final class Match {
        public final PriceList list;
        public final BundleRule rule;

        public Match(PriceList list, BundleRule rule) {
            this.list = list;
            this.rule = rule;
        }

        /**
         * Cenovnik in opis pravila ga enolično določata.
         */
        String key() {
            // The key joins list id, scope and target. Codes matched by the same rule in the same
            // list form one group even when their Match objects differ.
            return list.id + "\n" + rule.scope + "\n" + rule.target();
        }
    }

    private BundlePlan() { }

    /**
     * Izračuna, koliko enot posamezne kode je brezplačnih.
     * Ostale so plačane.
     */
    public static Map<String, Integer> freeTargets(List<Line> lines, Rules rules) {
        Map<String, Integer> total = new LinkedHashMap<String, Integer>();
        Map<String, Long> catalogue = new HashMap<String, Long>();
        List<String> uncountable = new ArrayList<String>();
        for (Line l : lines) {
            // Manually priced lines and lines without a code are neither counted nor used for the
            // price.
            if (l.manual || l.code == null || l.code.isEmpty()) continue;
            if (l.quantity == null) {
                // One fractional line of a code removes that code entirely, even when its other
                // lines are whole.
                uncountable.add(l.code);
                continue;
            }
            Integer sofar = total.get(l.code);
            // Free lines are counted too, so the free amount is recomputed from all units. For
            // example, 3 paid and 1 free under pay 3 get 1 give 4 units and 1 free.
            total.put(l.code, (sofar == null ? 0 : sofar) + l.quantity);
            // Cena plačane vrstice ima prednost pred ceno brezplačne.
            if (catalogue.containsKey(l.code) && l.free) continue;
            catalogue.put(l.code, l.unitCents);
        }
        for (String c : uncountable) total.remove(c);

        // Kode združimo po pravilu, ki zanje velja.
        final Map<String, Match> ruleOf = new HashMap<String, Match>();
        Map<String, List<String>> byRule = new LinkedHashMap<String, List<String>>();
        for (String code : total.keySet()) {
            Match m = rules.ruleFor(code);
            // Codes without a rule are left out of the result, so their lines are never touched.
            if (m == null) continue;
            ruleOf.put(m.key(), m);
            List<String> members = byRule.get(m.key());
            if (members == null) {
                members = new ArrayList<String>();
                byRule.put(m.key(), members);
            }
            members.add(code);
        }

        Map<String, Integer> free = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, List<String>> e : byRule.entrySet()) {
            List<String> members = e.getValue();
            int units = 0;
            for (String c : members) units += total.get(c);

            // For example, pay 2 get 1 over 7 units across all members gives 7/3 = 2 sets, so 2
            // units are free.
            int remaining = ruleOf.get(e.getKey()).rule.freeOf(units);

            // Pri mešani skupini postanejo brezplačni najprej najcenejši artikli.
            List<String> cheapest = new ArrayList<String>(members);
            Collections.sort(cheapest, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    // A missing price is Long.MAX_VALUE and sorts last. Ties are broken by code so
                    // the result stays stable.
                    int byPrice = Long.compare(catalogue.get(a), catalogue.get(b));
                    return byPrice != 0 ? byPrice : a.compareTo(b);
                }
            });

            // Every member gets an entry, zero once nothing remains, so stale free lines can be
            // removed.
            for (String c : cheapest) {
                int here = Math.min(remaining, total.get(c));
                free.put(c, here);
                remaining -= here;
            }
        }
        return free;
    }

    /**
     * Pravilo, ki za dano stranko velja za to vrstico:<br>
     * 1) iz njenega cenovnika ali
     * 2) najradodarnejše iz cenovnikov za vse kupce.
     */
    public static Match ruleFor(List<PriceList> lists, String partnerCode, String code,
                                Collection<String> categories, PriceMoment now) {
        if (lists == null) return null;

        PriceList own = PriceResolver.listOf(lists, partnerCode);
        // A valid rule in the customer's own list wins even over a more generous all-buyers rule.
        // The own list is skipped when it does not apply now.
        if (own != null && own.appliesAt(now)) {
            BundleRule rule = ruleIn(own, code, categories);
            if (rule != null) return new Match(own, rule);
        }

        Match best = null;
        for (PriceList list : lists) {
            if (list == null || !list.allBuyers || !list.appliesAt(now)) continue;
            BundleRule rule = ruleIn(list, code, categories);
            if (rule == null) continue;
            // The comparison is strict, so on equal generosity the earlier list in order keeps the
            // match.
            if (best == null || rule.generosity() > best.rule.generosity()) {
                best = new Match(list, rule);
            }
        }
        return best;
    }

    /** Prednost: artikel pred kategorijo pred "vsemi". */
    private static BundleRule ruleIn(PriceList list, String code, Collection<String> categories) {
        // An invalid article rule falls through to the category rules instead of blocking them.
        BundleRule out = valid(list.bundleFor("article", code));
        if (out != null) return out;

        if (categories != null) {
            for (BundleRule r : list.bundles()) {
                if (!"category".equals(r.scope) || !r.isValid()) continue;
                if (!categories.contains(r.target())) continue;
                // Among matching category rules the most generous wins. On a tie the first one is
                // kept.
                if (out == null || r.generosity() > out.generosity()) out = r;
            }
            if (out != null) return out;
        }

        // An "all" rule is looked up with an empty target.
        return valid(list.bundleFor("all", ""));
    }

    /** Pravilo, če je veljavno, sicer {@code null}. */
    private static BundleRule valid(BundleRule rule) {
        return rule != null && rule.isValid() ? rule : null;
    }
}

package si.valrinia.POS_local.pricing;

/**
 * Pravilo "plačaj {@code payQty}, dobi {@code freeQty} brezplačno"
 * za vse artikle, kategorijo ali posamezen artikel.
 */
public final class BundleRule {

    /** "all", "category" ali "article". */
    public String scope;
    /** Koda kategorije ali artikla; pri "all" prazno. */
    public String target;

    /** Plačanih in brezplačnih enot v enem kompletu. */
    public int payQty;
    public int freeQty;

    public static BundleRule of(String scope, String target, int payQty, int freeQty) {
        BundleRule rule = new BundleRule();
        rule.scope = scope;
        // A null target is stored as empty, the same as target() returns.
        rule.target = target == null ? "" : target;
        rule.payQty = payQty;
        rule.freeQty = freeQty;
        return rule;
    }

    public String target() {
        return target == null ? "" : target;
    }

    public int setSize() {
        return payQty + freeQty;
    }

    /** Koliko od danih enot je brezplačnih. */
    public int freeOf(int quantity) {
        // Integer division counts only complete sets. Callers use only rules that pass isValid,
        // which keeps setSize at least 2.
        return (quantity / setSize()) * freeQty;
    }

    /** Delež brezplačnih enot v kompletu. */
    double generosity() {
        // For example, pay 3 get 1 gives 0.25, and pay 2 get 1 gives about 0.33, which is more
        // generous.
        return (double) freeQty / setSize();
    }

    public boolean isValid() {
        if (!"all".equals(scope) && !"category".equals(scope) && !"article".equals(scope)) return false;
        // Only an "all" rule may have an empty target.
        if (!"all".equals(scope) && target().isEmpty()) return false;
        return payQty >= 1 && freeQty >= 1;
    }
}

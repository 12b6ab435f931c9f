package si.valrinia.POS_local.pricing;

/**
 * One price rule: a percent discount, OR a fixed unit price.
 *
 * A rule applies to everything ({@link #scope} = "all"), to a category or to
 * a single article, named by {@link #target}.
 */
public final class PriceRule {

    public static final String SCOPE_ALL = "all";
    public static final String SCOPE_CATEGORY = "category";
    public static final String SCOPE_ARTICLE = "article";

    public String scope;
    /** Category name or article code. Not needed for {@link #SCOPE_ALL}. */
    public String target;
    /** A percent discount, 0–100. Null when {@link #priceCents} gives the price. */
    public Integer discountPct;
    /** A fixed unit price. Null when {@link #discountPct} gives the price. */
    public Long priceCents;

    /** A percent-discount rule. */
    public static PriceRule discount(String scope, String target, int discountPct) {
        PriceRule r = new PriceRule();
        r.scope = scope;
        // A null target is stored as "", so isValid treats a missing target and an empty one the
        // same way.
        r.target = target == null ? "" : target;
        r.discountPct = discountPct;
        return r;
    }

    /** A fixed-price rule. */
    public static PriceRule fixedPrice(String scope, String target, long priceCents) {
        PriceRule r = new PriceRule();
        r.scope = scope;
        r.target = target == null ? "" : target;
        r.priceCents = priceCents;
        return r;
    }

    public boolean isFixedPrice() {
        return priceCents != null;
    }

    public String target() {
        // The field is public and can be set to null directly. Returning "" here lets callers call
        // isEmpty() without a null check.
        return target == null ? "" : target;
    }

    /**
     * The unit price this rule gives for an article whose catalogue price
     * is {@code listCents}: the fixed price if it has one, else the
     * catalogue price less the discount.
     */
    public long unitPriceCents(long listCents) {
        if (priceCents != null) {
            return priceCents;
        }
        // With neither value set, the list price comes back unchanged. isValid rejects such a rule
        // anyway.
        int pct = discountPct == null ? 0 : discountPct;
        // The multiplication is done in long before dividing by 100.0, so nothing is truncated
        // early. For example, 1999 at 15% gives 1999 * 85 / 100.0 = 1699.15, which rounds to 1699.
        return Math.round(listCents * (100 - pct) / 100.0);
    }

    /** Whether this rule is well-formed enough to apply. */
    public boolean isValid() {
        if (!SCOPE_ALL.equals(scope) && !SCOPE_CATEGORY.equals(scope)
                && !SCOPE_ARTICLE.equals(scope)) {
            return false;
        }
        // Only the "all" scope may leave the target empty.
        if (!SCOPE_ALL.equals(scope) && target().isEmpty()) {
            return false;
        }
        boolean hasDiscount = discountPct != null;
        boolean hasPrice = priceCents != null;
        if (hasDiscount == hasPrice) { // exactly one must be set
            return false;
        }
        if (hasDiscount) {
            return discountPct >= 0 && discountPct <= 100;
        }
        return priceCents >= 0;
    }
}

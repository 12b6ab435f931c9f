package si.valrinia.POS_local.pricing;

import com.google.gson.annotations.SerializedName;

/**
 * What produced a line's price, and at what catalogue price it was produced - carried with the
 * line so that a later reprice knows why a line costs what it costs.
 */
public final class LinePricing {

    /**
     * These values are stored with each line. Changing one means lines saved earlier no longer
     * match isManual, isPriceList or isPromotion.
     */
    public static final String CATALOGUE  = "catalogue";
    public static final String PRICE_LIST = "price_list";
    public static final String MANUAL     = "manual";
    public static final String PROMOTION  = "promotion";

    /**
     * These are the JSON keys a line's pricing is stored under. Renaming one loses that field on
     * lines saved before.
     */
    @SerializedName("Source") public String source;
    @SerializedName("CatalogueCents") public Long catalogueCents;
    @SerializedName("PriceListId") public String priceListId;
    @SerializedName("PriceListName") public String priceListName;
    /** A line made free by a bundle; it is never repriced or reset. */
    @SerializedName("BundleFree") public boolean bundleFree;

    /** A bundle-free price from the matched bundle's list. */
    public static LinePricing bundleFree(long catalogueCents, BundlePlan.Match match) {
        LinePricing pricing = new LinePricing();
        // Tagged as a promotion, so promotionName shows the bundle's list name for a free line.
        pricing.source = PROMOTION;
        pricing.catalogueCents = catalogueCents;
        pricing.priceListId = match.list.id;
        pricing.priceListName = match.list.name == null ? "" : match.list.name;
        pricing.bundleFree = true;
        return pricing;
    }

    public static boolean isBundleFree(LinePricing pricing) {
        return pricing != null && pricing.bundleFree;
    }

    /** A price simply taken from the catalogue — records nothing about a list it did not use. */
    public static LinePricing catalogue(long catalogueCents) {
        LinePricing pricing = new LinePricing();
        pricing.source = CATALOGUE;
        pricing.catalogueCents = catalogueCents;
        return pricing;
    }

    public static LinePricing priceList(long catalogueCents, PriceResolver.Resolution resolution) {
        LinePricing pricing = new LinePricing();
        // A list for all buyers counts as a promotion, and a buyer's own list counts as a price
        // list.
        pricing.source = resolution.promotion ? PROMOTION : PRICE_LIST;
        // What the price was derived from.
        pricing.catalogueCents = catalogueCents;
        pricing.priceListId = resolution.priceListId;
        pricing.priceListName = resolution.priceListName;
        return pricing;
    }

    /**
     * Marks a price as a hand-set one, keeping the catalogue price of the pricing it replaces.
     */
    public static LinePricing manual(LinePricing before) {
        LinePricing pricing = new LinePricing();
        pricing.source = MANUAL;
        // Without an earlier pricing no catalogue price is known, so a reset then takes today's
        // catalogue price.
        pricing.catalogueCents = before == null ? null : before.catalogueCents;
        return pricing;
    }

    public boolean isManual() {
        return MANUAL.equals(source);
    }

    public boolean isPriceList() {
        return PRICE_LIST.equals(source);
    }

    public boolean isPromotion() {
        return PROMOTION.equals(source);
    }

    /**
     * The name of the list a promotion price came from — {@code ""} for every other line.
     */
    public static String promotionName(LinePricing pricing) {
        return pricing != null && pricing.isPromotion() && pricing.priceListName != null
                ? pricing.priceListName.trim() : "";
    }

    public LinePricing copy() {
        // Every field is a String, a Long or a primitive, so the copy shares nothing that can
        // change under the original.
        LinePricing copy = new LinePricing();
        copy.source = source;
        copy.catalogueCents = catalogueCents;
        copy.priceListId = priceListId;
        copy.priceListName = priceListName;
        copy.bundleFree = bundleFree;
        return copy;
    }
}

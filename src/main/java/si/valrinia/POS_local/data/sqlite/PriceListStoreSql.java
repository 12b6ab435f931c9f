/*
 * Loads and saves the pricing setup: price list headers, the rules and bundle rules that belong to
 * each list, and the mapping of partner codes to lists. loadAll reads the headers first, then
 * attaches each child row to its list by price_list_id. Child rows whose list is missing are
 * skipped. replaceAll clears all four tables and rewrites them inside one transaction, so a
 * failing insert leaves the old data in place. While writing, lists without an id are dropped,
 * repeated scope/target pairs within a list are dropped, and each partner code goes to only one
 * list.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.valrinia.POS_local.pricing.BundleRule;
import si.valrinia.POS_local.pricing.PriceList;
import si.valrinia.POS_local.pricing.PriceRule;

/**
 * {@link PriceListStore} on SQLite: four tables carry the price lists
 * ({@code price_lists} headers, {@code price_list_items} the rules,
 * {@code price_list_bundles} the bundle rules, {@code partner_price_lists}
 * buyer mappings). Saving is a complete replacement in one transaction that
 * wipes and rewrites.
 */
class PriceListStoreSql implements PriceListStore {

    private static final String LISTS = "price_lists";
    private static final String ITEMS = "price_list_items";
    private static final String BUNDLES = "price_list_bundles";
    private static final String PARTNERS = "partner_price_lists";

    private final Database database;

    PriceListStoreSql(Context context) {
        database = Database.get(context);
    }

    private SQLiteDatabase db() { return database.writable(); }

    @Override
    public List<PriceList> loadAll() {
        // The LinkedHashMap keeps the header sort order for the result and lets later child rows
        // find their list by id.
        Map<String, PriceList> byId = new LinkedHashMap<>();

        Cursor headers = db().query(LISTS, new String[]{
                "id", "name", "enabled", "valid_from", "valid_to", "all_buyers",
                "time_from", "time_to", "weekdays"
        }, null, null, null, null, "sort_order ASC, name ASC");
        try {
            while (headers.moveToNext()) {
                PriceList list = new PriceList(headers.getString(0), headers.getString(1));
                list.enabled = headers.getInt(2) != 0;
                // NULL columns become "", the reverse of putOptional, which writes empty values as
                // NULL.
                list.validFrom = headers.isNull(3) ? "" : headers.getString(3);
                list.validTo = headers.isNull(4) ? "" : headers.getString(4);
                list.allBuyers = headers.getInt(5) != 0;
                list.timeFrom = headers.isNull(6) ? "" : headers.getString(6);
                list.timeTo = headers.isNull(7) ? "" : headers.getString(7);
                list.weekdays = headers.getInt(8);
                byId.put(list.id, list);
            }
        } finally {
            headers.close();
        }

        Cursor items = db().query(ITEMS, new String[]{
                "price_list_id", "scope", "target", "discount_pct", "price_cents"
        }, null, null, null, null, "id ASC");
        try {
            while (items.moveToNext()) {
                PriceList list = byId.get(items.getString(0));
                // A rule whose price_list_id matches no loaded header is ignored.
                if (list == null) continue;
                PriceRule rule = new PriceRule();
                rule.scope = items.getString(1);
                rule.target = items.getString(2);
                // insertRules writes only one of discount_pct and price_cents, leaving the other
                // NULL. The null checks therefore restore exactly one value.
                rule.discountPct = items.isNull(3) ? null : items.getInt(3);
                rule.priceCents = items.isNull(4) ? null : items.getLong(4);
                list.rules().add(rule);
            }
        } finally {
            items.close();
        }

        Cursor bundles = db().query(BUNDLES, new String[]{
                "price_list_id", "scope", "target", "pay_qty", "free_qty"
        }, null, null, null, null, "id ASC");
        try {
            while (bundles.moveToNext()) {
                PriceList list = byId.get(bundles.getString(0));
                if (list == null) continue;
                list.bundles().add(BundleRule.of(bundles.getString(1), bundles.getString(2),
                        bundles.getInt(3), bundles.getInt(4)));
            }
        } finally {
            bundles.close();
        }

        Cursor mappings = db().query(PARTNERS, new String[]{"partner_code", "price_list_id"},
                null, null, null, null, "partner_code ASC");
        try {
            while (mappings.moveToNext()) {
                PriceList list = byId.get(mappings.getString(1));
                // A partner code pointing at an unknown list is dropped.
                if (list != null) list.partnerCodes().add(mappings.getString(0));
            }
        } finally {
            mappings.close();
        }

        return new ArrayList<>(byId.values());
    }

    @Override
    public void replaceAll(List<PriceList> priceLists) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Child tables are cleared before the headers, so no child row is left referring to a
            // removed header.
            db.delete(PARTNERS, null, null);
            db.delete(BUNDLES, null, null);
            db.delete(ITEMS, null, null);
            db.delete(LISTS, null, null);
            // This set is shared across all lists, so a partner code goes to the first list in
            // input order that names it. Later lists naming the same code skip it.
            Set<String> claimedBuyers = new HashSet<>();
            // order counts only the lists actually written, so sort_order has no gaps. For the
            // input [A, null, B], A gets 0 and B gets 1.
            int order = 0;
            for (PriceList list : priceLists) {
                if (list == null || list.id == null || list.id.isEmpty()) continue;
                insertList(db, list, order++);
                insertRules(db, list);
                insertBundles(db, list);
                // Lists that apply to all buyers write no partner rows and claim no codes, so
                // those codes stay free for later lists.
                if (!list.allBuyers) insertPartners(db, list, claimedBuyers);
            }
            // Only after this call does endTransaction commit. If any insertOrThrow throws, this
            // call is skipped and everything since beginTransaction is rolled back, including the
            // deletes.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void insertList(SQLiteDatabase db, PriceList list, int order) {
        ContentValues cv = new ContentValues();
        cv.put("id", list.id);
        cv.put("name", list.name == null ? "" : list.name);
        cv.put("enabled", list.enabled ? 1 : 0);
        cv.put("all_buyers", list.allBuyers ? 1 : 0);
        // Empty or null values are stored as NULL rather than as empty text.
        putOptional(cv, "valid_from", list.validFrom());
        putOptional(cv, "valid_to", list.validTo());
        putOptional(cv, "time_from", list.timeFrom());
        putOptional(cv, "time_to", list.timeTo());
        cv.put("weekdays", list.weekdays);
        cv.put("sort_order", order);
        db.insertOrThrow(LISTS, null, cv);
    }

    private void insertRules(SQLiteDatabase db, PriceList list) {
        Set<String> seen = new HashSet<>();
        for (PriceRule rule : list.rules()) {
            if (rule == null || !rule.isValid()) continue;
            // A rule with scope "all" always gets target "" as its key. All such rules therefore
            // collapse into one, and the first one wins. Likewise, two "item" rules for target X
            // keep only the first.
            String target = "all".equals(rule.scope) ? "" : rule.target();
            if (!seen.add(rule.scope + "\n" + target)) continue;
            ContentValues cv = new ContentValues();
            cv.put("price_list_id", list.id);
            cv.put("scope", rule.scope);
            cv.put("target", target);
            // A fixed-price rule writes price_cents. Any other rule writes discount_pct. The
            // unused column stays NULL.
            if (rule.isFixedPrice()) {
                cv.put("price_cents", rule.priceCents);
            } else {
                cv.put("discount_pct", rule.discountPct);
            }
            db.insertOrThrow(ITEMS, null, cv);
        }
    }

    private void insertBundles(SQLiteDatabase db, PriceList list) {
        Set<String> seen = new HashSet<>();
        for (BundleRule rule : list.bundles()) {
            if (rule == null || !rule.isValid()) continue;
            String target = "all".equals(rule.scope) ? "" : rule.target();
            // Bundles are deduplicated by scope and target in the same way as rules, keeping the
            // first of each pair.
            if (!seen.add(rule.scope + "\n" + target)) continue;
            ContentValues cv = new ContentValues();
            cv.put("price_list_id", list.id);
            cv.put("scope", rule.scope);
            cv.put("target", target);
            cv.put("pay_qty", rule.payQty);
            cv.put("free_qty", rule.freeQty);
            db.insertOrThrow(BUNDLES, null, cv);
        }
    }

    private void insertPartners(SQLiteDatabase db, PriceList list, Set<String> claimed) {
        for (String code : list.partnerCodes()) {
            // Codes are trimmed before the claim check and before storage, so " A" and "A" count
            // as the same code. Blank codes are skipped.
            if (code == null || code.trim().isEmpty() || !claimed.add(code.trim())) continue;
            ContentValues cv = new ContentValues();
            cv.put("partner_code", code.trim());
            cv.put("price_list_id", list.id);
            db.insertOrThrow(PARTNERS, null, cv);
        }
    }

    private static void putOptional(ContentValues cv, String column, String value) {
        // Both null and "" become NULL, which loadAll reads back as "".
        if (value == null || value.isEmpty()) cv.putNull(column);
        else cv.put(column, value);
    }
}

package si.valrinia.POS_local.pricing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.LicensedModule;
import si.valrinia.POS_local.data.sqlite.PriceListStore;

/**
 * The price lists on this device: kept in the local store, cached in memory and exchanged with
 * the server as JSON.
 */
public final class PriceLists {

    private static List<PriceList> cached = null;

    private PriceLists() {
    }

    public static synchronized List<PriceList> all() {
        if (cached == null) {
            cached = store().loadAll();
        }
        // This is the cached list itself, not a copy. Changing it changes what every caller sees
        // until the next invalidate or save.
        return cached;
    }

    /**
     * Every price list, and no list at all when the price list module is not licensed.
     * This is what pricing uses.
     */
    public static List<PriceList> applying() {
        // Not synchronized itself; all() takes the lock.
        return Licence.allows(LicensedModule.CENIKI) ? all() : Collections.<PriceList>emptyList();
    }

    public static synchronized void invalidate() {
        cached = null;
    }

    public static synchronized PriceList find(String id) {
        if (id == null) return null;
        for (PriceList list : all()) {
            if (id.equals(list.id)) return list;
        }
        return null;
    }

    /** The list drawing this buyer in, or {@code null} for ordinary customers. */
    public static synchronized PriceList ofPartner(String partnerCode) {
        return PriceResolver.listOf(all(), partnerCode);
    }

    public static PriceList create(String name) {
        // Random UUID ids, so lists made on different devices do not collide.
        return new PriceList(UUID.randomUUID().toString(), name);
    }

    public static synchronized void save(List<PriceList> lists) {
        store().replaceAll(lists);
        // Cleared so that the upload below sends what the store now holds, read back through
        // all().
        cached = null;
        PriceListSync.uploadBestEffort(serialize(all()));
    }

    /**
     * Saves one list. Customers are drawn into exactly one list, so taking someone into this
     * one drops them out of every other.
     */
    public static synchronized void put(PriceList changed) {
        List<PriceList> updated = new ArrayList<>();
        boolean replaced = false;
        for (PriceList list : all()) {
            // Lists are matched by id. A list whose id is not found is added at the end.
            if (list.id.equals(changed.id)) {
                updated.add(changed);
                replaced = true;
            } else {
                // This changes the other lists in place; they are saved together with the rest
                // right after.
                list.partnerCodes().removeAll(changed.partnerCodes());
                updated.add(list);
            }
        }
        if (!replaced) updated.add(changed);
        save(updated);
    }

    public static synchronized void delete(String id) {
        List<PriceList> updated = new ArrayList<>();
        for (PriceList list : all()) {
            // An unknown id saves the lists unchanged, which still uploads them.
            if (!list.id.equals(id)) updated.add(list);
        }
        save(updated);
    }

    // ------------------------------------------------------------------ JSON

    /**
     * Replaces the lists with what has just been downloaded from the server.
     *
     * Returns {@code false} when the document is unreadable, leaving the lists as they were.
     */
    public static boolean replaceFrom(String json) {
        synchronized (PriceLists.class) {
            List<PriceList> parsed = parse(json);
            // Null keeps the local lists. An empty list is not null and replaces them with none.
            if (parsed == null) return false;
            store().replaceAll(parsed);
            cached = null;
            return true;
        }
    }

    public static String serialize(List<PriceList> lists) {
        PriceListFile file = new PriceListFile();
        file.lists = lists;
        return GsonProvider.get().toJson(file);
    }

    /** {@code null} — not an empty list — when nothing sensible could be read from the document. */
    public static List<PriceList> parse(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            PriceListFile file = GsonProvider.get().fromJson(json, PriceListFile.class);
            if (file == null || file.lists == null) return null;

            List<PriceList> result = new ArrayList<>();
            for (PriceList list : file.lists) {
                // lists without an id are skipped
                if (list == null || list.id == null || list.id.isEmpty()) continue;
                result.add(list);
            }
            return result;
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static PriceListStore store() {
        return PriceListStore.Factory.getStore(GGlobals.APPLICATION_CONTEXT);
    }

    /** The JSON envelope of the lists. */
    static final class PriceListFile {
        int schemaVersion = 1;
        List<PriceList> lists;
    }
}

/*
 * Stores a touchscreen layout in SQLite tables: categories with their ordered tiles, deleted
 * category keys, deleted tiles and known article codes, plus a layout hash in the meta table. save
 * wipes every table and rewrites the whole layout inside one transaction, so a failure rolls back
 * to the previous layout. load rebuilds the layout from those rows and returns null when no hash
 * is stored, so the hash marks that a layout exists. clear removes the rows and the hash together.
 * All three use the shared Database singleton.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantCategory;
import si.valrinia.POS_local.common.touchscreen_sifrant.SifrantTile;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;

class CategoryStoreSql implements CategoryStore {

    /**
     * Meta key holding the layout hash. A row under this key is what makes load return a layout
     * instead of null.
     */
    static final String META_LAYOUT_HASH = "layout_server_hash";

    private static final String CATEGORIES = "categories";
    private static final String TILES = "category_articles";
    private static final String DELETED_CATEGORIES = "deleted_categories";
    private static final String DELETED_TILES = "deleted_category_articles";
    private static final String KNOWN_ARTICLES = "category_known_articles";

    private final Database database;

    CategoryStoreSql(Context context) {
        this.database = Database.get(context);
    }

    /**
     * Each call asks the shared helper for its writable connection, and reads use the same
     * connection.
     */
    private SQLiteDatabase db() {
        return database.writable();
    }

    @Override
    public TouchscreenSifrant load() {
        SQLiteDatabase db = db();
        String hash = Meta.get(db, META_LAYOUT_HASH);
        // The hash is missing both before the first save and after clear, so callers get null
        // rather than an empty layout.
        if (hash == null) {
            return null;
        }

        TouchscreenSifrant layout = new TouchscreenSifrant();
        // Always 2, because save writes no schema version of its own.
        layout.setSchemaVersion(2);
        layout.setServerTouchscreenHash(hash);
        layout.setCategories(readCategories(db));
        layout.setDeletedCategoryKeys(readColumn(db, DELETED_CATEGORIES, "server_key"));
        layout.setDeletedTiles(readDeletedTiles(db));
        layout.setKnownArticleCodes(readColumn(db, KNOWN_ARTICLES, "article_code"));
        return layout;
    }

    @Override
    public void save(TouchscreenSifrant layout) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Deleting first turns save into a full replace. If any later step throws,
            // endTransaction rolls this delete back too.
            deleteAll(db);

            List<SifrantCategory> categories = layout.getCategories();
            Set<String> used = new HashSet<>();
            for (int order = 0; order < categories.size(); order++) {
                SifrantCategory category = categories.get(order);
                // A blank or null id is replaced on the caller's own category object, so the tile
                // rows and later loads see the same generated id.
                if (category.getId() == null || category.getId().trim().isEmpty()) {
                    category.setId(UUID.randomUUID().toString());
                }
                // Only the first category with a given id is stored, but order still advances, so
                // sort_order can have gaps. For example, ids A, B, A store A at 0 and B at 1, and
                // the second A is dropped. load only sorts by sort_order, so gaps are harmless.
                if (used.add(category.getId())) {
                    insertCategory(db, category, order);
                }
            }

            for (String serverKey : layout.getDeletedCategoryKeys()) {
                ContentValues values = new ContentValues();
                values.put("server_key", serverKey);
                // CONFLICT_IGNORE skips a row the table rejects as a conflict instead of failing
                // the whole transaction.
                db.insertWithOnConflict(DELETED_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }

            for (TouchscreenSifrant.DeletedTile deleted : layout.getDeletedTiles()) {
                ContentValues values = new ContentValues();
                values.put("category_id", deleted.getCategoryId());
                values.put("article_code", deleted.getCode());
                db.insertWithOnConflict(DELETED_TILES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }

            for (String code : layout.getKnownArticleCodes()) {
                // Null codes are skipped and never reach the table.
                if (code == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("article_code", code);
                db.insertWithOnConflict(KNOWN_ARTICLES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }

            // The hash is written last, inside the same transaction. It exists only if every row
            // above was written.
            Meta.put(db, META_LAYOUT_HASH, layout.getServerTouchscreenHash());

            db.setTransactionSuccessful();
        } finally {
            // If setTransactionSuccessful was never reached, for example when insertOrThrow fails,
            // this rolls back every delete and insert above.
            db.endTransaction();
        }
    }

    @Override
    public void clear() {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            deleteAll(db);
            // The hash row is removed in the same transaction as the tables, so load returns null
            // afterwards.
            db.delete("meta", "key = ?", new String[] {META_LAYOUT_HASH});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void deleteAll(SQLiteDatabase db) {
        // Tile rows are removed before the category rows their category_id points to.
        db.delete(TILES, null, null);
        db.delete(CATEGORIES, null, null);
        db.delete(DELETED_CATEGORIES, null, null);
        db.delete(DELETED_TILES, null, null);
        db.delete(KNOWN_ARTICLES, null, null);
    }

    /**
     * Writes one category and then its tiles. Both inserts throw on failure, which aborts save's
     * transaction. The category's sort_order is its index in the layout list, and each tile's
     * sort_order is its index within the category.
     */
    private static void insertCategory(SQLiteDatabase db, SifrantCategory category, int order) {
        ContentValues values = new ContentValues();
        values.put("id", category.getId());
        values.put("server_key", category.getServerKey());
        values.put("name", category.getName());
        values.put("color", category.getColor());
        values.put("hidden", category.isHidden() ? 1 : 0);
        values.put("n_col", category.getnCol());
        values.put("sort_order", order);
        db.insertOrThrow(CATEGORIES, null, values);

        List<SifrantTile> tiles = category.getTiles();
        for (int position = 0; position < tiles.size(); position++) {
            SifrantTile tile = tiles.get(position);
            ContentValues tileValues = new ContentValues();
            tileValues.put("category_id", category.getId());
            tileValues.put("sort_order", position);
            tileValues.put("article_code", tile.getCode());
            tileValues.put("label", tile.getLabel());
            tileValues.put("hidden", tile.isHidden() ? 1 : 0);
            db.insertOrThrow(TILES, null, tileValues);
        }
    }

    private static List<SifrantCategory> readCategories(SQLiteDatabase db) {
        List<SifrantCategory> categories = new ArrayList<>();
        Map<String, SifrantCategory> byId = new HashMap<>();

        // Ordering by sort_order restores the list order that save gave each category.
        Cursor cursor = db.query(CATEGORIES,
                new String[] {"id", "server_key", "name", "color", "hidden", "n_col"},
                null, null, null, null, "sort_order ASC");
        try {
            while (cursor.moveToNext()) {
                SifrantCategory category = new SifrantCategory(
                        cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(5));
                category.setColor(cursor.getString(3));
                category.setHidden(cursor.getInt(4) != 0);
                categories.add(category);
                // The id-to-category map lets the second query attach each tile to its category
                // without a join.
                byId.put(category.getId(), category);
            }
        } finally {
            cursor.close();
        }

        Cursor tiles = db.query(TILES,
                new String[] {"category_id", "article_code", "label", "hidden"},
                null, null, null, null, "category_id ASC, sort_order ASC");
        try {
            while (tiles.moveToNext()) {
                SifrantCategory category = byId.get(tiles.getString(0));
                // Tile rows whose category_id matches no loaded category are dropped.
                if (category == null) {
                    continue;
                }
                SifrantTile tile = new SifrantTile(tiles.getString(1), tiles.getString(2));
                tile.setHidden(tiles.getInt(3) != 0);
                category.getTiles().add(tile);
            }
        } finally {
            tiles.close();
        }

        return categories;
    }

    private static List<TouchscreenSifrant.DeletedTile> readDeletedTiles(SQLiteDatabase db) {
        List<TouchscreenSifrant.DeletedTile> deleted = new ArrayList<>();
        Cursor cursor = db.query(DELETED_TILES, new String[] {"category_id", "article_code"},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                deleted.add(new TouchscreenSifrant.DeletedTile(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return deleted;
    }

    /**
     * Reads one text column of every row into a list, in unspecified order. It is used for the
     * deleted-key and known-code tables.
     */
    private static List<String> readColumn(SQLiteDatabase db, String table, String column) {
        List<String> values = new ArrayList<>();
        Cursor cursor = db.query(table, new String[] {column}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }
}

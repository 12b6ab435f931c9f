/*
 * Keeps the point-of-sale article catalogue in the SQLite table "articles", where each row's
 * origin column marks it as imported or as "local". replaceAll merges a new catalogue in one
 * transaction: it first reads the manual corrections on imported rows, the suppressed codes and
 * the local rows, then swaps the imported rows and re-sorts the local ones after them. Single
 * edits go through insert, update and delete. update records which fields were corrected by hand,
 * and delete of an imported row writes its code to the "suppressed" table that the next replaceAll
 * reads. Searches load every row and filter them in memory through fold.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * SQLite implementation of {@link ArticleStore}. All queries go through
 * the shared {@link Database} connection; the per-row catalogue insert
 * runs inside a single transaction.
 */
class ArticleStoreSql implements ArticleStore {

    /**
     * The raw SQL in nextOrd, the distinct queries, count and INSERT_SQL spells "articles" itself,
     * so renaming the table means changing those strings as well.
     */
    private static final String TABLE = "articles";
    // Tabela `suppressed` hrani odstranjene šifre; stolpec `kind` loči artikle
    // od drugih vrst zapisov.
    private static final String SUPPRESSED = "suppressed";
    /**
     * delete writes this value into the kind column and suppressedCodes filters on it, so both
     * always see the same subset of the suppressed table.
     */
    private static final String SUPPRESSED_KIND = "article";
    /**
     * Every read and write, including plain queries, goes through writable() on this shared
     * connection.
     */
    private final Database database;

    ArticleStoreSql(Context context) {
        database = Database.get(context);
    }

    @Override
    public void replaceAll(ArticleCatalogue catalogue) {
        List<ArticleRecord> imported = catalogue.getArticles();
        if (imported.isEmpty()) {
            // Prazen uvoz ne sme pobrisati kataloga.
            return;
        }

        // Nothing is committed unless setTransactionSuccessful is reached. An exception anywhere
        // below rolls back every delete, insert and re-sort, so the previous catalogue stays
        // whole.
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // Corrections and local rows must be read before the delete below, which removes the
            // imported rows that hold the corrections.
            Map<String, ArticleRecord> overridden = overriddenByCode(db);
            Set<String> suppressed = new HashSet<String>(suppressedCodes());
            // Local rows come in display order, which decides both which duplicate wins a code and
            // the order kept locals get renumbered in.
            List<ArticleRecord> locals = localRowsInOrder(db);

            // Lokalni artikli po obrezani šifri; pri podvojeni šifri velja prvi.
            Map<String, ArticleRecord> localByCode = new HashMap<>();
            for (ArticleRecord local : locals) {
                String code = ArticleMerge.trimmed(local.getCode());
                // Empty codes are never keyed, so such locals can never be adopted. Example:
                // locals " A1" (id 5) and "A1" (id 9) both trim to "A1", and only id 5 goes into
                // the map.
                if (!code.isEmpty() && !localByCode.containsKey(code)) {
                    localByCode.put(code, local);
                }
            }

            // Korekcije in odstranjene šifre ostanejo, uvožene vrstice se
            // zamenjajo, lokalne pa ostanejo.
            db.delete(TABLE, "origin = ?", new String[] { "valrinia" });
            // The returned rows are inserted as-is, in list order, and their count sets where the
            // local rows' new ord values start.
            List<ArticleRecord> rows =
                    ArticleMerge.importedRows(imported, overridden, suppressed, localByCode);

            // Lokalni artikel, ki ga je uvoz prevzel po šifri, se pobriše,
            // da ni podvojen; ostali obdržijo svoj vrstni red.
            Set<String> adopted = ArticleMerge.adoptedCodes(rows, localByCode);
            List<Long> keep = new ArrayList<Long>();
            for (ArticleRecord local : locals) {
                // The identity check deletes only the local that won its code in localByCode. With
                // ids 5 and 9 both coded "A1" and "A1" adopted, id 5 is deleted and id 9 is kept
                // and renumbered.
                if (adopted.contains(ArticleMerge.trimmed(local.getCode()))
                        && localByCode.get(ArticleMerge.trimmed(local.getCode())) == local) {
                    db.delete(TABLE, "id = ?", new String[] { String.valueOf(local.getId()) });
                } else {
                    keep.add(local.getId());
                }
            }

            // One compiled statement is reused for every row; bind resets its parameters before
            // each execution.
            SQLiteStatement stmt = db.compileStatement(INSERT_SQL);
            try {
                for (ArticleRecord a : rows) {
                    bind(stmt, a);
                    stmt.executeInsert();
                }
            } finally {
                stmt.close();
            }
            // Kept locals get consecutive ord values starting at rows.size(), in their old order.
            // Example: 3 merged rows and kept ids 5 and 9 give ord 3 and 4.
            int ord = rows.size();
            for (Long id : keep) {
                ContentValues cv = new ContentValues();
                cv.put("ord", ord++);
                db.update(TABLE, cv, "id = ?", new String[] { String.valueOf(id) });
            }
            // Čas zadnjega uspešnega uvoza kataloga.
            Meta.markImported(db, "articles_imported_at");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void bind(SQLiteStatement stmt, ArticleRecord a) {
        // Clears every parameter left over from the previous row before binding the next one.
        stmt.clearBindings();
        stmt.bindLong(1, a.getOrd());
        bindString(stmt, 2, a.getCode());
        bindString(stmt, 3, a.getName());
        bindString(stmt, 4, a.getPrice());
        bindString(stmt, 5, a.getBarcode());
        bindString(stmt, 6, a.getTaxRate());
        bindString(stmt, 7, a.getRazvrstitev());
        bindString(stmt, 8, a.getUnit());
        // Stored as 1 or 0; read turns it back into a boolean by comparing with 1.
        stmt.bindLong(9, a.getHasPrice() ? 1 : 0);
        // Unlike the other text columns, origin and overridden fields are bound without a null
        // check. SQLiteStatement.bindString rejects null, so both must be set on every merged row.
        stmt.bindString(10, a.getOrigin());
        stmt.bindString(11, a.getOverriddenFields());
    }

    /**
     * Null values become SQL NULL instead of being rejected by bindString.
     */
    private static void bindString(SQLiteStatement stmt, int idx, String value) {
        if (value == null) {
            stmt.bindNull(idx);
        } else {
            stmt.bindString(idx, value);
        }
    }

    // ─── Writes ───────────────────────────────────────────────────────────

    /**
     * Korekcije, ki jih je upravljavec vnesel za uvožene artikle, indeksirane
     * po šifri, da jih lahko uvoz novega kataloga ohrani.
     */
    private static Map<String, ArticleRecord> overriddenByCode(SQLiteDatabase db) {
        // Only imported rows with a non-empty override list are included, keyed by the code as
        // stored (untrimmed). Rows are read in ord order, so with a duplicate code the later row
        // overwrites the earlier one.
        Map<String, ArticleRecord> out = new HashMap<>();
        for (ArticleRecord a : readAll(db.query(TABLE, null,
                "origin = ? AND overridden_fields <> ''",
                new String[] { "valrinia" }, null, null, "ord ASC"))) {
            out.put(a.getCode(), a);
        }
        return out;
    }

    /**
     * Lokalne vrstice v prikaznem vrstnem redu.
     */
    private static List<ArticleRecord> localRowsInOrder(SQLiteDatabase db) {
        return readAll(db.query(TABLE, null, "origin = ?",
                new String[] { "local" }, null, null, "ord ASC"));
    }

    @Override
    public long insert(ArticleRecord article) {
        // Picking the next local code and inserting it in one transaction keeps both steps working
        // on the same table state.
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            long id = insertLocal(db, article, nextLocalCode(db));
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void importArticles(List<ArticleRecord> added, List<ArticleRecord> changed) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // Spremenjeni artikli se posodobijo po id-ju.
            for (ArticleRecord a : changed) {
                // update opens its own transaction on the same connection. Android nests it inside
                // this one, so every change commits or rolls back together.
                update(a);
            }

            // Novi artikli obdržijo svojo šifro ali dobijo naslednjo lokalno.
            for (ArticleRecord a : added) {
                // getCode must not be null here. A blank code is replaced by a generated one, and
                // any other code is kept trimmed.
                String code = a.getCode().trim();
                if (code.isEmpty()) {
                    // nextLocalCode queries again on each call, so it sees codes inserted earlier
                    // in this loop. With L0007 the highest, two blank articles get L0008 and
                    // L0009.
                    code = nextLocalCode(db);
                }
                // The caller's objects are changed in place, so they come back with their final
                // code, local origin and new row id.
                a.setCode(code);
                a.setOrigin("local");
                a.setId(insertLocal(db, a, code));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The article's own code, origin, ord and price flag are ignored. The row always gets the code
     * passed in, origin "local", no overrides, and the ord after the current maximum.
     */
    private static long insertLocal(SQLiteDatabase db, ArticleRecord article, String code) {
        ContentValues cv = new ContentValues();
        cv.put("ord", nextOrd(db));
        cv.put("code", code);
        cv.put("name", article.getName());
        cv.put("price", article.getPrice());
        cv.put("barcode", article.getBarcode());
        cv.put("tax_rate", article.getTaxRate());
        cv.put("razvrstitev", article.getRazvrstitev());
        cv.put("unit", article.getUnit());
        // The price flag is worked out again from the price text rather than taken from the
        // record.
        cv.put("has_price", ArticleRowMapper.hasPrice(article.getPrice()) ? 1 : 0);
        cv.put("origin", "local");
        cv.put("overridden_fields", "");
        return db.insert(TABLE, null, cv);
    }

    @Override
    public void update(ArticleRecord article) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // The stored row is read first because overridesAfterEdit compares it with the edited
            // record. An unknown id commits an empty transaction and changes nothing.
            ArticleRecord before = getById(article.getId());
            if (before == null) {
                db.setTransactionSuccessful();
                return;
            }
            // Only the editable fields are written; code, origin and ord stay as stored.
            ContentValues cv = new ContentValues();
            cv.put("name", article.getName());
            cv.put("price", article.getPrice());
            cv.put("barcode", article.getBarcode());
            cv.put("tax_rate", article.getTaxRate());
            cv.put("razvrstitev", article.getRazvrstitev());
            cv.put("unit", article.getUnit());
            cv.put("has_price", ArticleRowMapper.hasPrice(article.getPrice()) ? 1 : 0);
            // Seznam ročno popravljenih polj po tem urejanju.
            cv.put("overridden_fields",
                    ArticleMerge.overridesAfterEdit(before, article));
            db.update(TABLE, cv, "id = ?", new String[] { String.valueOf(article.getId()) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void delete(long id) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // The row is loaded before deleting it so that its origin and code are still known
            // afterwards. An id that does not exist is a no-op.
            ArticleRecord article = getById(id);
            if (article == null) {
                db.setTransactionSuccessful();
                return;
            }
            db.delete(TABLE, "id = ?", new String[] { String.valueOf(id) });
            // Odstranjen uvožen artikel se zabeleži, da ga naslednji uvoz
            // ne vrne na seznam.
            if (!article.isLocal()) {
                ContentValues cv = new ContentValues();
                cv.put("kind", SUPPRESSED_KIND);
                cv.put("code", article.getCode());
                cv.put("suppressed_at", Meta.now());
                // replace is SQLite's INSERT OR REPLACE, so if a uniqueness constraint conflicts,
                // the old suppression row is replaced instead of the insert failing.
                db.replace(SUPPRESSED, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void clearOverrides(long id) {
        // The origin condition means only imported rows are reset; a local or unknown id updates
        // no rows. This runs as a single statement without an explicit transaction.
        ContentValues cv = new ContentValues();
        cv.put("overridden_fields", "");
        database.writable().update(TABLE, cv, "id = ? AND origin = ?",
                new String[] { String.valueOf(id), "valrinia" });
    }

    /**
     * Returns one more than the largest ord, so new rows are appended at the end. Example: a
     * maximum of 7 gives 8.
     */
    private static int nextOrd(SQLiteDatabase db) {
        android.database.Cursor c = db.rawQuery("SELECT MAX(ord) FROM articles", null);
        try {
            return c.moveToFirst() ? c.getInt(0) + 1 : 0;
        } finally {
            c.close();
        }
    }

    /** Next free local code: one above the highest numeric tail of existing "L" codes. */
    private static String nextLocalCode(SQLiteDatabase db) {
        // SQLite's LIKE ignores ASCII case, so codes such as "l12" also come back here, but
        // numberOfLocalCode counts them as 0.
        android.database.Cursor c = db.query(TABLE, new String[]{"code"},
                "code LIKE ?", new String[]{LOCAL_CODE_PREFIX + "%"}, null, null, null);
        int max = 0;
        try {
            while (c.moveToNext()) {
                int n = numberOfLocalCode(c.getString(0));
                if (n > max) max = n;
            }
        } finally {
            c.close();
        }
        // With a maximum of 7 this gives "L0008". Four digits is only a minimum width, so 12345
        // gives "L12346". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, LOCAL_CODE_FORMAT, max + 1);
    }

    private static int numberOfLocalCode(String code) {
        // A null code, a code shorter than 2 characters or one without the prefix counts as 0. "L
        // 12" parses to 12 after trimming, "L12a" falls to 0, and "L-5" gives -5, which never
        // beats the starting maximum of 0.
        if (code == null || code.length() < 2 || !code.startsWith(LOCAL_CODE_PREFIX)) return 0;
        try {
            return Integer.parseInt(code.substring(LOCAL_CODE_PREFIX.length()).trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static final String LOCAL_CODE_PREFIX = "L";
    private static final String LOCAL_CODE_FORMAT = "L%04d";

    // ─── Queries ──────────────────────────────────────────────────────────

    @Override
    public List<String> distinctTaxRates() {
        // Rates are trimmed and de-duplicated in SQL, then sorted numerically when both values
        // parse through parsePrice and as strings otherwise. For example, "9.5" sorts before "22".
        List<String> out = new ArrayList<>();
        android.database.Cursor c = database.writable().rawQuery(
                "SELECT DISTINCT TRIM(tax_rate) FROM articles WHERE tax_rate IS NOT NULL AND TRIM(tax_rate) <> ''",
                null);
        try {
            while (c.moveToNext()) out.add(c.getString(0).trim());
        } finally { c.close(); }
        Collections.sort(out, new Comparator<String>() {
            @Override public int compare(String a, String b) {
                Double da = ArticleRowMapper.parsePrice(a);
                Double db = ArticleRowMapper.parsePrice(b);
                if (da != null && db != null) return da.compareTo(db);
                return a.compareTo(b);
            }
        });
        return out;
    }

    @Override
    public List<String> distinctUnits() {
        List<String> out = new ArrayList<>();
        // DISTINCT compares case-sensitively, so "kg" and "KG" both appear. COLLATE NOCASE only
        // makes the ordering ignore ASCII case.
        android.database.Cursor c = database.writable().rawQuery(
                "SELECT DISTINCT TRIM(unit) FROM articles WHERE unit IS NOT NULL" +
                " AND TRIM(unit) <> '' ORDER BY TRIM(unit) COLLATE NOCASE",
                null);
        try {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally { c.close(); }
        return out;
    }

    @Override
    public List<String> suppressedCodes() {
        List<String> out = new ArrayList<>();
        // Codes come back as stored and in no fixed order; replaceAll only uses them for lookups
        // in a set.
        android.database.Cursor c = database.writable().query(SUPPRESSED,
                new String[] { "code" }, "kind = ?", new String[] { SUPPRESSED_KIND },
                null, null, null);
        try {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally {
            c.close();
        }
        return out;
    }

    @Override
    public void deleteAll() {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // Clears only the articles table; suppressed codes and the import timestamp stay.
            db.delete(TABLE, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteImported() {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // Local rows stay, while imported rows go together with their corrections. Suppressed
            // codes are not touched.
            db.delete(TABLE, "origin = ?", new String[] { "valrinia" });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int count() {
        // Counts imported and local rows together.
        android.database.Cursor c = database.writable().rawQuery(
                "SELECT COUNT(*) FROM articles", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public int countImported() {
        android.database.Cursor c = database.writable().rawQuery(
                "SELECT COUNT(*) FROM articles WHERE origin = ?",
                new String[] { "valrinia" });
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public ArticleRecord getByCode(String code) {
        // Matches the code exactly, with no trimming or folding. When several rows match, first
        // returns the one with the lowest ord.
        return first("code = ?", code);
    }

    @Override
    public ArticleRecord getByBarcode(String barcode) {
        return first("barcode = ?", barcode);
    }

    @Override
    public ArticleRecord getById(long id) {
        List<ArticleRecord> rows = readAll(
                database.writable().query(TABLE, null, "id = ?",
                        new String[] { String.valueOf(id) }, null, null, null, "1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<ArticleRecord> getAll() {
        return readAll(database.writable().query(TABLE, null, null, null, null, null, "ord ASC"));
    }

    @Override
    public List<ArticleRecord> search(String query, int limit, int offset) {
        // A null or empty query folds to "", which every text contains, so every row matches. A
        // limit of 0 or less means no limit, and a negative offset counts as 0. Example: offset 2
        // and limit 3 skip two matches and return the next three.
        final String q = fold(query);
        List<ArticleRecord> out = new ArrayList<>();
        int skipped = 0;
        for (ArticleRecord a : getAll()) {
            if (!searchTextOf(a).contains(q)) continue;
            // Only matching rows count toward the offset.
            if (skipped++ < Math.max(0, offset)) continue;
            out.add(a);
            if (limit > 0 && out.size() >= limit) break;
        }
        return out;
    }

    @Override
    public String getImportedAt() {
        String v = Meta.get(database.writable(), "articles_imported_at");
        return v == null ? "" : v;
    }

    private ArticleRecord first(String selection, String arg) {
        // A null argument returns null without running a query.
        if (arg == null) return null;
        android.database.Cursor c = database.writable().query(TABLE, null, selection,
                new String[] { arg }, null, null, "ord ASC", "1");
        List<ArticleRecord> rows = readAll(c);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<ArticleRecord> readAll(android.database.Cursor c) {
        List<ArticleRecord> out = new ArrayList<>();
        try {
            while (c.moveToNext()) out.add(read(c));
        } finally {
            c.close();
        }
        return out;
    }

    private static ArticleRecord read(android.database.Cursor c) {
        ArticleRecord a = new ArticleRecord();
        // getColumnIndexOrThrow throws if a column is missing, so every cursor passed here must
        // select all columns, as the null projections do.
        a.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        a.setOrd(c.getInt(c.getColumnIndexOrThrow("ord")));
        a.setCode(c.getString(c.getColumnIndexOrThrow("code")));
        a.setName(c.getString(c.getColumnIndexOrThrow("name")));
        a.setPrice(c.getString(c.getColumnIndexOrThrow("price")));
        a.setBarcode(c.getString(c.getColumnIndexOrThrow("barcode")));
        a.setTaxRate(c.getString(c.getColumnIndexOrThrow("tax_rate")));
        a.setRazvrstitev(c.getString(c.getColumnIndexOrThrow("razvrstitev")));
        a.setUnit(c.getString(c.getColumnIndexOrThrow("unit")));
        a.setHasPrice(c.getInt(c.getColumnIndexOrThrow("has_price")) == 1);
        a.setOrigin(c.getString(c.getColumnIndexOrThrow("origin")));
        a.setOverriddenFields(c.getString(c.getColumnIndexOrThrow("overridden_fields")));
        return a;
    }

    private static String searchTextOf(ArticleRecord a) {
        // Null fields join in as the text "null", so a query of "null" matches rows with a missing
        // name, code or barcode.
        return fold(a.getName() + " " + a.getCode() + " " + a.getBarcode());
    }

    /**
     * Folds a string for substring search. Lowercases and strips the
     * Slavic diacritics č, ć, š, ž and đ so "cesnja" matches "češnja".
     * Other accents are left intact.
     */
    static String fold(String s) {
        if (s == null) return "";
        // Locale.ROOT stops locale-specific lowercasing, such as the Turkish dotless i, and
        // capital Č, Š and so on are lowercased before the switch folds them.
        s = s.toLowerCase(java.util.Locale.ROOT);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case 'č': case 'ć': sb.append('c'); break;
                case 'š': sb.append('s'); break;
                case 'ž': sb.append('z'); break;
                case 'đ': sb.append('d'); break;
                default:  sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The column order matches the parameter indices 1 to 11 used in bind. id is left out so
     * SQLite assigns it.
     */
    private static final String INSERT_SQL =
            "INSERT INTO articles " +
            "(ord, code, name, price, barcode, tax_rate, razvrstitev, unit, has_price, " +
            "origin, overridden_fields) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?)";
}

/*
 * Keeps partners in an SQLite table and reconciles them with imports from Valrinia. replaceAll
 * merges an incoming list with locally edited imported rows, suppressed codes and device-created
 * partners through PartnerMerge, then writes the result in one transaction and retires what the
 * import no longer carries. Retiring, shared by replaceAll, delete and deleteImported, deletes a
 * row only when no order points at it and otherwise sets deactivated, so orders keep a valid
 * partner_id. Edits record overridden fields, and deleting an imported partner records a
 * suppressed code; replaceAll passes both to the merge. Every row read goes through readAll and
 * read, which close the cursor.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Partners in the "partners" table, with origin "valrinia" for imported rows and "local" for rows
 * created here. Deactivated rows are hidden from counts, getAll and search, but getByCode and
 * getById still return them.
 */
class PartnerStoreSql implements PartnerStore {
    private static final String TABLE = "partners";
    private static final String SUPPRESSED = "suppressed";
    private static final String SUPPRESSED_KIND = "partner";
    /**
     * WHERE clause shared by count, countImported and getAll; search inherits it through getAll.
     */
    private static final String VISIBLE = "deactivated = 0";

    /** Codes handed out to partners created on this device. */
    private static final String LOCAL_CODE_PREFIX = "P";
    /**
     * Four digits, zero-padded: 7 becomes "P0007"; numbers past 9999 simply print more digits,
     * e.g. "P10000".
     */
    private static final String LOCAL_CODE_FORMAT = "P%04d";

    private final Database database;

    PartnerStoreSql(Context context) {
        database = Database.get(context);
    }

    /** Imports Valrinia's partners, keeping local overrides, suppressed codes and local partners in mind. */
    @Override
    public void replaceAll(List<PartnerRecord> incoming) {
        // An empty or missing list changes nothing, so an empty import never retires the imported
        // partners.
        if (incoming == null || incoming.isEmpty()) {
            return;
        }
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // All reads happen inside the transaction, so the merge sees the same rows that the
            // writes below change.
            Map<String, PartnerRecord> local = overriddenByCode(db);
            Set<String> deleted = new HashSet<>(suppressedCodes());
            Map<String, Long> existing = valriniaIdsByCode(db);
            List<PartnerRecord> standalone = localRows(db);
            Set<String> imported = new HashSet<>();
            // existing stays keyed by raw code for the id lookups below, while this set holds
            // trimmed codes for comparison with local codes.
            for (String code : existing.keySet()) {
                imported.add(PartnerMerge.trimmed(code));
            }
            Map<String, PartnerRecord> standaloneByCode = new HashMap<>();
            for (PartnerRecord record : standalone) {
                String code = PartnerMerge.trimmed(record.getCode());
                // Local partners are left out when their code is blank, already held by an
                // imported row, or seen earlier; localRows lists active rows first, so of two
                // local rows sharing a code the active one, then the lower ord, is kept.
                if (!code.isEmpty() && !imported.contains(code) && !standaloneByCode.containsKey(code)) {
                    standaloneByCode.put(code, record);
                }
            }
            List<PartnerRecord> merged = PartnerMerge.importedRows(incoming, local, deleted, standaloneByCode);

            // Merged rows reuse the ids of known imported partners; imported partners missing
            // from the file are retired afterwards.
            Set<String> wrote = new HashSet<>();
            Set<Long> absorbed = new HashSet<>();
            for (PartnerRecord record : merged) {
                wrote.add(PartnerMerge.trimmed(record.getCode()));
                ContentValues values = imported(record);
                // Removing each match as it is used leaves in existing only imported partners
                // absent from merged, which are retired after the loop. The lookup uses the raw
                // code, so it only hits when the merged code equals the stored one character for
                // character.
                Long id = existing.remove(record.getCode());
                if (id == null && record.getId() > 0) {
                    // A local partner under a code Valrinia now imports keeps its row.
                    id = record.getId();
                    absorbed.add(id);
                }
                if (id == null) {
                    // Both paths write deactivated = 0 through imported(), so a reused row that
                    // had been deactivated becomes visible again.
                    db.insert(TABLE, null, values);
                } else {
                    db.update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
                }
            }
            retire(db, existing.values());

            // Other local partners whose codes now come from Valrinia are retired.
            List<Long> replaced = new ArrayList<>();
            // standalone was read before any write, so its ids and codes are those from before
            // this import; rows absorbed above were already rewritten and are skipped.
            for (PartnerRecord record : standalone) {
                if (absorbed.contains(record.getId())) {
                    continue;
                }
                if (wrote.contains(PartnerMerge.trimmed(record.getCode()))) {
                    replaced.add(record.getId());
                }
            }
            retire(db, replaced);

            // Rows whose origin is local are renumbered to follow the imported ones, deactivated
            // ones included, keeping their previous ord order: with 120 merged rows they take ord
            // 120, 121 and so on.
            int ord = merged.size();
            for (long id : idsOf(db, "origin = ?", "local")) {
                ContentValues values = new ContentValues();
                values.put("ord", ord++);
                db.update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
            }

            // Stamped only when the whole import gets this far; any exception skips
            // setTransactionSuccessful, and endTransaction then rolls every change back.
            Meta.markImported(db, "partners_imported_at");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** A partner no order refers to is deleted; one already on an order is only deactivated. */
    private static void retire(SQLiteDatabase db, Iterable<Long> ids) {
        for (long id : ids) {
            String[] args = new String[]{String.valueOf(id)};
            // The delete succeeds only when no order references the id, and gone is then 1. When
            // it is 0, the row stays with deactivated = 1 so orders still resolve their partner;
            // an id that no longer exists also gives 0, and the update then touches nothing.
            int gone = db.delete(TABLE,
                "id = ? AND id NOT IN (SELECT partner_id FROM orders WHERE partner_id IS NOT NULL)",
                args);
            if (gone == 0) {
                ContentValues values = new ContentValues();
                values.put("deactivated", 1);
                db.update(TABLE, values, "id = ?", args);
            }
        }
    }

    /** Column values of a merged imported row. */
    private static ContentValues imported(PartnerRecord record) {
        ContentValues values = new ContentValues();
        values.put("ord", record.getOrd());
        values.put("code", record.getCode());
        values.put("name", record.getName());
        values.put("street", record.getStreet());
        values.put("post_code", record.getPostCode());
        values.put("city", record.getCity());
        values.put("phone", record.getPhone());
        values.put("fax", record.getFax());
        values.put("contact", record.getContact());
        values.put("email", record.getEmail());
        values.put("vat_id", record.getVatId());
        values.put("tax_number", record.getTaxNumber());
        values.put("vat_liable", record.isVatLiable() ? 1 : 0);
        values.put("registration_number", record.getRegistrationNumber());
        values.put("eslog_exchange", record.getEslogExchange());
        values.put("eslog_barcodes", record.getEslogBarcodes());
        values.put("origin", record.getOrigin());
        values.put("overridden_fields", record.getOverriddenFields());
        values.put("deactivated", 0);
        return values;
    }

    private static Map<String, PartnerRecord> overriddenByCode(SQLiteDatabase db) {
        Map<String, PartnerRecord> result = new HashMap<>();
        // Only imported rows carrying at least one override are loaded, keyed by raw code and read
        // in ord order, so when two share a code put keeps the later one.
        Cursor cursor = db.query(TABLE, null, "origin = ? AND overridden_fields <> ''",
            new String[]{"valrinia"}, null, null, "ord ASC");
        for (PartnerRecord partner : readAll(cursor)) {
            result.put(partner.getCode(), partner);
        }
        return result;
    }

    private static Map<String, Long> valriniaIdsByCode(SQLiteDatabase db) {
        Map<String, Long> result = new HashMap<>();
        Cursor cursor = db.query(TABLE, new String[]{"code", "id"}, "origin = ?",
            new String[]{"valrinia"}, null, null, null);
        try {
            // One id per code; when codes repeat, the row read last is kept.
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getLong(1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static List<PartnerRecord> localRows(SQLiteDatabase db) {
        return readAll(db.query(TABLE, null, "origin = ?",
            new String[]{"local"}, null, null, "deactivated ASC, ord ASC"));
    }

    private static List<Long> idsOf(SQLiteDatabase db, String where, String origin) {
        List<Long> ids = new ArrayList<>();
        // where must hold exactly one placeholder, which origin fills.
        Cursor cursor = db.query(TABLE, new String[]{"id"}, where, new String[]{origin}, null, null, "ord ASC");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    @Override
    public long insert(PartnerRecord record) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // The record's own ord and code are ignored: the new row sorts after every existing
            // row, deactivated ones included, and gets a fresh local code.
            values.put("ord", nextOrd(db));
            values.put("code", nextLocalCode(db));
            putEditableColumns(values, record);
            // A local partner starts without e-SLOG data.
            values.put("eslog_exchange", "");
            values.put("eslog_barcodes", "");
            values.put("origin", "local");
            values.put("overridden_fields", "");
            // The new row id; SQLiteDatabase.insert returns -1 when the insert fails.
            long id = db.insert(TABLE, null, values);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void update(PartnerRecord record) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // Read before writing so the override list can compare old and new values; an unknown
            // id commits with no change.
            PartnerRecord before = getById(record.getId());
            if (before == null) {
                db.setTransactionSuccessful();
                return;
            }
            ContentValues values = new ContentValues();
            // Only the editable columns and the override list change; code, origin, ord,
            // deactivated and e-SLOG data keep their stored values.
            putEditableColumns(values, record);
            values.put("overridden_fields", PartnerMerge.overridesAfterEdit(before, record));
            db.update(TABLE, values, "id = ?", new String[]{String.valueOf(record.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Shared by insert and update; code and e-SLOG data are never taken from the record here.
     */
    private static void putEditableColumns(ContentValues values, PartnerRecord record) {
        values.put("name", record.getName());
        values.put("street", record.getStreet());
        values.put("post_code", record.getPostCode());
        values.put("city", record.getCity());
        values.put("phone", record.getPhone());
        values.put("fax", record.getFax());
        values.put("contact", record.getContact());
        values.put("email", record.getEmail());
        values.put("vat_id", record.getVatId());
        values.put("tax_number", record.getTaxNumber());
        values.put("vat_liable", record.isVatLiable() ? 1 : 0);
        values.put("registration_number", record.getRegistrationNumber());
    }

    @Override
    public void delete(long id) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            PartnerRecord record = getById(id);
            if (record == null) {
                db.setTransactionSuccessful();
                return;
            }
            // An imported partner's code is remembered as suppressed, so the next import
            // does not bring it back.
            if (!record.isLocal()) {
                // replace inserts the row, or replaces a row it conflicts with, instead of failing
                // on a constraint.
                ContentValues tombstone = new ContentValues();
                tombstone.put("kind", SUPPRESSED_KIND);
                tombstone.put("code", record.getCode());
                tombstone.put("suppressed_at", Meta.now());
                db.replace(SUPPRESSED, null, tombstone);
            }
            // The row itself then takes the usual way: deleted when unused, deactivated when an
            // order refers to it.
            retire(db, Collections.singletonList(id));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void clearOverrides(long id) {
        // Limited to imported rows; for a local or unknown id nothing changes. The next import
        // then overwrites every field from Valrinia.
        ContentValues values = new ContentValues();
        values.put("overridden_fields", "");
        database.writable().update(TABLE, values, "id = ? AND origin = ?",
            new String[]{String.valueOf(id), "valrinia"});
    }

    @Override
    public List<String> suppressedCodes() {
        List<String> codes = new ArrayList<>();
        // Codes come back as stored, untrimmed; replaceAll puts them into a set for the merge.
        Cursor cursor = database.writable().query(SUPPRESSED, new String[]{"code"},
            "kind = ?", new String[]{SUPPRESSED_KIND}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return codes;
    }

    private static int nextOrd(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT MAX(ord) FROM " + TABLE, null);
        try {
            // MAX covers every row, deactivated included, so the new partner sorts after all of
            // them.
            return cursor.moveToFirst() ? cursor.getInt(0) + 1 : 0;
        } finally {
            cursor.close();
        }
    }

    /** The next free local code, one above the highest local number in use. */
    private static String nextLocalCode(SQLiteDatabase db) {
        int highest = 0;
        // LIKE matches codes of any origin and state; numberOfLocalCode then counts only an
        // upper-case P followed by a number. Example: with P0007 and P0012 in use the result is
        // "P0013"; with none, "P0001".
        Cursor cursor = db.query(TABLE, new String[]{"code"}, "code LIKE ?", new String[]{LOCAL_CODE_PREFIX + "%"},
            null, null, null);
        try {
            while (cursor.moveToNext()) {
                int number = numberOfLocalCode(cursor.getString(0));
                if (number > highest) {
                    highest = number;
                }
            }
        } finally {
            cursor.close();
        }
        return String.format(Locale.US, LOCAL_CODE_FORMAT, highest + 1);
    }

    private static int numberOfLocalCode(String code) {
        // Null, one-character or other codes count as 0, as do codes whose rest is not a whole
        // number, such as "PA12"; spaces after the prefix are trimmed, so "P 12" gives 12.
        if (code == null || code.length() < 2 || !code.startsWith(LOCAL_CODE_PREFIX)) {
            return 0;
        }
        try {
            return Integer.parseInt(code.substring(LOCAL_CODE_PREFIX.length()).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void deleteImported() {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // Covers every imported row, already deactivated ones too; suppressed codes and local
            // partners are left alone.
            retire(db, idsOf(db, "origin = ?", "valrinia"));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int count() {
        Cursor cursor = database.writable().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + VISIBLE, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public int countImported() {
        Cursor cursor = database.writable().rawQuery("SELECT COUNT(*) FROM " + TABLE
            + " WHERE origin = ? AND " + VISIBLE, new String[]{"valrinia"});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Finds a partner by its trimmed code; deactivated partners are found too. */
    @Override
    public PartnerRecord getByCode(String code) {
        // The argument is trimmed but stored codes are compared as they are; with duplicates the
        // row of lowest ord is returned.
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        Cursor cursor = database.writable().query(TABLE, null, "code = ?", new String[]{code.trim()},
            null, null, "ord ASC", "1");
        List<PartnerRecord> rows = readAll(cursor);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public PartnerRecord getById(long id) {
        Cursor cursor = database.writable().query(TABLE, null, "id = ?", new String[]{String.valueOf(id)},
            null, null, null, "1");
        List<PartnerRecord> rows = readAll(cursor);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Long idOfCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        // Same matching as getByCode, reading only the id; null when no row matches.
        Cursor cursor = database.writable().query(TABLE, new String[]{"id"}, "code = ?", new String[]{code.trim()},
            null, null, "ord ASC", "1");
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public List<PartnerRecord> getAll() {
        // Only rows with deactivated = 0, in ord order.
        return readAll(database.writable().query(TABLE, null, VISIBLE, null, null, null, "ord ASC"));
    }

    @Override
    public List<PartnerRecord> search(String filter, int max) {
        // Visible partners are scanned in ord order; name, code and tax number are joined with
        // spaces and folded like the filter before the substring test.
        String needle = ArticleStoreSql.fold(filter);
        List<PartnerRecord> result = new ArrayList<>();
        for (PartnerRecord partner : getAll()) {
            String haystack = ArticleStoreSql.fold(partner.getName() + " " + partner.getCode() + " "
                + partner.getTaxNumber());
            if (!haystack.contains(needle)) {
                continue;
            }
            result.add(partner);
            // A max of 0 or less means no limit.
            if (max > 0 && result.size() >= max) {
                break;
            }
        }
        return result;
    }

    @Override
    public String getImportedAt() {
        String importedAt = Meta.get(database.writable(), "partners_imported_at");
        // Empty text when no import has been stamped yet.
        return importedAt == null ? "" : importedAt;
    }

    private static List<PartnerRecord> readAll(Cursor cursor) {
        List<PartnerRecord> result = new ArrayList<>();
        try {
            // Closes the cursor in every case, so callers pass a fresh query and never close it
            // themselves.
            while (cursor.moveToNext()) {
                result.add(read(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static PartnerRecord read(Cursor cursor) {
        PartnerRecord record = new PartnerRecord();
        record.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        record.setOrd(cursor.getInt(cursor.getColumnIndexOrThrow("ord")));
        record.setCode(cursor.getString(cursor.getColumnIndexOrThrow("code")));
        record.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        record.setStreet(cursor.getString(cursor.getColumnIndexOrThrow("street")));
        record.setPostCode(cursor.getString(cursor.getColumnIndexOrThrow("post_code")));
        record.setCity(cursor.getString(cursor.getColumnIndexOrThrow("city")));
        record.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
        record.setFax(cursor.getString(cursor.getColumnIndexOrThrow("fax")));
        record.setContact(cursor.getString(cursor.getColumnIndexOrThrow("contact")));
        record.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
        record.setVatId(cursor.getString(cursor.getColumnIndexOrThrow("vat_id")));
        record.setTaxNumber(cursor.getString(cursor.getColumnIndexOrThrow("tax_number")));
        // Only 1 reads as liable, matching the 1 or 0 that imported() and putEditableColumns
        // write.
        record.setVatLiable(cursor.getInt(cursor.getColumnIndexOrThrow("vat_liable")) == 1);
        record.setRegistrationNumber(cursor.getString(cursor.getColumnIndexOrThrow("registration_number")));
        record.setEslogExchange(cursor.getString(cursor.getColumnIndexOrThrow("eslog_exchange")));
        record.setEslogBarcodes(cursor.getString(cursor.getColumnIndexOrThrow("eslog_barcodes")));
        record.setOrigin(cursor.getString(cursor.getColumnIndexOrThrow("origin")));
        record.setOverriddenFields(cursor.getString(cursor.getColumnIndexOrThrow("overridden_fields")));
        return record;
    }
}

/*
 * Keeps operators and their withheld permissions in the operators and operator_restrictions tables
 * of the shared database, and reads them back as OperatorRecord objects sorted by origin and then
 * ord. Only records marked local can be written through insert and update, and delete only removes
 * rows whose origin is local. Imported operators change through replaceAll, which matches each
 * incoming username to an existing imported row or an adoptable local row, and retires imported
 * rows the import no longer delivers. Changes that touch both tables run in one transaction.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQLite {@link OperatorStore}: operators and their withheld permissions live in the shared database.
 *
 * <p>The import replaces the Valrinia-origin rows; only {@code local} rows can be written directly.
 */
class OperatorStoreSql implements OperatorStore {

    private static final String TABLE = "operators";
    private static final String RESTRICTIONS = "operator_restrictions";

    /**
     * Obtained once from Database.get; every query, reads included, goes through its writable()
     * handle.
     */
    private final Database database;

    OperatorStoreSql(Context context) {
        this.database = Database.get(context);
    }

    @Override
    public List<OperatorRecord> getAll() {
        // A null selection reads every row, local and imported, deactivated or not.
        return read(null, null);
    }

    @Override
    public List<OperatorRecord> getActive() {
        return read("deactivated = 0", null);
    }

    @Override
    public void setDeactivated(String username, boolean deactivated) {
        ContentValues values = new ContentValues();
        values.put("deactivated", deactivated ? 1 : 0);
        database.writable().update(TABLE, values, "username = ?", new String[]{username});
    }

    @Override
    public void setName(String username, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        database.writable().update(TABLE, values, "username = ?", new String[]{username});
    }

    @Override
    public void setPassword(String username, String password) {
        ContentValues values = new ContentValues();
        // A null or empty password clears both password columns instead of storing anything.
        if (password == null || password.isEmpty()) {
            values.putNull("password_hash");
            values.putNull("password_clear");
        } else {
            values.put("password_hash", PasswordHash.of(password));
            values.put("password_clear", password);
        }
        // An unknown username matches no row, so the update changes nothing and raises nothing.
        database.writable().update(TABLE, values, "username = ?", new String[]{username});
    }

    @Override
    public Long idOf(String taxNumber, String username) {
        // Lookup is by tax number first. The username is used only when no row has that tax
        // number, or when the tax number is null or blank, since firstId returns null for those.
        // Example: taxNumber "" with username "ana" searches by username only.
        Long byTaxNumber = firstId("tax_number = ?", taxNumber);
        return byTaxNumber != null ? byTaxNumber : firstId("username = ?", username);
    }

    @Override
    public OperatorRecord findActive(String username) {
        // Blank input returns null before any query runs.
        if (username == null || username.trim().isEmpty()) {
            return null;
        }
        // With % and _ escaped, LIKE compares the whole trimmed name literally, but SQLite's LIKE
        // ignores ASCII letter case by default, so " Ana " finds "ana". When several rows match,
        // the first in origin-then-ord order wins.
        List<OperatorRecord> found = read("deactivated = 0 AND username LIKE ? ESCAPE '\\'",
                new String[]{escapeLike(username.trim())});
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public boolean verifyLocalPassword(String username, String candidate) {
        OperatorRecord operator = findActive(username);
        // An unknown or deactivated operator fails without the candidate being checked.
        return operator != null && PasswordHash.matches(candidate, operator.getPasswordHash());
    }

    /* ============================ maintenance =========================== */

    @Override
    public int count() {
        Cursor cursor = database.writable().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public long insert(OperatorRecord operator) {
        // Throws before anything is written when the record is not local.
        requireLocal(operator);
        ContentValues values = new ContentValues();
        // The next ord is computed over all rows, imported ones included.
        values.put("ord", nextLocalOrd());
        values.put("username", operator.getUsername());
        values.put("name", operator.getNameOrNull());
        values.put("deactivated", operator.isDeactivated() ? 1 : 0);
        values.put("password_hash", operator.getPasswordHash());
        values.put("password_clear", operator.getPassword());
        values.put("tax_number", operator.getTaxNumber());
        values.put("is_admin", operator.isAdmin() ? 1 : 0);
        values.put("origin", "local");
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return database.writable().insert(TABLE, null, values);
    }

    @Override
    public void update(OperatorRecord operator) {
        requireLocal(operator);
        ContentValues values = new ContentValues();
        values.put("username", operator.getUsername());
        values.put("name", operator.getNameOrNull());
        values.put("deactivated", operator.isDeactivated() ? 1 : 0);
        values.put("tax_number", operator.getTaxNumber());
        values.put("is_admin", operator.isAdmin() ? 1 : 0);
        // The stored password is only replaced when the record carries a hash.
        if (operator.getPasswordHash() != null) {
            values.put("password_hash", operator.getPasswordHash());
            values.put("password_clear", operator.getPassword());
        }
        // Rows are matched by id, so the username itself may change here. Ord and origin stay as
        // stored.
        database.writable().update(TABLE, values, "id = ?", new String[]{String.valueOf(operator.getId())});
    }

    @Override
    public Set<String> getWithheldPermissions(long operatorId) {
        // Keeps the cursor's order; duplicate permission rows collapse to one entry.
        Set<String> withheld = new LinkedHashSet<>();
        Cursor cursor = database.writable().query(RESTRICTIONS, new String[]{"permission"},
                "operator_id = ?", new String[]{String.valueOf(operatorId)}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                withheld.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return withheld;
    }

    @Override
    public void setWithheldPermissions(long operatorId, Set<String> withheld) {
        SQLiteDatabase db = database.writable();
        // Delete and re-insert share one transaction, so a failure midway leaves the previous set
        // in place.
        db.beginTransaction();
        try {
            deleteRestrictions(db, operatorId);
            // A null set simply clears all restrictions of the operator.
            if (withheld != null) {
                for (String permission : withheld) {
                    ContentValues values = new ContentValues();
                    values.put("operator_id", operatorId);
                    values.put("permission", permission);
                    db.insert(RESTRICTIONS, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // If setTransactionSuccessful was not reached, endTransaction rolls back everything
            // above.
            db.endTransaction();
        }
    }

    private static void deleteRestrictions(SQLiteDatabase db, long operatorId) {
        db.delete(RESTRICTIONS, "operator_id = ?", new String[]{String.valueOf(operatorId)});
    }

    @Override
    public void delete(long id) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // The origin condition makes deleting an imported row a no-op. Restrictions are
            // removed only when an operator row was actually deleted, so an imported operator
            // keeps its permissions.
            int removed = db.delete(TABLE, "id = ? AND origin = ?",
                    new String[]{String.valueOf(id), "local"});
            if (removed > 0) {
                deleteRestrictions(db, id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean hasIssuedDocuments(long id) {
        // Any order row that references the id counts; LIMIT 1 stops at the first one.
        Cursor cursor = database.writable().rawQuery(
                "SELECT 1 FROM orders WHERE operator_id = ? LIMIT 1",
                new String[]{String.valueOf(id)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean usernameTaken(String username, long exceptId) {
        // Blank usernames never count as taken.
        if (username == null || username.trim().isEmpty()) {
            return false;
        }
        Cursor cursor = database.writable().rawQuery(
                "SELECT 1 FROM " + TABLE + " WHERE username LIKE ? ESCAPE '\\' AND id <> ? LIMIT 1",
                new String[]{escapeLike(username.trim()), String.valueOf(exceptId)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private static String escapeLike(String value) {
        // The backslash must be escaped first, or the backslashes added for % and _ would be
        // doubled again. Example: a_b% becomes a\_b\%.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static void requireLocal(OperatorRecord operator) {
        if (!operator.isLocal()) {
            throw new IllegalArgumentException("Only a local operator can be written; "
                    + "Valrinia's are replaced by the import");
        }
    }

    @Override
    public void replaceAll(List<OperatorRecord> imported) {
        SQLiteDatabase db = database.writable();
        db.beginTransaction();
        try {
            // Maps username to id for each imported-origin row. Entries are removed as they are
            // matched, so what remains after the loop are the rows this import no longer delivers.
            Map<String, Long> existing = valriniaRows(db);

            // An imported username without a Valrinia row of its own may take over a local row.
            Map<String, Long> adopted = OperatorMerge.adoptions(imported, existing.keySet(), localRowsByPreference(db));

            for (OperatorRecord operator : imported) {
                ContentValues values = new ContentValues();
                values.put("ord", operator.getOrd());
                values.put("username", operator.getUsername());
                values.put("tax_number", operator.getTaxNumber());
                values.put("is_admin", operator.isAdmin() ? 1 : 0);
                // Both matched and adopted rows are switched to the imported origin, so an adopted
                // row stops counting as local.
                values.put("origin", "valrinia");

                // Each match is removed from the map. A second imported record with the same
                // username therefore falls through to adoption or to a fresh insert.
                Long id = existing.remove(operator.getUsername());
                if (id == null) {
                    id = adopted.get(operator.getUsername());
                }
                if (id == null) {
                    // Only a new row takes the imported name.
                    values.put("name", operator.getNameOrNull());
                    db.insert(TABLE, null, values);
                } else {
                    // Existing and adopted rows keep their name, status and password.
                    db.update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
                }
            }

            // Runs after the loop so that only unmatched imported rows are retired; local rows
            // never reach it.
            retire(db, existing.values());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes rows that a re-import no longer delivers; a row still referenced by an order is
     * deactivated instead.
     */
    private static void retire(SQLiteDatabase db, Iterable<Long> stale) {
        for (Long id : stale) {
            String[] where = new String[]{String.valueOf(id)};
            // The NOT IN guard blocks deleting a row that an order references. The IS NOT NULL
            // filter is needed because NOT IN against a subquery containing NULL matches nothing,
            // and that would block every delete.
            int removed = db.delete(TABLE, "id = ? AND id NOT IN "
                    + "(SELECT operator_id FROM orders WHERE operator_id IS NOT NULL)", where);
            if (removed > 0) {
                deleteRestrictions(db, id);
            }
            // Here removed is 0 when orders still reference the row. The row is kept, deactivated,
            // and its restrictions stay.
            if (removed == 0) {
                ContentValues values = new ContentValues();
                values.put("deactivated", 1);
                db.update(TABLE, values, "id = ?", where);
            }
        }
    }

    /**
     * Local operators, active ones first and then by ord, as candidates for adoption by the import.
     */
    private static List<OperatorRecord> localRowsByPreference(SQLiteDatabase db) {
        List<OperatorRecord> local = new ArrayList<>();
        Cursor cursor = db.query(TABLE, new String[]{"id", "ord", "username"}, "origin = ?",
                new String[]{"local"}, null, null, "deactivated ASC, ord ASC");
        try {
            while (cursor.moveToNext()) {
                // Only id, ord and username are read; the rest stays at defaults.
                local.add(OperatorRecord.stored(cursor.getLong(0), cursor.getInt(1),
                        cursor.getString(2), null, null, false, "local"));
            }
        } finally {
            cursor.close();
        }
        return local;
    }

    private static Map<String, Long> valriniaRows(SQLiteDatabase db) {
        Map<String, Long> rows = new HashMap<>();
        Cursor cursor = db.query(TABLE, new String[]{"username", "id"}, "origin = ?",
                new String[]{"valrinia"}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // If several imported rows share a username, only the last id read is kept. The
                // other rows are then neither matched nor retired.
                rows.put(cursor.getString(0), cursor.getLong(1));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * One past the highest ord of any operator, or 0 when there are none.
     */
    private int nextLocalOrd() {
        // COALESCE turns an empty table's NULL maximum into -1, so the result is 0. With ords 0 to
        // 4, the result is 5.
        Cursor cursor = database.writable().rawQuery("SELECT COALESCE(MAX(ord), -1) + 1 FROM " + TABLE, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private List<OperatorRecord> read(String selection, String[] args) {
        List<OperatorRecord> result = new ArrayList<>();
        Cursor cursor = database.writable().query(TABLE, null, selection, args, null, null,
                "origin ASC, ord ASC");
        try {
            while (cursor.moveToNext()) {
                // Columns are looked up by name because the query selects all of them;
                // getColumnIndexOrThrow fails if the schema lacks one.
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                int ord = cursor.getInt(cursor.getColumnIndexOrThrow("ord"));
                String username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                String hash = cursor.getString(cursor.getColumnIndexOrThrow("password_hash"));
                String taxNumber = cursor.getString(cursor.getColumnIndexOrThrow("tax_number"));
                boolean admin = cursor.getInt(cursor.getColumnIndexOrThrow("is_admin")) == 1;
                String origin = cursor.getString(cursor.getColumnIndexOrThrow("origin"));

                OperatorRecord operator = OperatorRecord.stored(id, ord, username, hash, taxNumber, admin, origin);
                // Name, stored clear password and deactivated flag are not constructor arguments,
                // so they are set after construction.
                operator.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                operator.setStoredPassword(cursor.getString(cursor.getColumnIndexOrThrow("password_clear")));
                operator.setDeactivated(cursor.getInt(cursor.getColumnIndexOrThrow("deactivated")) == 1);
                result.add(operator);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private Long firstId(String where, String value) {
        // Null or blank values return null without querying, which lets idOf fall through to the
        // username.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        Cursor cursor = database.writable().query(TABLE, new String[]{"id"}, where,
                new String[]{value.trim()}, null, null, "ord ASC", "1");
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }
}

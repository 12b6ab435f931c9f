/*
 * Stores named text fields grouped by kind in one table and keeps their order through sort_order.
 * get returns a kind's fields in saved order, with null values turned into empty strings. save
 * replaces all rows of a kind in one transaction.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

class DocumentTextStoreSql implements DocumentTextStore {

    private static final String TABLE = "document_texts";

    private final Database database;

    DocumentTextStoreSql(Context context) {
        this.database = Database.get(context);
    }

    private SQLiteDatabase db() {
        return database.writable();
    }

    @Override
    public Map<String, String> get(String kind) {
        Map<String, String> values = new LinkedHashMap<>();
        Cursor cursor = db().query(TABLE, new String[] {"field", "value"}, "kind = ?",
                new String[] {kind}, null, null, "sort_order ASC, field ASC");
        try {
            while (cursor.moveToNext()) {
                // A null stored value is returned as "", so callers never see null values.
                values.put(cursor.getString(0), cursor.getString(1) == null ? "" : cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    @Override
    public void save(String kind, Map<String, String> values) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Removing the kind's rows first makes save a replace, and a null or empty map leaves
            // the kind with no rows.
            db.delete(TABLE, "kind = ?", new String[] {kind});
            int order = 0;
            if (values != null) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    // Null keys are skipped and do not use up an order slot.
                    if (entry.getKey() == null) {
                        continue;
                    }
                    ContentValues row = new ContentValues();
                    row.put("kind", kind);
                    row.put("field", entry.getKey());
                    row.put("value", entry.getValue() == null ? "" : entry.getValue());
                    // Order follows the map's iteration order, which a LinkedHashMap keeps and a
                    // HashMap does not.
                    row.put("sort_order", order++);
                    db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}

/*
 * Reads and writes the payment method list in the payment_methods table, and counts unexported
 * orders that used a given method. getAll returns rows ordered by sort_order, then id. add places
 * each new row after the current highest sort_order, using nextSortOrder. update and setEnabled
 * change only their own columns, so a method keeps its position. Every query closes its cursor in
 * a finally block, even when reading fails.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.payment_methods.PaymentMethod;

/**
 * PaymentMethodStore on SQLite: the {@code payment_methods} roster.
 * Order rides {@code sort_order} (insertion order).
 */
class PaymentMethodStoreSql implements PaymentMethodStore {

    private static final String TABLE = "payment_methods";

    private final Database database;

    PaymentMethodStoreSql(Context context) {
        database = Database.get(context);
    }

    private SQLiteDatabase db() { return database.writable(); }

    @Override
    public List<PaymentMethod> getAll() {
        List<PaymentMethod> result = new ArrayList<>();
        // The column order here fixes the cursor indexes 0 to 3 read below. Sorting by id as well
        // settles ties between equal sort_order values.
        Cursor c = db().query(TABLE,
                new String[]{"id", "name", "valrinia_code", "enabled"},
                null, null, null, null, "sort_order ASC, id ASC");
        try {
            while (c.moveToNext()) {
                // enabled is stored as an integer, and any nonzero value reads as true.
                result.add(new PaymentMethod(c.getLong(0), c.getString(1),
                        c.getString(2), c.getInt(3) != 0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    @Override
    public long add(String name, String valriniaCode, boolean enabled) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("valrinia_code", valriniaCode);
        cv.put("enabled", enabled ? 1 : 0);
        // The next position comes from a separate query before the insert. insertOrThrow throws
        // when the row is rejected, rather than returning -1.
        cv.put("sort_order", nextSortOrder());
        return db().insertOrThrow(TABLE, null, cv);
    }

    @Override
    public void update(PaymentMethod method) {
        ContentValues cv = new ContentValues();
        cv.put("name", method.name);
        cv.put("valrinia_code", method.valriniaCode);
        cv.put("enabled", method.enabled ? 1 : 0);
        // Rows are matched by id. If no row has that id, nothing changes and no error is raised.
        db().update(TABLE, cv, "id = ?", new String[]{String.valueOf(method.id)});
    }

    @Override
    public void setEnabled(long id, boolean enabled) {
        ContentValues cv = new ContentValues();
        cv.put("enabled", enabled ? 1 : 0);
        db().update(TABLE, cv, "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public void delete(long id) {
        db().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public int unexportedOrdersPaidWith(String methodName) {
        // Payments are matched by the method name stored in order_payments, not by id. COUNT(*)
        // counts matching payment rows, so an unexported order with two payments by this method
        // adds 2.
        Cursor c = db().rawQuery(
                "SELECT COUNT(*) FROM order_payments p"
                        + " JOIN orders o ON o.id = p.order_id"
                        + " WHERE p.method = ? AND o.exported = 0",
                new String[]{methodName});
        try {
            // An empty cursor gives 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private int nextSortOrder() {
        // COALESCE turns an empty table's NULL maximum into -1, so the first row gets 0. If the
        // current maximum is 4, the result is 5.
        Cursor c = db().rawQuery(
                "SELECT COALESCE(MAX(sort_order), -1) + 1 FROM payment_methods", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}

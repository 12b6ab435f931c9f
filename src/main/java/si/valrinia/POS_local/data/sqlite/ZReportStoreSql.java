/*
 * Keeps Z-reports in the z_reports table and links orders to them. pending() builds an unsaved
 * report for the current year's orders that have no z_report_id yet, giving it the next number and
 * the number range of each document type. createNext() saves that report and stamps those orders
 * with its id in one transaction, so a failure leaves neither the row nor the stamps. getAll()
 * lists this year's reports, newest first, and fills each report's ranges from its stamped orders.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * SQL implementation of the Z-report store. The number runs per business year and only counts up;
 * a report covers the orders of the year that have no report yet, and they are stamped with the
 * report's id when it is created.
 */
class ZReportStoreSql implements ZReportStore {

    private static final String TABLE = "z_reports";
    private final Database database;

    ZReportStoreSql(Context context) {
        database = Database.get(context);
    }

    private SQLiteDatabase db() {
        return database.writable();
    }

    private static int thisYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public ZReport pending() {
        // An id of 0 marks a report that is not saved yet. The result is null when z.isEmpty()
        // holds after the ranges are filled.
        ZReport z = new ZReport();
        z.id = 0;
        z.number = nextNumber();
        z.issuedAt = Meta.now();
        z.exported = false;
        z.businessYear = thisYear();
        fillRanges(z, "z_report_id IS NULL AND business_year = ?", new String[]{String.valueOf(thisYear())});
        return z.isEmpty() ? null : z;
    }

    @Override
    public ZReport createNext() {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // pending() runs inside the transaction, so the number and ranges are read on the same
            // connection that then inserts and stamps.
            ZReport z = pending();
            if (z == null) {
                return null;
            }
            ContentValues cv = new ContentValues();
            cv.put("number", z.number);
            cv.put("issued_at", z.issuedAt);
            cv.put("exported", 0);
            cv.put("business_year", z.businessYear);
            long id = db.insert(TABLE, null, cv);
            // insert returns -1 on failure. Throwing skips setTransactionSuccessful, so
            // endTransaction rolls everything back.
            if (id == -1) {
                throw new SQLiteException("inserting the z report failed");
            }
            ContentValues upd = new ContentValues();
            upd.put("z_report_id", id);
            // Uses z.businessYear, the year that pending() used, rather than calling thisYear()
            // again. This stamps the same year's orders that the ranges were read from.
            db.update("orders", upd, "z_report_id IS NULL AND business_year = ?",
                    new String[]{String.valueOf(z.businessYear)});
            z.id = id;
            db.setTransactionSuccessful();
            return z;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<ZReport> getAll() {
        List<ZReport> items = new ArrayList<>();
        Cursor c = db().query(TABLE, null, "business_year = ?", new String[]{String.valueOf(thisYear())}, null, null, "number DESC");
        try {
            while (c.moveToNext()) {
                ZReport z = new ZReport();
                z.id = c.getLong(c.getColumnIndexOrThrow("id"));
                z.number = c.getInt(c.getColumnIndexOrThrow("number"));
                z.issuedAt = c.getString(c.getColumnIndexOrThrow("issued_at"));
                z.exported = c.getInt(c.getColumnIndexOrThrow("exported")) == 1;
                z.businessYear = c.getInt(c.getColumnIndexOrThrow("business_year"));
                items.add(z);
            }
        } finally {
            c.close();
        }
        // Ranges are filled only after the cursor is closed, with one grouped query per report.
        for (ZReport z : items) {
            fillRanges(z, "z_report_id = ?", new String[]{String.valueOf(z.id)});
        }
        return items;
    }

    @Override
    public void markExported(long id) {
        ContentValues cv = new ContentValues();
        cv.put("exported", 1);
        db().update(TABLE, cv, "id = ?", new String[]{String.valueOf(id)});
    }

    private void fillRanges(ZReport z, String where, String[] args) {
        // Each row gives MIN/MAX for one document_type, and any type other than 'dobavnica' fills
        // the racun fields. For example, racun orders 5, 6 and 7 plus dobavnica 2 give firstRacun
        // 5, lastRacun 7, firstDobavnica 2 and lastDobavnica 2. A type with no orders leaves its
        // fields untouched.
        Cursor c = db().query("orders", new String[]{"document_type", "MIN(number)", "MAX(number)"},
                where, args, "document_type", null, null);
        try {
            while (c.moveToNext()) {
                String type = c.getString(0);
                if ("dobavnica".equals(type)) {
                    z.firstDobavnica = c.getInt(1);
                    z.lastDobavnica = c.getInt(2);
                } else {
                    z.firstRacun = c.getInt(1);
                    z.lastRacun = c.getInt(2);
                }
            }
        } finally {
            c.close();
        }
    }

    private int nextNumber() {
        SQLiteDatabase db = db();
        Cursor c = db.query(TABLE, new String[]{"number"}, "business_year = ?",
                new String[]{String.valueOf(thisYear())}, null, null, "number DESC", "1");
        try {
            // Takes the highest number of this year plus one. A last report of 4 gives 5, and a
            // year with no reports yet gives 1.
            return c.moveToFirst() ? c.getInt(0) + 1 : 1;
        } finally {
            c.close();
        }
    }
}

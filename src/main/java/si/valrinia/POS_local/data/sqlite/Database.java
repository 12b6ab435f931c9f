/*
 * Provides one process-wide SQLiteOpenHelper for pos.db at version 16, returned by get. Creation
 * and upgrades are delegated to Schema, and foreign keys are switched on for every connection.
 * Also lists the distinct business years found in the orders table.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "pos.db";

    /**
     * Read and replaced only inside the synchronized get and resetInstance.
     */
    private static Database instance;

    private Database(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the Activity
        // or Service passed in.
        super(context.getApplicationContext(), DATABASE_NAME, null, 16);
    }

    public static synchronized Database get(Context context) {
        if (instance == null) {
            instance = new Database(context);
        }
        return instance;
    }

    /**
     * Closes the current helper, and the next get opens a fresh one.
     */
    public static synchronized void resetInstance() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
    }

    public SQLiteDatabase writable() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Schema.create(db);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the old version is passed, because the target is always the 16 given to the
        // constructor.
        Schema.upgrade(db, oldVersion);
    }

    /**
     * Distinct years from orders, newest first.
     */
    public List<Integer> businessYears() {
        List<Integer> years = new ArrayList<>();
        Cursor cursor = writable().rawQuery(
                "SELECT DISTINCT business_year FROM orders ORDER BY business_year DESC",
                null
        );
        try {
            while (cursor.moveToNext()) {
                years.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return years;
    }

    public List<Integer> archivedYears(int currentYear) {
        List<Integer> years = new ArrayList<>();
        for (Integer year : businessYears()) {
            // Keeps only years strictly before currentYear, in the same descending order.
            if (year < currentYear) {
                years.add(year);
            }
        }
        return years;
    }
}

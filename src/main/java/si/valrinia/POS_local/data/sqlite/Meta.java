/*
 * Reads and writes string key/value rows in the meta table. It also stamps the table with schema
 * version, app build details, device id and the current time. get returns null both for a missing
 * key and for any read error. put overwrites through replace. stamp(Context) only logs failures,
 * while stamp(SQLiteDatabase) writes its six keys in one transaction.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.data.persistent.GPersistentFursData;

public final class Meta {

    private static final String TAG = "Meta";

    private static final String TABLE = "meta";

    /**
     * Public keys that stamp and markImported write.
     */
    public static final String SCHEMA_VERSION = "schema_version";
    public static final String APP_VERSION_CODE = "app_version_code";
    public static final String APP_VERSION_NAME = "app_version_name";
    public static final String APPLICATION_ID = "application_id";
    public static final String DEVICE_ID = "device_id";
    public static final String STAMPED_AT = "stamped_at";
    public static final String PARTNERS_IMPORTED_AT = "partners_imported_at";
    public static final String ARTICLES_IMPORTED_AT = "articles_imported_at";

    private Meta() {
    }

    public static void stamp(Context context) {
        try {
            // Any failure, including opening the database, is logged at debug level and not
            // rethrown.
            stamp(Database.get(context).writable());
        } catch (Exception ex) {
            Log.d(TAG, "the database could not be stamped", ex);
        }
    }

    public static void stamp(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            // Matches the version 16 that Database passes to SQLiteOpenHelper.
            put(database, SCHEMA_VERSION, String.valueOf(16));
            put(database, APP_VERSION_CODE, String.valueOf(28));
            put(database, APP_VERSION_NAME, "2.0.7-taxphonetest-DEBUG");
            put(database, APPLICATION_ID, "si.valrinia.POS_local.taxphonetest.debug");
            // Empty string when the device id is missing or cannot be read.
            put(database, DEVICE_ID, deviceId());
            put(database, STAMPED_AT, now());
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public static String get(SQLiteDatabase database, String key) {
        Cursor cursor = database.query(TABLE, new String[] {"value"}, "key = ?", new String[] {key},
                null, null, null, "1");
        try {
            // Null when no row exists or when the stored value is null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception ex) {
            return null;
        } finally {
            cursor.close();
        }
    }

    public static void put(SQLiteDatabase database, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // replace resolves a conflict by replacing the old row, so putting an existing key
        // overwrites it instead of throwing.
        database.replace(TABLE, null, values);
    }

    public static void markImported(SQLiteDatabase database, String key) {
        put(database, key, now());
    }

    public static String now() {
        // Local time with seconds precision. Locale.US keeps the digits ASCII whatever the device
        // locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String deviceId() {
        try {
            String id = GPersistentFursData.Get("backup").getElectronicDeviceId();
            return id == null ? "" : id.trim();
        } catch (Exception ex) {
            return "";
        }
    }
}

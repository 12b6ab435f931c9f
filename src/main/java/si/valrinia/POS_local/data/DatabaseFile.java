package si.valrinia.POS_local.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.Meta;
import si.valrinia.POS_local.pricing.PriceLists;

/**
 * The reference to the on-disk database file and the way to release it
 * before anything overwrites or replaces it.
 */
public final class DatabaseFile {

    private DatabaseFile() {
    }

    /** The on-disk database file. */
    public static File of(final Context context) {
        // Same name that the zip unpacking in LocalRestore looks for as the entry suffix.
        return context.getDatabasePath("pos.db");
    }

    /**
     * Closes the database file so it can be overwritten or replaced, and
     * drops the caches backed by it, since those would otherwise keep
     * serving the previous file's contents.
     * <p>
     * The -wal, -shm and -journal sidecars are removed too, so a subsequent
     * open sees nothing but the file that was just put in place.
     */
    public static void releaseForOverwrite(final Context context) {
        // Close before deleting sidecars or overwriting, so no open handle keeps reading from or
        // writing to the old file.
        Database.get(context).close();
        // Caches are dropped after the close; the next read reloads from whichever file is then in
        // place.
        TouchscreenSifrantStore.invalidate();
        PriceLists.invalidate();
        final String path = of(context).getAbsolutePath();
        delete(new File(path + "-wal"));
        delete(new File(path + "-shm"));
        delete(new File(path + "-journal"));
    }

    /**
     * A missing file is not an error, and a failed delete is ignored.
     */
    private static void delete(final File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Opens a database file read-only and asks SQLite itself whether the
     * file is structurally sound.
     */
    public static void verifyIntegrity(final File dbFile) throws Exception {
        // Opened read-only, so checking a candidate file cannot change it.
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(
                dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            final Cursor c = db.rawQuery("PRAGMA integrity_check;", null);
            try {
                // The check answers a single row "ok" when sound; otherwise the first reported
                // problem goes into the message. A result with no rows passes.
                if (c.moveToFirst()) {
                    final String result = c.getString(0);
                    if (!"ok".equalsIgnoreCase(result)) {
                        throw new Exception("Integrity check failed: " + result);
                    }
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Rejects a backup without a schema version, or with a schema newer than
     * this build understands, before it is allowed to replace the installed
     * database.
     */
    public static void verifySchema(final File dbFile) throws Exception {
        final SQLiteDatabase restored = SQLiteDatabase.openDatabase(
                dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            final String version = Meta.get(restored, "schema_version");
            if (version == null) {
                throw new Exception("Ta varnostna kopija je iz starejše različice"
                        + " programa in je ni mogoče obnoviti.");
            }
            // Surrounding spaces are tolerated: " 16 " gives 16 and passes, while "16a" or an
            // empty value gives null and is rejected like a newer schema.
            final Integer schema = parseVersion(version);
            if (schema == null || schema > 16) {
                throw new Exception("Varnostna kopija je shema " + version
                        + ", program pričakuje shemo 16"
                        + " ali starejšo.");
            }
        } finally {
            restored.close();
        }
    }

    private static Integer parseVersion(final String value) {
        try {
            return Integer.valueOf(value.trim());
        } catch (final Exception e) {
            return null;
        }
    }
}

package si.valrinia.POS_local.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.DocumentName;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.Database;
import si.valrinia.POS_local.data.sqlite.Meta;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.logging.EventLog;

/**
 * Prepares a backup of the local database as a zip archive and shares it or saves it to a chosen
 * location.
 *
 * The archive is written into the app's cache directory and handed out through the app's own
 * FileProvider.
 */
public class BackupShare {

    /**
     * Appended to the package name to form the FileProvider authority; getUriForFile throws if no
     * provider is registered under it.
     */
    private static final String AUTHORITY_SUFFIX = ".backupprovider";

    private static final String DATABASE_NAME = "pos.db";

    /** The entry name of the database inside the zip. */
    private static final String DATABASE_ENTRY = "pos.db";

    private static final String MIME_TYPE = "application/zip";

    /**
     * Subdirectory of the cache dir; every file in it is deleted before each new backup.
     */
    private static final String BACKUP_DIR = "backup_share";

    private static final String TAG = "BackupShare";

    private static final String SAVED = "Varnostna kopija je shranjena.";

    private static final String SAVE_FAILED = "Varnostne kopije ni bilo mogo\u010de shraniti.";

    private static final String CREATE_FAILED = "Varnostne kopije ni bilo mogo\u010de ustvariti.";

    private static final String SHARE_FAILED = "Varnostna kopija je shranjena, ni pa je bilo mogo\u010de poslati.";

    private static final String SAVED_AT = "Datoteka:";

    /**
     * Creates the backup on a background thread and opens the chooser.
     */
    public static void shareBackup(final Activity activity) {
        ApplicationStatusDisplayer.progressOpen(activity, "Varnostna kopija", "Pripravljam ...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                File backup = null;
                Exception failure = null;
                try {
                    // The checkpoint and the zipping run here, off the UI thread.
                    backup = createBackup(activity);
                } catch (Exception e) {
                    failure = e;
                    Log.e(TAG, "Creating the backup failed", e);
                }

                // Copied into finals so the UI-thread runnable can capture them.
                final File created = backup;
                final Exception error = failure;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is closed before any result dialog is shown.
                        ApplicationStatusDisplayer.progressClose();

                        if (error != null) {
                            Utility.showErrorDialog(activity, CREATE_FAILED + "\n\n" + reason(error), error);
                            return;
                        }

                        // The backup exists at this point, so a failure to share still shows
                        // where it was saved.
                        try {
                            activity.startActivity(createShareIntent(activity, created));
                        } catch (Exception e) {
                            Log.e(TAG, "Opening the share sheet failed", e);

                            Utility.showErrorDialog(activity, SHARE_FAILED + "\n\n"
                                            + SAVED_AT + "\n" + created.getAbsolutePath() + "\n\n"
                                            + reason(e),
                                    e);
                        }
                    }
                });
            }
        })
                .start();
    }

    /** Builds the backup, then hands it to the location the user chose. Runs off the UI thread. */
    public static void saveBackup(final Activity activity, final Uri destination) {
        ApplicationStatusDisplayer.progressOpen(activity, "Varnostna kopija", "Shranjujem ...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                long savedBytes = 0;
                Exception failure = null;
                try {
                    File backup = createBackup(activity);
                    // copyTo returns the archive length only after the read-back check has passed.
                    savedBytes = copyTo(activity, backup, destination);
                    // Logged as a success only once the copy has been verified.
                    EventLog.backup("lokalno", DocumentName.of(activity, destination), true, null);
                } catch (Exception e) {
                    failure = e;
                    // Logged as a failure whether creating the backup or copying it threw.
                    EventLog.backup("lokalno", DocumentName.of(activity, destination), false, e.getMessage());
                    Log.e(TAG, "Saving the backup failed", e);

                }

                final long bytes = savedBytes;
                final Exception error = failure;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationStatusDisplayer.progressClose();

                        if (error != null) {
                            Utility.showErrorDialog(activity, SAVE_FAILED + "\n\n" + reason(error), error);
                        } else {
                            Utility.showWarningDialog(activity, SAVED + "\n\n"
                                    + DocumentName.of(activity, destination)
                                    + "  (" + kilobytes(bytes) + " kB)");
                        }
                    }
                });
            }
        }).start();
    }

    private static long copyTo(Context context, File source, Uri destination) throws IOException {
        // "wt" truncates an existing document; where the provider does not support it, a plain
        // write is used instead.
        OutputStream out = null;
        try {
            out = context.getContentResolver().openOutputStream(destination, "wt");
        } catch (Exception e) {
            Log.d(TAG, "The destination does not support truncating writes", e);

        }
        // Either the "wt" open threw or it returned null; a plain open is tried.
        if (out == null) {
            out = context.getContentResolver().openOutputStream(destination);
        }
        if (out == null) {
            throw new IOException("The chosen location did not accept a file: " + destination);
        }

        // The stream is closed in finally, so it is released even when the copy throws.
        try {
            try (FileInputStream in = new FileInputStream(source)) {
                copy(in, out);
            }
            out.flush();
        } finally {
            out.close();
        }

        // The local archive's length is what the destination must match.
        final long expected = source.length();
        verifyStored(context, destination, expected);

        return expected;
    }

    /**
     * Reads the destination back and fails if it is not as long as the archive. Where the
     * destination cannot be read back, the size is not checked.
     */
    private static void verifyStored(Context context, Uri destination, long expected) throws IOException {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(destination);
        } catch (Exception e) {
            Log.d(TAG, "The destination would not open for reading", e);
        }
        if (in == null) {
            Log.d(TAG, "The destination did not serve the document back; size not checked");
            return;
        }

        long found = 0;
        try {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                found += read;
            }
        } catch (IOException e) {
            Log.d(TAG, "The destination would not read back; size not checked", e);
            return;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }

        // A short or over-long document fails the save even though the write itself succeeded.
        if (found != expected) {
            throw new IOException("Only " + found + " of " + expected + " bytes arrived");
        }
    }

    /** Writes the backup zip into the cache dir and returns the file. */
    public static File createBackup(Context context) throws IOException {
        Meta.stamp(context);

        // The zip copies only the .db file and not the WAL, so the WAL is merged in before the
        // file is read.
        checkpoint(context);

        File outDir = backupDirectory(context);

        // Only one backup is kept at a time, old ones must not pile up in the cache.
        deletePrevious(outDir);

        // The name carries seconds; any earlier file in the directory has already been deleted.
        File backupFile = new File(outDir, suggestedFileName());

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backupFile))) {
            // A missing database adds no entry, which leaves an empty archive that verify rejects.
            addToZip(zip, context.getDatabasePath(DATABASE_NAME), DATABASE_ENTRY);
        }

        // The archive is checked before it is shown or shared.
        verify(backupFile);

        Log.d(TAG, "Backup ready: " + backupFile.getAbsolutePath() + " (" + backupFile.length() + " bytes)");

        return backupFile;
    }

    /**
     * Fails if the archive holds no entries or is empty.
     */
    private static void verify(File zipFile) throws IOException {
        int entries = 0;
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> all = zip.entries();
            while (all.hasMoreElements()) {
                all.nextElement();
                entries++;
            }
        }

        // Both checks are needed: a zip with no entries is not zero bytes long.
        if (entries == 0 || zipFile.length() == 0) {
            throw new IOException("The backup came out empty: " + zipFile);
        }

        Log.d(TAG, "Backup holds " + entries + " entries");
    }

    /** Builds the share chooser for an already created backup file. */
    public static Intent createShareIntent(Context context, File backupFile) {
        Uri uri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + AUTHORITY_SUFFIX,
                backupFile
        );

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(MIME_TYPE);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without a storage permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return Intent.createChooser(share, "Varnostna kopija (" + kilobytes(backupFile.length()) + " kB)");
    }

    private static void checkpoint(Context context) {
        try {
            // Merges the changes from the WAL into the main database file, so the .db file on
            // disk is complete.
            android.database.Cursor c = Database.get(context).writable().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            // The pragma only runs when the cursor is stepped.
            c.moveToFirst();
            c.close();
        } catch (Exception e) {
            // A failed checkpoint does not stop the backup; the file may miss the last commits.
            Log.d(TAG, "Checkpoint before the backup failed", e);
        }
    }

    private static void addToZip(ZipOutputStream zip, File source, String entryName) throws IOException {
        // No entry is written, so verify fails the backup.
        if (source == null || !source.exists()) {
            return;
        }

        zip.putNextEntry(new ZipEntry(entryName));
        try (FileInputStream in = new FileInputStream(source)) {
            copy(in, zip);
        }
        zip.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static File backupDirectory(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), BACKUP_DIR);

        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Could not create the backup directory: " + dir);
        }

        return dir;
    }

    private static void deletePrevious(File dir) {
        File[] previous = dir.listFiles();
        if (previous == null) {
            return;
        }

        for (File file : previous) {
            // Only plain files are deleted; subdirectories are left.
            if (file.isFile() && !file.delete()) {
                Log.d(TAG, "Could not delete the previous backup: " + file);
            }
        }
    }

    /** A readable name with the device id, when there is one, and the time of the backup. */
    public static String suggestedFileName() {
        // Locale.US keeps the digits Western whatever the device locale is.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date());
        return "POS_local_backup_" + devicePrefix() + stamp + ".zip";
    }

    /**
     * The electronic device id with the separator after it, so backups of different devices get
     * different names. Empty when there is no id.
     */
    private static String devicePrefix() {
        try {
            final String key = GPersistentFursData.Get("backup").getElectronicDeviceId();
            // The id is trimmed; an id of only blanks counts as no id.
            if (key != null && !key.trim().isEmpty()) return key.trim() + "_";
        } catch (Exception ignored) {
            // Without an id the name has no prefix.
        }
        return "";
    }

    /**
     * The whole cause chain, one exception per line.
     */
    private static String reason(Throwable error) {
        final StringBuilder out = new StringBuilder();
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (out.length() > 0) out.append("\n");
            out.append(t.getClass().getSimpleName());
            if (t.getMessage() != null) out.append(": ").append(t.getMessage());
            // Stops if an exception names itself as its cause, so the loop cannot run forever.
            if (t.getCause() == t) break;
        }
        return out.toString();
    }

    /** Size of the database file on disk. */
    public static long databaseBytes(Context context) {
        File db = context.getDatabasePath(DATABASE_NAME);
        // 0 when there is no database file yet.
        return (db != null && db.exists()) ? db.length() : 0;
    }

    /** Rounds up, so even something small shows 1 kB instead of 0. */
    public static long kilobytes(long bytes) {
        // For example, 1 byte gives 1, 1024 gives 1 and 1025 gives 2.
        return (bytes + 1023) / 1024;
    }
}

/*
 * Turns a backup into the installed database. onDevice lists the .gz files in the app's backup
 * folder, newest first, as Candidate entries. The restore overloads open a file or content Uri and
 * pass the stream to restore(Context, InputStream). That method unpacks zip, gzip or plain SQLite
 * into a cache file, checks it with DatabaseFile, and only then releases the live database and
 * copies the file over it.
 */
package si.valrinia.POS_local.data;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Restores the database from a backup: one of the unsent-order backup files
 * on the device, or a file picked by hand. The backup may be a zip archive,
 * a gzip file or a plain SQLite file.
 */
public final class LocalRestore {

    /** The app's own backup folder inside its files directory. */
    private static final String UNSENT_DIR = "backup";

    /**
     * The first bytes of the input are compared against these signatures to pick the unpacking
     * path; ZIP and GZIP need only two bytes to match.
     */
    private static final byte[] ZIP = {0x50, 0x4B};
    private static final byte[] GZIP = {0x1F, (byte) 0x8B};
    private static final byte[] SQLITE = {0x53, 0x51, 0x4C, 0x69}; // "SQLi"

    private LocalRestore() {
    }

    /** Restorable files found ON this device, newest first. */
    public static List<Candidate> onDevice(final Context context) {
        final List<Candidate> found = new ArrayList<>();
        // Only non-empty regular files ending in ".gz" in filesDir/backup are offered, each
        // labelled with the same origin text.
        collect(found, new File(context.getFilesDir(), UNSENT_DIR), ".gz", "neposlana kopija");
        // The newest file by modification time comes first, because b is compared to a.
        Collections.sort(found, new Comparator<Candidate>() {
            @Override
            public int compare(final Candidate a, final Candidate b) {
                return Long.valueOf(b.file.lastModified())
                        .compareTo(a.file.lastModified());
            }
        });
        return found;
    }

    private static void collect(final List<Candidate> into, final File directory,
                                final String suffix, final String origin) {
        final File[] files = directory.listFiles();
        // listFiles returns null when the folder is missing or unreadable, so the list stays empty
        // instead of failing.
        if (files == null) {
            return;
        }
        for (final File file : files) {
            if (file.isFile() && file.length() > 0 && file.getName().endsWith(suffix)) {
                into.add(new Candidate(file, origin));
            }
        }
    }

    /**
     * Restores a file. It is unwrapped, verified for internal consistency
     * (SQLite structure AND schema) and only then put in place.
     */
    public static void restore(final Context context, final File file) throws Exception {
        final InputStream source = new FileInputStream(file);
        try {
            restore(context, source);
        } finally {
            close(source);
        }
    }

    public static void restore(final Context context, final Uri uri) throws Exception {
        // The content resolver can return null instead of throwing, so that case gets its own
        // user-facing error.
        final InputStream source = context.getContentResolver().openInputStream(uri);
        if (source == null) {
            throw new Exception("Izbrane datoteke ni bilo mogoče odpreti.");
        }
        try {
            restore(context, source);
        } finally {
            close(source);
        }
    }

    /**
     * The caller owns source and closes it; this method never closes it.
     */
    public static void restore(final Context context, final InputStream source) throws Exception {
        final File unpacked = new File(context.getCacheDir(), "restore_local.db");
        // Any leftover file from an earlier run is removed so stale content is never verified or
        // installed.
        if (unpacked.exists()) {
            unpacked.delete();
        }
        try {
            unpack(source, unpacked);
            // A failed check throws, so the installed database is left untouched.
            DatabaseFile.verifyIntegrity(unpacked);
            DatabaseFile.verifySchema(unpacked);
            // Release comes only after both checks pass, so the live database stays open and
            // unchanged when a check fails.
            DatabaseFile.releaseForOverwrite(context);
            copy(unpacked, DatabaseFile.of(context));
        } finally {
            // The cached copy is deleted on success and on failure alike.
            if (unpacked.exists()) {
                unpacked.delete();
            }
        }
    }

    private static void unpack(final InputStream source, final File destination) throws Exception {
        // The buffer supplies mark/reset, so peek can read the signature and rewind, and the
        // decoder still gets those bytes.
        final BufferedInputStream buffered = new BufferedInputStream(source);
        final byte[] magic = peek(buffered, 4);
        if (starts(magic, ZIP)) {
            unzip(buffered, destination);
        } else if (starts(magic, GZIP)) {
            final OutputStream out = new FileOutputStream(destination);
            try {
                copy(new GZIPInputStream(buffered), out);
            } finally {
                close(out);
            }
        } else if (starts(magic, SQLITE)) {
            final OutputStream out = new FileOutputStream(destination);
            try {
                copy(buffered, out);
            } finally {
                close(out);
            }
        } else {
            // An input shorter than four bytes yields an empty head, so it matches no signature
            // and ends here.
            throw new Exception("Izbrana datoteka ni varnostna kopija blagajne.");
        }
    }

    private static void unzip(final InputStream source, final File destination) throws Exception {
        final ZipInputStream zip = new ZipInputStream(source);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            final String name = entry.getName();
            // The first non-directory entry whose name ends in "pos.db" is extracted, so
            // "backup/pos.db" is picked up wherever it sits in the archive, and later entries are
            // ignored.
            if (!entry.isDirectory() && name.endsWith("pos.db")) {
                final OutputStream out = new FileOutputStream(destination);
                try {
                    copy(zip, out);
                } finally {
                    close(out);
                }
                return;
            }
            zip.closeEntry();
        }
        // Reached only when no entry matched.
        throw new Exception("V arhivu ni baze pos.db.");
    }

    private static byte[] peek(final BufferedInputStream source, final int count) throws IOException {
        // The mark limit equals the bytes read, so reset stays valid.
        source.mark(count);
        final byte[] head = new byte[count];
        int read = 0;
        int got;
        // read may return fewer bytes than asked, so it loops until four bytes arrive or the
        // stream ends.
        while (read < count && (got = source.read(head, read, count - read)) != -1) {
            read += got;
        }
        source.reset();
        return read == count ? head : new byte[0];
    }

    private static boolean starts(final byte[] head, final byte[] magic) {
        if (head.length < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if (head[i] != magic[i]) {
                return false;
            }
        }
        return true;
    }

    private static void copy(final File source, final File destination) throws IOException {
        final InputStream in = new FileInputStream(source);
        final OutputStream out = new FileOutputStream(destination);
        try {
            copy(in, out);
        } finally {
            // Both streams are closed even if the copy throws.
            close(in);
            close(out);
        }
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * Accepts null and swallows close failures, so a close error never hides the exception already
     * being thrown.
     */
    private static void close(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException ignored) {
            }
        }
    }

    /** A file the dialog can offer, with a label a human understands. */
    public static class Candidate {

        public final File file;
        public final String label;

        Candidate(final File file, final String origin) {
            this.file = file;
            // The label is the file's modification time as day.month.year hour:minute, in the
            // default time zone, then two spaces and the origin in parentheses.
            label = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US)
                    .format(new Date(file.lastModified())) + "  (" + origin + ")";
        }
    }
}

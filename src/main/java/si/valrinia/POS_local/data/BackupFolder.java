package si.valrinia.POS_local.data;

import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.data.persistent.GPersistentString;

/**
 * The folder backups are stored in on the Storage Box. Whether the folder was taken into use is
 * stored locally.
 */
public final class BackupFolder {

    public static final String NAME = "Backups/";

    static final String PREF = "backup_folder";

    private BackupFolder() {}

    /** Empty when the folder was recorded as not taken, so paths are used unchanged. */
    static String uploadPrefix() {
        // Only an explicit "0" drops the prefix; a value not yet recorded still gives NAME.
        return "0".equals(GPersistentString.Get(PREF, PREF)) ? "" : NAME;
    }

    static boolean established() {
        // True once record has stored either choice; false only while nothing is stored under
        // PREF.
        return !GPersistentString.Get(PREF, PREF).isEmpty();
    }

    /** Stores whether the folder was taken into use. */
    static void record(boolean held) {
        GPersistentString.Set(PREF, PREF, held ? "1" : "0");
    }

    /** The directory part of a path, keeping its trailing slash. Empty for a bare name. */
    static String of(String path) {
        final int slash = path.lastIndexOf('/');
        // For example, "Backups/a.bak" gives "Backups/".
        return slash < 0 ? "" : path.substring(0, slash + 1);
    }

    /** The file name part of a path, without its directory. */
    static String bare(String path) {
        final int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * Every file stored directly under {@code folder}, as full paths the other calls accept back.
     *
     * <p>A missing or unlistable folder gives an empty result; only for the root ({@code ""}) is
     * the error thrown.
     */
    static List<String> list(IDataAccessor source, String folder) throws Exception {
        final List<String> found;
        try {
            // The trailing slash is dropped because Search puts its own separator between the path
            // and the query.
            final String path = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
            found = source.Search(path, "");
        } catch (KeyDoesntExistException e) {
            if (folder.isEmpty()) throw e;
            return new ArrayList<>();
        } catch (JsonSyntaxException e) {
            // An answer that is not valid JSON is treated like a missing folder.
            if (folder.isEmpty()) throw e;
            return new ArrayList<>();
        }
        final List<String> paths = new ArrayList<>();
        if (found == null) return paths;
        for (final String raw : found) {
            if (raw == null) continue;
            // Backslashes become slashes so that one separator check covers both forms.
            String path = raw.replace('\\', '/');
            while (path.startsWith("/")) path = path.substring(1);
            // Entries inside nested folders are skipped.
            if (!folder.isEmpty() && path.startsWith(folder)) {
                path = path.substring(folder.length());
            }
            // Names may come back bare or with the folder in front; both end up as folder + name,
            // e.g. "Backups/x.bak".
            if (path.isEmpty() || path.contains("/")) continue;
            paths.add(folder + path);
        }
        return paths;
    }
}

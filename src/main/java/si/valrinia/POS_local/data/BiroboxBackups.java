package si.valrinia.POS_local.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the backups stored in the Storage Box so they can be offered for import.
 *
 * Both the backup folder and the root are searched.
 */
public final class BiroboxBackups {

    private BiroboxBackups() {}

    /** One stored backup, identified by the part of its name shared by all its split parts. */
    public static class Entry {

        private final String date;

        private final String device;

        public final String label;

        public final String name;

        Entry(String name, String date, String device) {
            this.name = name;
            this.date = date;
            this.device = device;
            // Computed once here; date and device are never changed afterwards.
            this.label = label(date, device, name);
        }

        private static String label(String date, String device, String base) {
            if (date.isEmpty()) return base;
            // The date is the 8 digits yyyyMMdd, shown as dd.MM.yyyy; DATED guarantees exactly 8
            // digits.
            String shown = date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(0, 4);
            return device.isEmpty() ? shown : shown + "  (" + device + ")";
        }
    }

    /**
     * Lazy prefix, then exactly 8 trailing digits: "dev_12345678" gives "dev_" and "12345678", and
     * "123456789" gives "1" and "23456789".
     */
    private static final Pattern DATED = Pattern.compile("^(.*?)([0-9]{8})$");

    /** The newest first. */
    public static List<Entry> list(IDataAccessor source) throws Exception {
        final List<String> files = new ArrayList<>();
        // The folder is listed first, so a backup found in both places keeps its folder path.
        files.addAll(BackupFolder.list(source, BackupFolder.NAME));
        files.addAll(BackupFolder.list(source, ""));
        return from(files);
    }

    /**
     * Builds the entries from the stored .bak files. The parts of a split backup share the name
     * before "part" and are listed once.
     */
    static List<Entry> from(List<String> files) {
        final Set<String> bases = new LinkedHashSet<>();
        final Set<String> ordered = new LinkedHashSet<>();
        for (final String file : files) {
            if (file == null || !file.endsWith(".bak")) continue;
            // "X_part1.bak" gives the base "X_". A name without "part" keeps ".bak" and so never
            // matches DATED and ends up undated.
            final int part = file.lastIndexOf("part");
            final String base = part == -1 ? file : file.substring(0, part);
            // The same backup found in the folder and in the root is listed once.
            if (ordered.add(BackupFolder.bare(base))) bases.add(base);
        }

        final List<Entry> entries = new ArrayList<>();
        for (final String base : bases) {
            final Matcher stamp = DATED.matcher(BackupFolder.bare(base));
            if (!stamp.matches()) {
                entries.add(new Entry(base, "", ""));
                continue;
            }
            String device = stamp.group(1);
            // The separator before the date is removed from the device shown in the label.
            if (device.endsWith("_")) device = device.substring(0, device.length() - 1);
            entries.add(new Entry(base, stamp.group(2), device));
        }

        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                // Dated newest first; undated names end up last and compare among themselves.
                if (a.date.isEmpty() != b.date.isEmpty()) return a.date.isEmpty() ? 1 : -1;
                final int byDate = b.date.compareTo(a.date);
                // Equal dates fall back to the full name, so the order is stable.
                return byDate != 0 ? byDate : a.name.compareTo(b.name);
            }
        });
        return entries;
    }

    public static String[] labels(List<Entry> entries) {
        final String[] labels = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) labels[i] = entries.get(i).label;
        return labels;
    }
}

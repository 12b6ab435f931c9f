package si.valrinia.POS_local.entry;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/// The licence file downloaded from cloud storage: the expiry date on the first line, then
/// `key=value` lines. `aktivna=no` (or `ne`) revokes the licence, and `funkcije` lists the
/// allowed modules, separated by commas. Unknown keys and lines without `=` are ignored.
public final class LicenceFile {

    private static final String BOM = "\uFEFF";

    public static final String MODULES_KEY = "funkcije";

    public static final String ACTIVE_KEY = "aktivna";

    public final String date;

    /// The modules that may be used, already lowered. null allows every module.
    private final Set<String> modules;

    /// False revokes a licence that has not run out yet.
    public final boolean active;

    private LicenceFile(String date, Set<String> modules, boolean active) {
        this.date = date;
        this.modules = modules;
        this.active = active;
    }

    public static LicenceFile parse(String text) {
        if (text == null) {
            // Null text gives an empty date, allows every module and stays active. The empty date
            // is later refused by LicenseValidator.
            return new LicenceFile("", null, true);
        }
        // Drop the byte order mark.
        text = text.replace(BOM, "");
        String date = "";
        Set<String> modules = null;
        boolean active = true;
        boolean first = true;
        // Splits on any line ending. Blank lines are skipped even before the date, so the first
        // non-blank line is the date.
        for (String line : text.split("\r\n|\r|\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (first) {
                date = line;
                first = false;
                continue;
            }
            int equals = line.indexOf('=');
            if (equals < 0) {
                continue;
            }
            // Keys are lowered with Locale.ROOT, so the device locale cannot change how they
            // compare.
            String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
            if (ACTIVE_KEY.equals(key)) {
                // Anything other than no or ne leaves active unchanged. Once a line sets it to
                // false, a later aktivna line cannot set it back.
                if (isNo(line.substring(equals + 1))) {
                    active = false;
                }
            } else if (MODULES_KEY.equals(key)) {
                // Repeated funkcije lines add up: "funkcije=A, b" and then "funkcije=c" give {a,
                // b, c}. A line "funkcije=" alone gives an empty set, which allows no module.
                if (modules == null) {
                    modules = new HashSet<>();
                }
                for (String module : line.substring(equals + 1).split(",")) {
                    module = module.trim().toLowerCase(Locale.ROOT);
                    if (!module.isEmpty()) {
                        modules.add(module);
                    }
                }
            }
        }
        return new LicenceFile(date, modules, active);
    }

    /// Only `no` or `ne` counts as no.
    private static boolean isNo(String value) {
        value = value.trim().toLowerCase(Locale.ROOT);
        return value.equals("no") || value.equals("ne");
    }

    /// Whether the licence allows the given module.
    public boolean allows(String module) {
        // The module is lowered to match the stored names. A null module throws.
        return modules == null || modules.contains(module.toLowerCase(Locale.ROOT));
    }

    public boolean allowsEverything() {
        return modules == null;
    }

    /// Replaces the first line of the file with the given date and keeps the rest of the file.
    public static String withDate(String text, String date) {
        if (text == null) {
            return date;
        }
        String body = text.replace(BOM, "").trim();
        int end = body.indexOf('\n');
        // For the text "old\r\nfunkcije=a" and the date d, the result is d + "\n" + "funkcije=a".
        // The \r goes with the dropped first line, and a text of one line gives just the date.
        return end < 0 ? date : date + "\n" + body.substring(end + 1).trim();
    }
}

package si.valrinia.POS_local.data.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Which fields of a partner were changed locally and must therefore win over a re-import.
 *
 * <p>Stored as a sorted, comma-separated list of field names.
 */
public final class OverriddenFields {

    private static final String SEPARATOR = ",";

    private OverriddenFields() {
    }

    public static Set<String> parse(String stored) {
        Set<String> fields = new LinkedHashSet<>();
        if (stored == null) {
            return fields;
        }
        for (String field : stored.split(SEPARATOR)) {
            String trimmed = field.trim();
            if (!trimmed.isEmpty()) {
                fields.add(trimmed);
            }
        }
        return fields;
    }

    public static String format(Set<String> fields) {
        if (fields == null || fields.isEmpty()) {
            return "";
        }
        List<String> sorted = new ArrayList<>(fields);
        Collections.sort(sorted);
        StringBuilder result = new StringBuilder();
        for (String field : sorted) {
            if (result.length() > 0) {
                result.append(SEPARATOR);
            }
            result.append(field);
        }
        return result.toString();
    }

    public static boolean contains(String stored, String field) {
        return parse(stored).contains(field);
    }

    /** Adds {@code added} to whatever is already recorded. */
    public static String with(String stored, String... added) {
        Set<String> fields = parse(stored);
        fields.addAll(Arrays.asList(added));
        return format(fields);
    }
}

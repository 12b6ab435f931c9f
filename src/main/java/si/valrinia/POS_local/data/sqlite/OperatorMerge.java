package si.valrinia.POS_local.data.sqlite;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class OperatorMerge {

    private OperatorMerge() {
    }

    /**
     * Maps an exported username to the id of a local operator whose name matches after trimming
     * and lower-casing. Blank names and names of valrinia users are skipped. Each local is matched
     * at most once, the first match in list order. A null list gives an empty map.
     */
    public static Map<String, Long> adoptions(List<OperatorRecord> exported,
                                              Set<String> valriniaUsernames,
                                              List<OperatorRecord> locals) {
        Map<String, Long> adopted = new HashMap<>();
        if (exported == null || locals == null) {
            return adopted;
        }

        Set<String> valrinia = new HashSet<>();
        if (valriniaUsernames != null) {
            for (String username : valriniaUsernames) {
                valrinia.add(key(username));
            }
        }

        Set<Long> consumed = new HashSet<>();
        for (OperatorRecord operator : exported) {
            String match = key(operator.getUsername());
            // containsKey checks the raw username, so exported names differing only in case or
            // spaces are separate keys. A later one can still take another local with the same
            // match key.
            if (match.isEmpty() || valrinia.contains(match) || adopted.containsKey(operator.getUsername())) {
                continue;
            }
            for (OperatorRecord local : locals) {
                if (consumed.contains(local.getId()) || !match.equals(key(local.getUsername()))) {
                    continue;
                }
                adopted.put(operator.getUsername(), local.getId());
                consumed.add(local.getId());
                break;
            }
        }
        return adopted;
    }

    static String key(String username) {
        // Locale.ROOT keeps matching independent of the device locale, such as the Turkish dotless
        // i.
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }
}

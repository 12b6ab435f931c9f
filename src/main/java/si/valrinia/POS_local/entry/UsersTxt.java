package si.valrinia.POS_local.entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses the contents of a {@code users.txt} file.
 * <br>
 * Format of one entry: username|password|taxnum|role, with the entries
 * separated by {@value #ENTRY_SEPARATOR}.
 */
public final class UsersTxt {

    /** separates the {@code users.txt} entries from one another */
    private static final String ENTRY_SEPARATOR = ";";

    /**
     * separates the fields of a {@code users.txt} entry. It is a regex because it is used
     * with {@link String#split(String)}, so the '|' has to be escaped.
     */
    private static final String FIELD_SEPARATOR = "\\|";

    /** the role that makes an operator an administrator */
    private static final String ADMIN = "Admin";

    /** the order of the fields within one entry */
    private static final int USERNAME = 0;
    private static final int PASSWORD = 1;
    private static final int TAX_NUMBER = 2;
    private static final int ROLE = 3;

    private UsersTxt() {
    }

    /**
     * Splits a {@code users.txt} into the {@link ValriniaOperater}s it describes.
     * <br>
     * An entry counts when it has at least three fields and a non-blank tax number.
     * <br>
     * <ul>
     *     <li>an empty password stays blank</li>
     *     <li>the role is an optional 4th field, only "Admin" makes an administrator, no field
     *     means an ordinary operator</li>
     * </ul>
     *
     * @param users the raw contents of {@code users.txt}. Can be null or empty.
     * @return the operaters the given string describes. Never null.
     */
    public static List<ValriniaOperater> parse(String users) {
        List<ValriniaOperater> usersList = new ArrayList<>();
        if (users == null || users.isEmpty()) return usersList;

        // Pieces without any '|' are dropped before field splitting. "a|b|123;junk;" yields a
        // single entry.
        String[] userArr = Arrays.stream(users.split(ENTRY_SEPARATOR)).filter(x -> x.contains("|")).toArray(String[]::new);
        for (String s : userArr) {
            // split() drops trailing empty fields. "a||" therefore has one field and is skipped,
            // while "a||123" keeps an empty password.
            String[] ssplit = s.split(FIELD_SEPARATOR);
            // Entries without a tax number are skipped.
            if (ssplit.length < 3 || ssplit[TAX_NUMBER].trim().isEmpty()) continue;

            ValriniaOperater operater = new ValriniaOperater();
            operater.username = ssplit[USERNAME];
            // Fields are stored untrimmed, although the tax number is checked trimmed.
            operater.password = ssplit[PASSWORD];
            operater.taxnum = ssplit[TAX_NUMBER];
            // The role counts only with exactly four fields, compared case-sensitively. A fifth
            // field makes the operator ordinary.
            operater.admin = ssplit.length == 4 && ADMIN.equals(ssplit[ROLE]);
            usersList.add(operater);
        }
        return usersList;
    }
}

package si.valrinia.POS_local.mail;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Recipient strings into addresses: split on commas, semicolons and whitespace, deduplicated.
 */
public final class MailRecipients {

    private static final Pattern SEPARATOR = Pattern.compile("[,;\\s]+");

    // one "@", something on each side, a dot in the domain
    private static final Pattern ADDRESS = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private MailRecipients() {
    }

    /** Split, trim and deduplicate; never null, possibly empty for an all-separator input. */
    public static List<String> split(String raw) {
        Set<String> addresses = new LinkedHashSet<>();
        // Null gives an empty list rather than null.
        if (raw == null) {
            return new ArrayList<>();
        }
        for (String token : SEPARATOR.split(raw.trim())) {
            if (!token.isEmpty()) addresses.add(token);
        }
        return new ArrayList<>(addresses);
    }

    public static boolean isAddress(String value) {
        return value != null && ADDRESS.matcher(value).matches();
    }

    /** The first malformed token, or null. */
    public static String firstInvalid(String raw) {
        // Returns null for empty or null input, since there is nothing to reject.
        for (String address : split(raw)) {
            if (!isAddress(address)) {
                return address;
            }
        }
        return null;
    }
}

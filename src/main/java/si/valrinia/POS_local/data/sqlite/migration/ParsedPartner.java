package si.valrinia.POS_local.data.sqlite.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * A buyer captured from {@code originalPartner}.
 *
 * <p>{@code values} holds the cells of {@code row.Columns}, in order, with missing values as empty strings.
 */
public class ParsedPartner
{
    public String       name;
    public String       code;

    public final List<String> values = new ArrayList<>();

    /**
     * Values are ignored here, and a whitespace-only name or code counts as missing.
     */
    public boolean isEmpty()
    {
        return (name == null || name.trim().isEmpty())
            && (code == null || code.trim().isEmpty());
    }
}

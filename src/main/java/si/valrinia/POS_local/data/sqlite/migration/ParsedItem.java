package si.valrinia.POS_local.data.sqlite.migration;

import java.util.ArrayList;
import java.util.List;

/** One line of an order read from a stored order blob. */
public class ParsedItem
{
    public int          sortOrder;
    /** Every cell of the row by position, "" for missing ones. */
    public final List<String> values = new ArrayList<>();

    public String       articleCode;
    public String       name;
    public String       barcode;
    public String       classification;
    public String       comment;

    public double       quantity;
    public String       discountRaw;
    public double       discountPct;
    public Double       taxRate;

    /** Null when the line has no readable price. */
    public Long         unitPriceCents;
    public Long         lineTotalCents;
}

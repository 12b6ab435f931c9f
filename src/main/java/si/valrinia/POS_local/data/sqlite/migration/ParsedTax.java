package si.valrinia.POS_local.data.sqlite.migration;

/** One tax line of a fiscalized invoice read from the FURS XML. */
public class ParsedTax
{
    public final String kind;
    public Double       rate;
    public Long         taxableCents;
    public Long         taxCents;

    public ParsedTax(String kind)
    {
        this.kind = kind;
    }
}

package si.valrinia.POS_local.data.sqlite.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * A view of one old order's JSON blob, flattened into plain fields by {@link OrderJsonParser}.
 *
 * <p>Monetary fields are held in cents.
 */
public class ParsedOrder
{
    /**
     * Boxed fields are null when the key is missing or of the wrong JSON type.
     */
    public Integer          id;
    public String           invoiceNumber;
    public String           date;

    public Boolean          exported;

    public Boolean          isStorno;
    public Boolean          isStornoed;
    public String           stornoOfInvoiceNumber;

    // ---- fiscal ----
    public String           businessPremiseId;
    public String           electronicDeviceId;
    public String           zoi;
    public String           eor;
    public String           qrCode;
    public String           issuerTaxNumber;
    public String           issuerUsername;
    public String           buyerCode;
    public String           buyerTaxNumber;

    // ---- notes and payment ----
    public String           comment;
    public String           introText;
    public String           paymentMethod;
    public String           ellySlip;
    public Boolean          isSi;

    public Integer          copyNumber;

    // ---- money ----
    /** The order total. {@code null} when the blob has no total or it could not be read. */
    public Long             totalCents;
    /** The letters of {@code total}, defaulting to euro; {@code null} when the blob has no total. */
    public String           currency;

    /** The blob's {@code content} string as it was. */
    public String           contentRaw;

    /**
     * Items follow the order of the kept rows, matching each item's sortOrder.
     */
    public final List<ParsedItem>  items   = new ArrayList<>();
    /**
     * This is null unless the blob has a partner with a non-blank name or code.
     */
    public ParsedPartner           partner;

    /** The FURS request and response, verbatim as stored in the blob. */
    public String           fursRequestB64;
    public String           fursResponseB64;

    /** Anything the parser could not interpret - recorded here, never a crash. */
    public final List<String> warnings = new ArrayList<>();

    /**
     * Messages are appended in arrival order, and repeats are kept.
     */
    public void warn(String message)
    {
        warnings.add(message);
    }
}

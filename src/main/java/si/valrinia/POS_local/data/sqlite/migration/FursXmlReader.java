package si.valrinia.POS_local.data.sqlite.migration;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the FURS fiscalisation material out of an order's two XML blobs and
 * hands it over as flat {@link Facts}.
 *
 * <p>The request elements are matched by LOCAL NAME, so namespace prefixes on
 * the documents do not matter.
 *
 * <p>This class has no knowledge of SQLite, JSON or Android - only of XML - so
 * it is easy to exercise on the JVM.
 */
public class FursXmlReader
{
    /** Tax block element names, and the kind each one is recorded as. */
    private static final String[] TAX_ELEMENTS = new String[] { "VAT", "FlatRateCompensation", "OtherTaxes" };
    /**
     * Paired by index with TAX_ELEMENTS. Both arrays must keep the same length and order, or a
     * block is recorded under the wrong kind.
     */
    private static final String[] TAX_KINDS    = new String[] { "VAT", "FlatRate", "Other" };

    public Facts read(String requestXml, String responseXml)
    {
        Facts facts = new Facts();
        readRequest(requestXml, facts);
        readResponse(responseXml, facts);
        return facts;
    }

    /** Each part can be read on its own so a missing XML does not blank the part that is there. */
    public void readRequest(String xml, Facts into)
    {
        Element root = parse(xml);
        if (root == null) return;
        // Only the first match anywhere in the tree counts, in document order, even one nested
        // inside another block.
        into.messageId          = text(root, "MessageID");
        into.numberingStructure = text(root, "NumberingStructure");
        into.issueDateTime      = text(root, "IssueDateTime");
        into.protectedId        = text(root, "ProtectedID");

        String amount = text(root, "InvoiceAmount");
        if (amount != null) into.invoiceAmountCents = Money.parseToCents(amount);

        // Taxes come out grouped by kind, all VAT blocks first, not in document order. The list is
        // only appended to, so reading a request twice into one Facts doubles them.
        for (int i = 0; i < TAX_ELEMENTS.length; i++)
            for (Element tax : elements(root, TAX_ELEMENTS[i]))
                into.taxes.add(readTax(tax, TAX_KINDS[i]));
    }

    public void readResponse(String xml, Facts into)
    {
        Element root = parse(xml);
        if (root == null) return;
        // A name must match whole once the prefix is stripped, so "DateTime" does not pick up
        // "IssueDateTime".
        into.uniqueInvoiceId = text(root, "UniqueInvoiceID");
        into.confirmedAt     = text(root, "DateTime");

        String code = text(root, "ErrorCode");
        String msg  = text(root, "ErrorMessage");
        // Either part alone is enough. With both, code "E1" and message "Bad" give "E1 Bad".
        if (code != null || msg != null)
            into.errorText = (code != null? code + " " : "") + (msg != null? msg : "");
    }

    private ParsedTax readTax(Element e, String kind)
    {
        ParsedTax t = new ParsedTax(kind);
        BigDecimal rate = Money.parseDecimal(text(e, "TaxRate"));
        t.rate = rate == null? null : rate.doubleValue();

        String taxable = text(e, "TaxableAmount");
        if (taxable != null) t.taxableCents = Money.parseToCents(taxable);
        String tax = text(e, "TaxAmount");
        if (tax != null) t.taxCents = Money.parseToCents(tax);
        return t;
    }

    /** Parses a document with external entities and DTDs switched off - the blob is local, but do not trust it. */
    private static Element parse(String xml)
    {
        if (xml == null || xml.trim().isEmpty()) return null;
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, node names keep their prefix and localNameOf strips it.
            // For example, "fu:TaxRate" is matched as "TaxRate".
            f.setNamespaceAware(false);
            harden(f);
            DocumentBuilder b = f.newDocumentBuilder();
            Document doc = b.parse(new InputSource(new StringReader(xml)));
            return doc.getDocumentElement();
        }
        catch(Exception ignored)
        {
            // Malformed XML is treated like missing XML, and the caller leaves its fields as they
            // were.
            return null;
        }
    }

    private static void harden(DocumentBuilderFactory f)
    {
        // With doctypes refused, a document carrying a DOCTYPE fails to parse and is treated as
        // absent.
        setFeature(f, "http://apache.org/xml/features/disallow-doctype-decl", true);
        setFeature(f, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(f, "http://xml.org/sax/features/external-parameter-entities", false);
        f.setExpandEntityReferences(false);
    }

    private static void setFeature(DocumentBuilderFactory f, String name, boolean value)
    {
        // Each feature is set best effort, so a parser that rejects one still gets the others.
        try { f.setFeature(name, value); } catch(Exception ignored){}
    }

    /** All elements with the given local name, anywhere in the subtree. */
    private static List<Element> elements(Element root, String localName)
    {
        List<Element> out = new ArrayList<>();
        collect(root, localName, out);
        return out;
    }

    private static void collect(Node n, String localName, List<Element> out)
    {
        // The starting node is checked too, and the walk is depth first, so results follow
        // document order.
        if(n.getNodeType() == Node.ELEMENT_NODE && localName.equals(localNameOf(n)))
            out.add((Element) n);

        NodeList kids = n.getChildNodes();
        for(int i = 0; i < kids.getLength(); i++) collect(kids.item(i), localName, out);
    }

    /** Trimmed text of the first element with the given local name, or null when there is none or it is blank. */
    private static String text(Element root, String localName)
    {
        List<Element> found = elements(root, localName);
        if(found.isEmpty()) return null;
        String v = found.get(0).getTextContent();
        // getTextContent joins all descendant text, so a wrapper element yields its children's
        // text run together.
        return v == null || v.trim().isEmpty()? null : v.trim();
    }

    private static String localNameOf(Node n)
    {
        String l = n.getNodeName();
        int colon = l.indexOf(':');
        return colon < 0? l : l.substring(colon + 1);
    }

    /** The fiscal facts in flat form. */
    public static class Facts
    {
        public String      messageId;
        public String      issueDateTime;
        public String      numberingStructure;
        public final List<ParsedTax> taxes = new ArrayList<>();
        public Long        invoiceAmountCents;
        public String      protectedId;
        public String      uniqueInvoiceId;
        public String      confirmedAt;
        public String      errorText;
    }
}

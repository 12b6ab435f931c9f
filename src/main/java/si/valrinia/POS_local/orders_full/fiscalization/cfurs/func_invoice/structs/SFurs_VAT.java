/*
 * Holds one VAT rate with its taxable and tax amounts, which cannot change after construction, and
 * writes them as a fu:VAT element. Its two package-level helpers, amount and append, are the
 * shared formatting and child-building path that the other structs in this package call as well.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * fu:VAT: TaxRate, TaxableAmount, TaxAmount, each with two decimals and a dot.
 */
public class SFurs_VAT {
    private final double tax_rate;
    private final double taxable_amount;
    private final double tax_amount;

    public SFurs_VAT(double tax_rate, double taxable_amount, double tax_amount) {
        this.tax_rate = tax_rate;
        this.taxable_amount = taxable_amount;
        this.tax_amount = tax_amount;
    }

    public double getTaxRate() {
        return tax_rate;
    }

    public double getTaxableAmount() {
        return taxable_amount;
    }

    public double getTaxAmount() {
        return tax_amount;
    }

    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        Element xmlRoot = xmlNamespace.createElement("fu", "VAT");
        // The rate goes through the same two-decimal formatter as the money values, so 22 becomes
        // 22.00 and 9.5 becomes 9.50.
        append(xmlRoot, xmlNamespace, "TaxRate", amount(tax_rate));
        append(xmlRoot, xmlNamespace, "TaxableAmount", amount(taxable_amount));
        append(xmlRoot, xmlNamespace, "TaxAmount", amount(tax_amount));
        return xmlRoot;
    }

    /**
     * Locale.US forces a dot as the decimal separator whatever the device locale is, and %.2f
     * always gives exactly two decimals. For example, 3.5 gives 3.50 and -1.234 gives -1.23.
     */
    static String amount(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Each call creates a new fu-prefixed child, sets its text and appends it at the end of
     * parent. Callers therefore fix the output order by the order of their calls.
     */
    static void append(Element parent, CustomXmlNamespaceManager xmlNamespace, String name, String value) {
        Element xmlChild = xmlNamespace.createElement("fu", name);
        xmlChild.setTextContent(value);
        parent.appendChild(xmlChild);
    }
}

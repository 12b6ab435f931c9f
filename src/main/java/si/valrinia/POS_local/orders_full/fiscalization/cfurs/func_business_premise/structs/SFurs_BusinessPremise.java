/*
 * Builds the fu:BusinessPremise element of a premise registration from values fixed at
 * construction. toXml writes the children in a fixed sequence, delegating BPIdentifier and each
 * software supplier to their own toXml, and skipping the closing tag and notes when empty. The
 * package-private append helper creates one fu-prefixed text element under a parent. The address,
 * property, identifier and supplier classes use it too.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * fu:BusinessPremise: TaxNumber, BusinessPremiseID, BPIdentifier, ValidityDate, [ClosingTag],
 * SoftwareSupplier*, [SpecialNotes].
 */
public class SFurs_BusinessPremise {
    private final String tax_number;
    private final String business_premise_id;
    private final SFurs_BPIdentifier bp_identifier;
    private final Date validity_date;
    private final String closing_tag;
    private final List<SFurs_SoftwareSupplier> software_supplier;
    private final String special_notes;

    public SFurs_BusinessPremise(String tax_number, String business_premise_id, SFurs_BPIdentifier bp_identifier, Date validity_date,
                                 String closing_tag, List<SFurs_SoftwareSupplier> software_supplier, String special_notes) {
        this.tax_number = tax_number;
        this.business_premise_id = business_premise_id;
        this.bp_identifier = bp_identifier;
        this.validity_date = validity_date;
        this.closing_tag = closing_tag;
        // A null supplier list becomes an empty one, so toXml can loop without a check and then
        // writes no fu:SoftwareSupplier elements.
        this.software_supplier = software_supplier != null ? software_supplier : new ArrayList<>();
        this.special_notes = special_notes;
    }

    public String getTaxNumber() {
        return tax_number;
    }

    public String getBusinessPremiseId() {
        return business_premise_id;
    }

    public SFurs_BPIdentifier getBpIdentifier() {
        return bp_identifier;
    }

    public Date getValidityDate() {
        return validity_date;
    }

    public String getClosingTag() {
        return closing_tag;
    }

    public List<SFurs_SoftwareSupplier> getSoftwareSupplier() {
        return software_supplier;
    }

    public String getSpecialNotes() {
        return special_notes;
    }

    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        Element xmlRoot = xmlNamespace.createElement("fu", "BusinessPremise");
        append(xmlRoot, xmlNamespace, "TaxNumber", tax_number);
        append(xmlRoot, xmlNamespace, "BusinessPremiseID", business_premise_id);
        xmlRoot.appendChild(bp_identifier.toXml(xmlDocument, xmlNamespace));
        // The yyyy-MM-dd pattern writes a four-digit year, two-digit month and two-digit day
        // joined by hyphens, with no time part. The default time zone decides which day that is. A
        // formatter is made per call, so concurrent calls share no SimpleDateFormat state.
        append(xmlRoot, xmlNamespace, "ValidityDate", new SimpleDateFormat("yyyy-MM-dd").format(validity_date));
        // ClosingTag and SpecialNotes are left out for null and "" alike, whereas TaxNumber and
        // BusinessPremiseID are written unconditionally.
        if (closing_tag != null && !closing_tag.isEmpty())
            append(xmlRoot, xmlNamespace, "ClosingTag", closing_tag);
        for (SFurs_SoftwareSupplier supplier : software_supplier)
            xmlRoot.appendChild(supplier.toXml(xmlDocument, xmlNamespace));
        if (special_notes != null && !special_notes.isEmpty())
            append(xmlRoot, xmlNamespace, "SpecialNotes", special_notes);
        return xmlRoot;
    }

    /**
     * Creates the child through the manager so it carries the fu prefix and namespace, then
     * appends it as the last child, so call order equals document order.
     */
    static void append(Element parent, CustomXmlNamespaceManager xmlNamespace, String name, String value) {
        Element xmlChild = xmlNamespace.createElement("fu", name);
        xmlChild.setTextContent(value);
        parent.appendChild(xmlChild);
    }

    @Override
    public String toString() {
        // Prints only the identifying fields; the request's toString embeds this text.
        return "BusinessPremise{taxNumber=" + tax_number + ", businessPremiseId=" + business_premise_id
                + ", closingTag=" + closing_tag + "}";
    }
}

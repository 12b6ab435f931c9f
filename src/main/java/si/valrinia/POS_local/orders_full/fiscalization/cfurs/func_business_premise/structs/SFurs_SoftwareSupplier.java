/*
 * Names one software supplier either by tax number or by foreign name, and writes it as
 * fu:SoftwareSupplier holding exactly one child.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * fu:SoftwareSupplier with fu:TaxNumber or fu:NameForeign.
 */
public class SFurs_SoftwareSupplier {
    private final SFurs_SoftwareSupplier_Choice choice;
    private final String value;

    public SFurs_SoftwareSupplier(SFurs_SoftwareSupplier_Choice choice, String value) {
        this.choice = choice;
        this.value = value;
    }

    public SFurs_SoftwareSupplier_Choice getChoice() {
        return choice;
    }

    public String getValue() {
        return value;
    }

    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        Element xmlRoot = xmlNamespace.createElement("fu", "SoftwareSupplier");
        // The enum constant's name becomes the child element name, so TaxNumber yields
        // fu:TaxNumber and NameForeign yields fu:NameForeign. Renaming a constant changes the XML.
        SFurs_BusinessPremise.append(xmlRoot, xmlNamespace, choice.name(), value);
        return xmlRoot;
    }
}

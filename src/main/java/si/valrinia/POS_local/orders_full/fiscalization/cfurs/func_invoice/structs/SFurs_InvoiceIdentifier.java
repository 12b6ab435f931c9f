/*
 * Holds the premise, device and number that identify an invoice, and writes them as three fu text
 * children in that order. The public toXml uses InvoiceIdentifier as the root name. The
 * package-private overload takes any root name for the same three children.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * fu:InvoiceIdentifier: BusinessPremiseID, ElectronicDeviceID, InvoiceNumber.
 */
public class SFurs_InvoiceIdentifier {
    private final String business_premise_id;
    private final String electronic_device_id;
    private final String invoice_number;

    public SFurs_InvoiceIdentifier(String business_premise_id, String electronic_device_id, String invoice_number) {
        this.business_premise_id = business_premise_id;
        this.electronic_device_id = electronic_device_id;
        this.invoice_number = invoice_number;
    }

    public String getBusiness_premise_id() {
        return business_premise_id;
    }

    public String getElectronic_device_id() {
        return electronic_device_id;
    }

    public String getInvoice_number() {
        return invoice_number;
    }

    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        return toXml(xmlDocument, xmlNamespace, "InvoiceIdentifier");
    }

    Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace, String rootName) {
        Element xmlRoot = xmlNamespace.createElement("fu", rootName);
        // Children are added through SFurs_VAT.append in call order. The values are strings, so
        // they are written exactly as given, without numeric formatting.
        SFurs_VAT.append(xmlRoot, xmlNamespace, "BusinessPremiseID", business_premise_id);
        SFurs_VAT.append(xmlRoot, xmlNamespace, "ElectronicDeviceID", electronic_device_id);
        SFurs_VAT.append(xmlRoot, xmlNamespace, "InvoiceNumber", invoice_number);
        return xmlRoot;
    }
}

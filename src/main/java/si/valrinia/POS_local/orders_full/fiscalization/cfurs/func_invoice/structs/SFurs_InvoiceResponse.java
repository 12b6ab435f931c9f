/*
 * Holds a fiscal invoice response: its Id, header, unique invoice ID and an optional error.
 * Parsing reads the Id attribute, then takes the first Header, UniqueInvoiceID and Error
 * descendant of the given element; any that is absent keeps its default. Writing emits only the Id
 * attribute and the Header child, so the unique invoice ID and error are not serialized. The XML
 * constructor delegates to fromXml.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.SFurs_Error;

public class SFurs_InvoiceResponse {
    private String _id = "";
    private SFurs_Header _header = null;
    private String _unique_invoice_id = "";
    private SFurs_Error _error = null;

    public SFurs_InvoiceResponse() { }

    public SFurs_InvoiceResponse(String id, SFurs_Header header) {
        _id = id;
        _header = header;
    }

    /**
     * Fills the fields through fromXml; its boolean result is discarded, and a missing Id
     * attribute surfaces as an exception from here.
     */
    public SFurs_InvoiceResponse(Element xml_element, CustomXmlNamespaceManager xml_namespace) {
        fromXml(xml_element, xml_namespace);
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public SFurs_Header getHeader() {
        return _header;
    }

    public void setHeader(SFurs_Header header) {
        _header = header;
    }

    public String getUniqueInvoiceId() {
        return _unique_invoice_id;
    }

    public void setUniqueInvoiceId(String unique_invoice_id) {
        _unique_invoice_id = unique_invoice_id;
    }

    public SFurs_Error getError() {
        return _error;
    }

    public void setError(SFurs_Error error) {
        _error = error;
    }

    public Element toXml(Document xml_document, CustomXmlNamespaceManager xml_namespace) {
        return toXml(xml_document, xml_namespace, "InvoiceResponse");
    }

    /**
     * Requires a header to have been set, since it is serialized unconditionally; an instance from
     * the no-argument constructor has a null header.
     */
    public Element toXml(Document xml_document, CustomXmlNamespaceManager xml_namespace, String root_name) {
        // Korenski element
        Element xml_root = xml_namespace.createElement("fu", root_name);

        // Atribut Id
        Attr xml_id = xml_document.createAttribute("Id");
        xml_id.setValue(_id);
        xml_root.setAttributeNode(xml_id);

        // Dodajanje elementa Header
        xml_root.appendChild(_header.toXml(xml_document, xml_namespace));

        // Vrnitev korenskega elementa
        return xml_root;
    }

    public boolean fromXml(Element xml_element, CustomXmlNamespaceManager xml_namespace) {
        // Parsiranje atributa Id
        Attr xml_id = xml_element.getAttributeNode("Id");
        // Precondition: the element carries an Id attribute, because getAttributeNode returns null
        // otherwise and getValue would then be called on null.
        _id = xml_id.getValue();

        // Parsiranje elementa Header
        // Header and Error are looked up inside xml_element by qualified name, as the response
        // document is not namespace aware.
        NodeList xml_nodes = xml_element.getElementsByTagName("fu:Header");
        // getElementsByTagName matches descendants at any depth in document order, so only the
        // first match is used.
        if (xml_nodes.getLength() > 0)
            _header = new SFurs_Header((Element)xml_nodes.item(0), xml_namespace);

        // Parsiranje elementa UniqueInvoiceID
        xml_nodes = xml_element.getElementsByTagName("fu:UniqueInvoiceID");
        if (xml_nodes.getLength() > 0)
            _unique_invoice_id = xml_nodes.item(0).getTextContent();

        // Parsiranje elementa Error
        xml_nodes = xml_element.getElementsByTagName("fu:Error");
        // The error stays null when no Error element is present, so a null from getError() means
        // the response carried none.
        if (xml_nodes.getLength() > 0)
            _error = new SFurs_Error((Element)xml_nodes.item(0), xml_namespace);

        // Vrnitev vrednosti
        return true;
    }
}

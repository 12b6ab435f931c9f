/*
 * Reads a business premise response element into its Id, header and optional error. The
 * constructor hands the element straight to fromXml, which fills the fields. Missing children
 * leave the header or error null, so a null getError means no fu:Error element was found.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.SFurs_Error;

/**
 * fu:BusinessPremiseResponse: Id, Header and, when refused, Error. Children are looked up inside
 * the response element by their qualified names.
 */
public class SFurs_BusinessPremiseResponse {
    private String _id = "";
    private SFurs_Header _header = null;
    private SFurs_Error _error = null;

    public SFurs_BusinessPremiseResponse(Element xml_element, CustomXmlNamespaceManager xml_namespace) {
        fromXml(xml_element, xml_namespace);
    }

    public String getId() {
        return _id;
    }

    public SFurs_Header getHeader() {
        return _header;
    }

    public SFurs_Error getError() {
        return _error;
    }

    public boolean fromXml(Element xml_element, CustomXmlNamespaceManager xml_namespace) {
        // getAttribute returns "" when Id is absent, so the id is never null after parsing.
        _id = xml_element.getAttribute("Id");

        // The search matches the literal qualified name across all descendants, so only an element
        // spelled with the fu prefix is found, and the first match in document order wins.
        NodeList xml_nodes = xml_element.getElementsByTagName("fu:Header");
        if (xml_nodes.getLength() > 0)
            _header = new SFurs_Header((Element) xml_nodes.item(0), xml_namespace);

        xml_nodes = xml_element.getElementsByTagName("fu:Error");
        if (xml_nodes.getLength() > 0)
            _error = new SFurs_Error((Element) xml_nodes.item(0), xml_namespace);

        return true;
    }
}

/*
 * Holds the code and message of a fiscal response error, filled either directly through the
 * constructor or from a response element by fromXml. Both default to empty strings. toString joins
 * them with one space, so an error read from an element that has neither child prints as a single
 * space.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.general;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The fu:Error part of a FURS response (fu:ErrorCode, fu:ErrorMessage).
 */
public class SFurs_Error {
    private String _error_code = "";
    private String _error_message = "";

    public SFurs_Error() { }

    public SFurs_Error(String error_code, String error_message) {
        _error_code = error_code;
        _error_message = error_message;
    }

    public SFurs_Error(Element xml_element, CustomXmlNamespaceManager xml_namespace) {
        fromXml(xml_element, xml_namespace);
    }

    public String getError_code() {
        return _error_code;
    }

    public String getError_message() {
        return _error_message;
    }

    /**
     * Reads the children by their qualified names, so it works on the namespace-unaware response
     * document too.
     */
    public boolean fromXml(Element xml_element, CustomXmlNamespaceManager xml_namespace) {
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // match in document order is used. A missing child leaves the previous value in place,
        // which is empty by default.
        NodeList xml_nodes = xml_element.getElementsByTagName("fu:ErrorCode");
        if (xml_nodes.getLength() > 0)
            _error_code = xml_nodes.item(0).getTextContent();

        xml_nodes = xml_element.getElementsByTagName("fu:ErrorMessage");
        if (xml_nodes.getLength() > 0)
            _error_message = xml_nodes.item(0).getTextContent();

        // Returns true whether or not either child was found.
        return true;
    }

    @Override
    public String toString() {
        return _error_code + " " + _error_message;
    }
}

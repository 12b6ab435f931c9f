/*
 * Carries the message ID and timestamp of a FURS message, both when building requests and when
 * reading responses. A new header takes a random UUID and the current time, a second constructor
 * takes explicit values, and the Element constructor delegates to fromXml. toXml writes MessageID
 * then DateTime using the same pattern that fromXml parses, so a header round-trips at second
 * precision.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * Message header (fu:Header/fu:MessageID, fu:DateTime). A new header gets a random UUID and the
 * current time.
 */
public class SFurs_Header {
    private String _message_id;
    private Date _date_time;

    public SFurs_Header() {
        _message_id = UUID.randomUUID().toString();
        _date_time = new Date();
    }

    public SFurs_Header(String message_id, Date date_time) {
        _message_id = message_id;
        _date_time = date_time;
    }

    public SFurs_Header(Element xml_element, CustomXmlNamespaceManager xml_namespace) {
        fromXml(xml_element, xml_namespace);
    }

    public String getMessageId() {
        return _message_id;
    }

    public Date getDateTime() {
        return _date_time;
    }

    public Element toXml(Document xml_document, CustomXmlNamespaceManager xml_namespace) {
        Element xml_root = xml_namespace.createElement("fu", "Header");

        Element xml_message_id = xml_namespace.createElement("fu", "MessageID");
        xml_message_id.setTextContent(_message_id);
        xml_root.appendChild(xml_message_id);

        Element xml_date_time = xml_namespace.createElement("fu", "DateTime");
        // The time is local to the default time zone, with no offset and no fractional seconds, so
        // milliseconds are dropped.
        xml_date_time.setTextContent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(_date_time));
        xml_root.appendChild(xml_date_time);

        return xml_root;
    }

    /**
     * Children are found by their qualified names, so the response document need not be
     * namespace aware. A DateTime that does not parse leaves the time at now.
     */
    public boolean fromXml(Element xml_element, CustomXmlNamespaceManager xml_namespace) {
        // MessageID gets no such default: if that element is missing, _message_id keeps its prior
        // value, which is null on the Element constructor path.
        _date_time = new Date();
        NodeList xml_nodes = xml_element.getElementsByTagName("fu:MessageID");
        if (xml_nodes.getLength() > 0)
            _message_id = xml_nodes.item(0).getTextContent();

        xml_nodes = xml_element.getElementsByTagName("fu:DateTime");
        if (xml_nodes.getLength() > 0) {
            try {
                // Parse failures are swallowed, keeping the time set above. SimpleDateFormat.parse
                // reads the leading match and ignores trailing text, so a suffix after the seconds
                // does not cause a failure, and the value is taken in the default time zone.
                _date_time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(xml_nodes.item(0).getTextContent());
            } catch (Exception ignored) { }
        }
        return true;
    }
}

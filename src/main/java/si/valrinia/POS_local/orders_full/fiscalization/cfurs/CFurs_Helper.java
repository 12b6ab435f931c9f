/*
 * Holds the three namespace URIs of the FURS messages and two static helpers. One helper binds the
 * soapenv, fu and xd prefixes to those URIs in a namespace manager for a given document, which
 * message builders then use to create prefixed elements. The other helper turns a finished DOM
 * document into text.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * XML helpers shared by the FURS requests.
 */
public class CFurs_Helper {

    public static final String NS_SOAPENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String NS_FU = "http://www.fu.gov.si/";
    public static final String NS_XD = "http://www.w3.org/2000/09/xmldsig#";

    public static String serializeXmlToString(Document document) throws TransformerException {
        StringWriter writer = new StringWriter();
        // A new identity transformer with default output settings copies the whole document into
        // the writer, and any transform failure propagates as TransformerException.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * The prefixes of the FURS messages: soapenv, fu and xd.
     */
    public static CustomXmlNamespaceManager xmlNamespaceManager(Document document) {
        CustomXmlNamespaceManager ns = new CustomXmlNamespaceManager(document);
        ns.addNamespace("soapenv", NS_SOAPENV);
        ns.addNamespace("fu", NS_FU);
        ns.addNamespace("xd", NS_XD);
        return ns;
    }
}

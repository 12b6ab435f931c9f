package si.valrinia.POS_local.orders_full.fiscalization.cfurs.general;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SOAP envelope around one FURS request: soapenv:Envelope/soapenv:Body/request. The envelope
 * declares every prefix of the namespace manager, so the serialized text carries them.
 */
public class SFurs_Soap {

    private final IFurs_Base body;

    public SFurs_Soap(IFurs_Base body) {
        this.body = body;
    }

    public IFurs_Base getBody() {
        return body;
    }

    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        Element xmlEnvelope = xmlNamespace.createElement("soapenv", "Envelope");
        for (Map.Entry<String, String> ns : xmlNamespace.getNamespaces().entrySet()) {
            xmlEnvelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns.getKey(), ns.getValue());
        }

        Element xmlBody = xmlNamespace.createElement("soapenv", "Body");
        xmlBody.appendChild(body.toXml(xmlDocument, xmlNamespace));
        xmlEnvelope.appendChild(xmlBody);

        return xmlEnvelope;
    }
}

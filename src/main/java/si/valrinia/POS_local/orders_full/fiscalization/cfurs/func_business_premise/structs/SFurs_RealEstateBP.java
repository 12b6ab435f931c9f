/*
 * Pairs a property identifier with an address and writes them as fu:RealEstateBP, nesting
 * PropertyID first and Address second. SFurs_BPIdentifier embeds this element when its choice is
 * RealEstateBP.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * fu:RealEstateBP: fu:PropertyID and fu:Address.
 */
public class SFurs_RealEstateBP {
    private final SFurs_PropertyID property_id;
    private final SFurs_Address address;

    public SFurs_RealEstateBP(SFurs_PropertyID property_id, SFurs_Address address) {
        this.property_id = property_id;
        this.address = address;
    }

    public SFurs_PropertyID getPropertyId() {
        return property_id;
    }

    public SFurs_Address getAddress() {
        return address;
    }

    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        Element xmlRoot = xmlNamespace.createElement("fu", "RealEstateBP");
        // Each part builds its own subtree through the same namespace manager, so all nodes belong
        // to one document and can be appended directly.
        xmlRoot.appendChild(property_id.toXml(xmlDocument, xmlNamespace));
        xmlRoot.appendChild(address.toXml(xmlDocument, xmlNamespace));
        return xmlRoot;
    }
}

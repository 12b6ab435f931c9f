/*
 * Wraps a header and a business premise into the request body. toXml creates the root with an Id
 * attribute of "data", then appends the header and premise elements in that order. The rootName
 * overload from IFurs_Base lets a caller choose another element name while keeping the same Id and
 * content.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.IFurs_Base;

/**
 * fu:BusinessPremiseRequest with Id "data", the reference that the signature points at.
 */
public class SFurs_BusinessPremiseRequest implements IFurs_Base {
    public static final String ID = "data";

    private final SFurs_Header header;
    private final SFurs_BusinessPremise business_premise;

    public SFurs_BusinessPremiseRequest(SFurs_Header header, SFurs_BusinessPremise business_premise) {
        this.header = header;
        this.business_premise = business_premise;
    }

    public SFurs_Header getHeader() {
        return header;
    }

    public SFurs_BusinessPremise getBusinessPremise() {
        return business_premise;
    }

    @Override
    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        return toXml(xmlDocument, xmlNamespace, "BusinessPremiseRequest");
    }

    @Override
    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace, String rootName) {
        Element xmlRoot = xmlNamespace.createElement("fu", rootName);
        // The Id is a plain, un-namespaced attribute whose value is the ID constant, identical for
        // every instance.
        xmlRoot.setAttribute("Id", ID);
        xmlRoot.appendChild(header.toXml(xmlDocument, xmlNamespace));
        xmlRoot.appendChild(business_premise.toXml(xmlDocument, xmlNamespace));
        return xmlRoot;
    }

    @Override
    public String toString() {
        // Shows the header's message ID followed by the premise summary from
        // SFurs_BusinessPremise.toString.
        return "BusinessPremiseRequest{messageId=" + header.getMessageId() + ", " + business_premise + "}";
    }
}

/*
 * Wraps a header and an invoice into the invoice request body. toXml puts the Id attribute "data"
 * on the root, then appends the header and the invoice. The overload from IFurs_Base allows a
 * different root element name with identical content.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_Header;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.IFurs_Base;

/**
 * fu:InvoiceRequest[@Id]/fu:Header, fu:Invoice. The signature references the Id.
 */
public class SFurs_InvoiceRequest implements IFurs_Base {
    /**
     * A fixed Id shared by every instance, exposed through getId; its value equals the business
     * premise request's ID constant.
     */
    private final String _id = "data";
    private final SFurs_Header _header;
    private final SFurs_Invoice _invoice;

    public SFurs_InvoiceRequest(SFurs_Header header, SFurs_Invoice invoice) {
        _header = header;
        _invoice = invoice;
    }

    public String getId() {
        return _id;
    }

    public SFurs_Header getHeader() {
        return _header;
    }

    public SFurs_Invoice getInvoice() {
        return _invoice;
    }

    @Override
    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        return toXml(xmlDocument, xmlNamespace, "InvoiceRequest");
    }

    @Override
    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace, String rootName) {
        Element xmlRoot = xmlNamespace.createElement("fu", rootName);
        xmlRoot.setAttribute("Id", _id);
        xmlRoot.appendChild(_header.toXml(xmlDocument, xmlNamespace));
        xmlRoot.appendChild(_invoice.toXml(xmlDocument, xmlNamespace));
        return xmlRoot;
    }
}

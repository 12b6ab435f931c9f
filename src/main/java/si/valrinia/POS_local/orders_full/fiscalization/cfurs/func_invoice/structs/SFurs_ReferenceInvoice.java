/*
 * Points an invoice at an earlier one by holding that invoice's identifier and issue time, and
 * writes them as fu:ReferenceInvoice. The identifier is written under the
 * ReferenceInvoiceIdentifier element name, followed by the issue time as a text child.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * fu:ReferenceInvoice: the identifier and issue time of the invoice that this one corrects.
 */
public class SFurs_ReferenceInvoice {
    private final SFurs_ReferenceInvoiceIdentifier reference_invoice_identifier;
    private final Date reference_invoice_issue_date_time;

    public SFurs_ReferenceInvoice(SFurs_ReferenceInvoiceIdentifier reference_invoice_identifier, Date reference_invoice_issue_date_time) {
        this.reference_invoice_identifier = reference_invoice_identifier;
        this.reference_invoice_issue_date_time = reference_invoice_issue_date_time;
    }

    public SFurs_ReferenceInvoiceIdentifier getReference_invoice_identifier() {
        return reference_invoice_identifier;
    }

    public Date getReference_invoice_issue_date_time() {
        return reference_invoice_issue_date_time;
    }

    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        Element xmlRoot = xmlNamespace.createElement("fu", "ReferenceInvoice");
        xmlRoot.appendChild(reference_invoice_identifier.toXml(xmlDocument, xmlNamespace, "ReferenceInvoiceIdentifier"));
        // Uses the same second-precision pattern as the message header, in the default time zone
        // with no offset. A new SimpleDateFormat per call means no formatter is shared between
        // threads.
        SFurs_VAT.append(xmlRoot, xmlNamespace, "ReferenceInvoiceIssueDateTime",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(reference_invoice_issue_date_time));
        return xmlRoot;
    }
}

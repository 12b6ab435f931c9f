/*
 * Builds the fu:ReferenceSalesBook element from a sales book number and issue date that are fixed
 * when the object is constructed. toXml creates the element through the namespace manager, fills
 * its two children using SFurs_VAT's shared append helper, and returns the element without
 * attaching it. The caller has to append the result to its own parent.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * fu:ReferenceSalesBook: a pre-numbered sales book invoice that this one corrects.
 */
public class SFurs_ReferenceSalesBook {
    private final String reference_sales_book_number;
    private final Date reference_sales_book_issue_date;

    public SFurs_ReferenceSalesBook(String reference_sales_book_number, Date reference_sales_book_issue_date) {
        this.reference_sales_book_number = reference_sales_book_number;
        this.reference_sales_book_issue_date = reference_sales_book_issue_date;
    }

    /**
     * The children are written in call order, number first and then date. The date is formatted as
     * yyyy-MM-dd in the JVM default time zone, so the day written is the local calendar day of the
     * stored instant.
     */
    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        Element xmlRoot = xmlNamespace.createElement("fu", "ReferenceSalesBook");
        SFurs_VAT.append(xmlRoot, xmlNamespace, "ReferenceSalesBookNumber", reference_sales_book_number);
        SFurs_VAT.append(xmlRoot, xmlNamespace, "ReferenceSalesBookIssueDate",
                new SimpleDateFormat("yyyy-MM-dd").format(reference_sales_book_issue_date));
        return xmlRoot;
    }
}

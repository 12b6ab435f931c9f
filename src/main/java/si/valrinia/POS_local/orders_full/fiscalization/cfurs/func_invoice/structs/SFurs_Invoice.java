/*
 * Holds the fields of one invoice and writes them as an XML element with the "fu" prefix. Callers
 * fill it through the constructor, the setters or the add helpers, then call toXml. toXml appends
 * the child elements in a fixed order and lets the identifier, each seller tax block and each
 * reference build their own elements. Some elements are always written, others only when their
 * value is set, non-zero or true. Lists are held as given, so a list passed to the constructor or
 * a list setter stays shared with the caller.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.IFurs_Base;

/**
 * Invoice data, serialized to the "fu:Invoice" XML element.
 */
public class SFurs_Invoice implements IFurs_Base {

    /**
     * Seller tax number, always written as TaxNumber.
     */
    private String tax_number = "";

    /**
     * Issue time, which stays at the epoch until it is set.
     */
    private Date issue_date_time = new Date(0);

    /**
     * Always written as NumberingStructure, even when empty.
     */
    private String numbering_structure = "";

    /**
     * Must be set before toXml, which calls toXml on it without a null check.
     */
    private SFurs_InvoiceIdentifier invoice_identifier = null;

    /**
     * Written as CustomerVATNumber only when not null or empty.
     */
    private String customer_vat_number = "";

    /**
     * The invoice, returns and payment amounts are written with two decimals, and returns_amount
     * is omitted when zero.
     */
    private double invoice_amount = 0.0;

    private double returns_amount = 0.0;

    private double payment_amount = 0.0;

    /**
     * toXml writes one element per entry, in list order.
     */
    private List<SFurs_TaxesPerSeller> taxes_per_seller = new ArrayList<SFurs_TaxesPerSeller>();

    private String operator_tax_number = "";

    /**
     * Written as ForeignOperator with the text "1" only when true; nothing is written when false.
     */
    private boolean foreign_operator = false;

    private String protected_id = "";

    /**
     * Follows the same rule as foreign_operator, written as SubsequentSubmit.
     */
    private boolean subsequent_submit = false;

    /**
     * May be replaced with null through the constructor or setters, and toXml skips a null list.
     */
    private List<SFurs_ReferenceInvoice> reference_invoice = new ArrayList<SFurs_ReferenceInvoice>();

    private List<SFurs_ReferenceSalesBook> reference_sales_book = new ArrayList<SFurs_ReferenceSalesBook>();

    /**
     * Written as SpecialNotes only when not null or empty.
     */
    private String special_notes = "";

    public SFurs_Invoice() {
    }

    /**
     * Stores every argument as given, including null; the lists are kept by reference, not copied.
     */
    public SFurs_Invoice(String tax_number, Date issue_date_time, String numbering_structure, SFurs_InvoiceIdentifier invoice_identifier, String customer_vat_number, double invoice_amount, double returns_amount, double payment_amount, List<SFurs_TaxesPerSeller> taxes_per_seller, String operator_tax_number, boolean foreign_operator, String protected_id, boolean subsequent_submit, List<SFurs_ReferenceInvoice> reference_invoice, List<SFurs_ReferenceSalesBook> reference_sales_book, String special_notes) {
        this.tax_number = tax_number;
        this.issue_date_time = issue_date_time;
        this.numbering_structure = numbering_structure;
        this.invoice_identifier = invoice_identifier;
        this.customer_vat_number = customer_vat_number;
        this.invoice_amount = invoice_amount;
        this.returns_amount = returns_amount;
        this.payment_amount = payment_amount;
        this.taxes_per_seller = taxes_per_seller;
        this.operator_tax_number = operator_tax_number;
        this.foreign_operator = foreign_operator;
        this.protected_id = protected_id;
        this.subsequent_submit = subsequent_submit;
        this.reference_invoice = reference_invoice;
        this.reference_sales_book = reference_sales_book;
        this.special_notes = special_notes;
    }

    public String getTax_number() {
        return tax_number;
    }

    public void setTax_number(String tax_number) {
        this.tax_number = tax_number;
    }

    public Date getIssue_date_time() {
        return issue_date_time;
    }

    public void setIssue_date_time(Date issue_date_time) {
        this.issue_date_time = issue_date_time;
    }

    public String getNumbering_structure() {
        return numbering_structure;
    }

    public void setNumbering_structure(String numbering_structure) {
        this.numbering_structure = numbering_structure;
    }

    public SFurs_InvoiceIdentifier getInvoice_identifier() {
        return invoice_identifier;
    }

    public void setInvoice_identifier(SFurs_InvoiceIdentifier invoice_identifier) {
        this.invoice_identifier = invoice_identifier;
    }

    public String getCustomer_vat_number() {
        return customer_vat_number;
    }

    public void setCustomer_vat_number(String customer_vat_number) {
        this.customer_vat_number = customer_vat_number;
    }

    public double getInvoice_amount() {
        return invoice_amount;
    }

    public void setInvoice_amount(double invoice_amount) {
        this.invoice_amount = invoice_amount;
    }

    public double getReturns_amount() {
        return returns_amount;
    }

    public void setReturns_amount(double returns_amount) {
        this.returns_amount = returns_amount;
    }

    public double getPayment_amount() {
        return payment_amount;
    }

    public void setPayment_amount(double payment_amount) {
        this.payment_amount = payment_amount;
    }

    public List<SFurs_TaxesPerSeller> getTaxes_per_seller() {
        return taxes_per_seller;
    }

    public void setTaxes_per_seller(List<SFurs_TaxesPerSeller> taxes_per_seller) {
        this.taxes_per_seller = taxes_per_seller;
    }

    /**
     * Returns a new array, so changes to it do not affect the list.
     */
    public SFurs_TaxesPerSeller[] getTaxes_per_seller_array() {
        return taxes_per_seller.toArray(new SFurs_TaxesPerSeller[0]);
    }

    /**
     * Copies the array into a new resizable ArrayList, so the add and clear helpers keep working
     * after this setter, and later changes to the array are not seen.
     */
    public void setTaxes_per_seller_array(SFurs_TaxesPerSeller[] taxes_per_seller_array) {
        this.taxes_per_seller = new ArrayList<>(Arrays.asList(taxes_per_seller_array));
    }

    public String getOperator_tax_number() {
        return operator_tax_number;
    }

    public void setOperator_tax_number(String operator_tax_number) {
        this.operator_tax_number = operator_tax_number;
    }

    public boolean isForeign_operator() {
        return foreign_operator;
    }

    public void setForeign_operator(boolean foreign_operator) {
        this.foreign_operator = foreign_operator;
    }

    public String getProtected_id() {
        return protected_id;
    }

    public void setProtected_id(String protected_id) {
        this.protected_id = protected_id;
    }

    public boolean isSubsequent_submit() {
        return subsequent_submit;
    }

    public void setSubsequent_submit(boolean subsequent_submit) {
        this.subsequent_submit = subsequent_submit;
    }

    public List<SFurs_ReferenceInvoice> getReference_invoice() {
        return reference_invoice;
    }

    public void setReference_invoice(List<SFurs_ReferenceInvoice> reference_invoice) {
        this.reference_invoice = reference_invoice;
    }

    public SFurs_ReferenceInvoice[] getReference_invoice_array() {
        return reference_invoice.toArray(new SFurs_ReferenceInvoice[0]);
    }

    public void setReference_invoice_array(SFurs_ReferenceInvoice[] reference_invoice_array) {
        this.reference_invoice = new ArrayList<>(Arrays.asList(reference_invoice_array));
    }

    public List<SFurs_ReferenceSalesBook> getReference_sales_book() {
        return reference_sales_book;
    }

    public void setReference_sales_book(List<SFurs_ReferenceSalesBook> reference_sales_book) {
        this.reference_sales_book = reference_sales_book;
    }

    public SFurs_ReferenceSalesBook[] getReference_sales_book_array() {
        return reference_sales_book.toArray(new SFurs_ReferenceSalesBook[0]);
    }

    /**
     * Package-private, unlike the other array setters.
     */
    void setReference_sales_book_array(SFurs_ReferenceSalesBook[] reference_sales_book_array) {
        this.reference_sales_book = new ArrayList<>(Arrays.asList(reference_sales_book_array));
    }

    public String getSpecial_notes() {
        return special_notes;
    }

    public void setSpecial_notes(String special_notes) {
        this.special_notes = special_notes;
    }

    /**
     * The count helpers return the current list sizes and fail on a list that was set to null.
     */
    public int taxesPerSellerCount() {
        return taxes_per_seller.size();
    }

    /**
     * The clear and add helpers always return true.
     */
    public boolean taxesPerSellerClear() {
        taxes_per_seller.clear();
        return true;
    }

    public boolean taxesPerSellerAdd(SFurs_TaxesPerSeller data) {
        taxes_per_seller.add(data);
        return true;
    }

    /**
     * The index must lie between 0 and the count minus one, otherwise List.get throws
     * IndexOutOfBoundsException.
     */
    public SFurs_TaxesPerSeller taxesPerSellerGet(int id) {
        return taxes_per_seller.get(id);
    }

    public int referenceInvoiceCount() {
        return reference_invoice.size();
    }

    public boolean referenceInvoiceClear() {
        reference_invoice.clear();
        return true;
    }

    public boolean referenceInvoiceAdd(SFurs_ReferenceInvoice data) {
        reference_invoice.add(data);
        return true;
    }

    public SFurs_ReferenceInvoice referenceInvoiceGet(int id) {
        return reference_invoice.get(id);
    }

    public int referenceSalesBookCount() {
        return reference_sales_book.size();
    }

    public boolean referenceSalesBookClear() {
        reference_sales_book.clear();
        return true;
    }

    public boolean referenceSalesBookAdd(SFurs_ReferenceSalesBook data) {
        reference_sales_book.add(data);
        return true;
    }

    public SFurs_ReferenceSalesBook referenceSalesBookGet(int id) {
        return reference_sales_book.get(id);
    }

    @Override
    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        // Uses "Invoice" as the element name, giving fu:Invoice.
        return toXml(xmlDocument, xmlNamespace, "Invoice");
    }

    @Override
    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace, String rootName) {
        // The child order below is fixed: tax number, issue time, numbering structure, identifier,
        // customer VAT number, invoice amount, returns amount, payment amount, seller tax blocks,
        // operator tax number, foreign operator, protected ID, subsequent submit, invoice
        // references, sales book references, special notes.
        Element xmlInvoice = xmlNamespace.createElement("fu", rootName);

        Element xmlTaxNumber = xmlNamespace.createElement("fu", "TaxNumber");
        xmlTaxNumber.setTextContent(tax_number);
        xmlInvoice.appendChild(xmlTaxNumber);

        Element xmlIssueDateTime = xmlNamespace.createElement("fu", "IssueDateTime");
        // Formats in the device's default time zone as year-month-day, a literal T, then 24-hour
        // time with seconds, with no zone offset and no milliseconds.
        xmlIssueDateTime.setTextContent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(issue_date_time));
        xmlInvoice.appendChild(xmlIssueDateTime);

        Element xmlNumberingStructure = xmlNamespace.createElement("fu", "NumberingStructure");
        xmlNumberingStructure.setTextContent(numbering_structure);
        xmlInvoice.appendChild(xmlNumberingStructure);

        Element xmlInvoiceIdentifier = invoice_identifier.toXml(xmlDocument, xmlNamespace);
        xmlInvoice.appendChild(xmlInvoiceIdentifier);

        if (!TextUtils.isEmpty(customer_vat_number)) {
            Element xmlCustomerVatNumber = xmlNamespace.createElement("fu", "CustomerVATNumber");
            xmlCustomerVatNumber.setTextContent(customer_vat_number);
            xmlInvoice.appendChild(xmlCustomerVatNumber);
        }

        Element xmlInvoiceAmount = xmlNamespace.createElement("fu", "InvoiceAmount");
        // Locale.US forces a dot as the decimal separator, and %.2f rounds to two decimals, e.g.
        // 12.5 becomes "12.50" and 3.456 becomes "3.46".
        xmlInvoiceAmount.setTextContent(String.format(Locale.US, "%.2f", invoice_amount).replace(',', '.'));
        xmlInvoice.appendChild(xmlInvoiceAmount);

        // A zero returns amount writes no element at all.
        if (returns_amount != 0.0) {
            Element xmlReturnsAmount = xmlNamespace.createElement("fu", "ReturnsAmount");
            xmlReturnsAmount.setTextContent(String.format(Locale.US, "%.2f", returns_amount).replace(',', '.'));
            xmlInvoice.appendChild(xmlReturnsAmount);
        }

        // The payment amount is always written, even when zero.
        Element xmlPaymentAmount = xmlNamespace.createElement("fu", "PaymentAmount");
        xmlPaymentAmount.setTextContent(String.format(Locale.US, "%.2f", payment_amount).replace(',', '.'));
        xmlInvoice.appendChild(xmlPaymentAmount);

        for (SFurs_TaxesPerSeller taxesPerSellerItem : taxes_per_seller) {
            Element xmlTaxesPerSellerItem = taxesPerSellerItem.toXml(xmlDocument, xmlNamespace);
            xmlInvoice.appendChild(xmlTaxesPerSellerItem);
        }

        // The operator tax number and protected ID are always written, even when empty.
        Element xmlOperatorTaxNumber = xmlNamespace.createElement("fu", "OperatorTaxNumber");
        xmlOperatorTaxNumber.setTextContent(operator_tax_number);
        xmlInvoice.appendChild(xmlOperatorTaxNumber);

        if (foreign_operator) {
            Element xmlForeignOperator = xmlNamespace.createElement("fu", "ForeignOperator");
            xmlForeignOperator.setTextContent("1");
            xmlInvoice.appendChild(xmlForeignOperator);
        }

        Element xmlProtectedId = xmlNamespace.createElement("fu", "ProtectedID");
        xmlProtectedId.setTextContent(protected_id);
        xmlInvoice.appendChild(xmlProtectedId);

        if (subsequent_submit) {
            Element xmlSubsequentSubmit = xmlNamespace.createElement("fu", "SubsequentSubmit");
            xmlSubsequentSubmit.setTextContent("1");
            xmlInvoice.appendChild(xmlSubsequentSubmit);
        }

        // A null reference list is skipped; otherwise each entry adds one element, in list order.
        if (reference_invoice != null) {
            for (SFurs_ReferenceInvoice referenceInvoiceItem : reference_invoice) {
                Element xmlReferenceInvoiceItem = referenceInvoiceItem.toXml(xmlDocument, xmlNamespace);
                xmlInvoice.appendChild(xmlReferenceInvoiceItem);
            }
        }

        if (reference_sales_book != null) {
            for (SFurs_ReferenceSalesBook referenceSalesBookItem : reference_sales_book) {
                Element xmlReferenceSalesBookItem = referenceSalesBookItem.toXml(xmlDocument, xmlNamespace);
                xmlInvoice.appendChild(xmlReferenceSalesBookItem);
            }
        }

        if (!TextUtils.isEmpty(special_notes)) {
            Element xmlSpecialNotes = xmlNamespace.createElement("fu", "SpecialNotes");
            xmlSpecialNotes.setTextContent(special_notes);
            xmlInvoice.appendChild(xmlSpecialNotes);
        }

        return xmlInvoice;
    }
}

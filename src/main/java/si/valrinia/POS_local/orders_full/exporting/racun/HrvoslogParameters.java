/*
 * A write-only holder for one exported document: callers fill it through the setters, and Gson
 * reads the private fields directly, so each field name is a JSON key and renaming a field changes
 * the upload.
 */
package si.valrinia.POS_local.orders_full.exporting.racun;

import java.util.ArrayList;

/**
 * A fiscal racun or dobavnica as uploaded to the data service (serialized with Gson).
 */
public class HrvoslogParameters {
    private String externalId;
    private String invoiceId;
    private String buyerTaxnum;
    private String dateOfIssue;
    private ValriniaOperater valriniaUser;
    private NacinPlacila paymentMethod;
    /**
     * The setter stores the list it is given without copying it, so changes made to that list
     * later show up in the upload.
     */
    private ArrayList<MaloprodajnaValriniaPostavka> specifications;

    public void setExternalId(String externalId) { this.externalId = externalId; }
    public void setInvoiceId(String invoiceId) { this.invoiceId = invoiceId; }
    public void setBuyerTaxnum(String buyerTaxnum) { this.buyerTaxnum = buyerTaxnum; }
    public void setDateOfIssue(String dateOfIssue) { this.dateOfIssue = dateOfIssue; }
    public void setValriniaUser(ValriniaOperater valriniaUser) { this.valriniaUser = valriniaUser; }
    public void setPaymentMethod(NacinPlacila paymentMethod) { this.paymentMethod = paymentMethod; }
    public void setSpecifications(ArrayList<MaloprodajnaValriniaPostavka> specifications) { this.specifications = specifications; }
}

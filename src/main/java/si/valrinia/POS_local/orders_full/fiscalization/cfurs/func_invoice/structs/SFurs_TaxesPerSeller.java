/*
 * Collects one seller's VAT breakdowns and non-VAT amounts and writes them as fu:TaxesPerSeller.
 * Callers fill it with the list constructor or vatAdd and the setters, then call toXml. toXml
 * appends each SFurs_VAT element in list order, then the five optional amounts, then the tax
 * number. All child building and number formatting goes through SFurs_VAT's package-level helpers,
 * so the amounts here have the same two-decimal, dot-separated text as the VAT entries.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.general.CustomXmlNamespaceManager;

/**
 * fu:TaxesPerSeller: VAT*, then the non-VAT amounts (each only when non-zero) and the seller's
 * tax number (only when set).
 */
public class SFurs_TaxesPerSeller {
    /**
     * The list is held by reference. getVat_list returns it and the list constructor stores the
     * caller's list as is, so changes made through either show up in the next toXml.
     */
    private List<SFurs_VAT> vat_list = new ArrayList<>();
    /**
     * An amount of exactly zero counts as absent: toXml skips it, so these defaults produce no
     * elements until a setter stores a nonzero value.
     */
    private double exempt_vat_taxable_amount = 0.0;
    private double reverse_vat_taxable_amount = 0.0;
    private double nontaxable_amount = 0.0;
    private double special_tax_rules_amount = 0.0;
    private double other_taxes_amount = 0.0;
    /**
     * When this is null or empty, no fu:SellerTaxNumber element is written.
     */
    private String seller_tax_number = "";

    public SFurs_TaxesPerSeller() { }

    public SFurs_TaxesPerSeller(List<SFurs_VAT> vat_list) {
        // A null list is replaced by an empty one so the loop in toXml never meets null. An empty
        // list writes no fu:VAT children.
        this.vat_list = vat_list != null ? vat_list : new ArrayList<>();
    }

    public List<SFurs_VAT> getVat_list() {
        return vat_list;
    }

    public boolean vatAdd(SFurs_VAT vat) {
        return vat_list.add(vat);
    }

    public double getExempt_vat_taxable_amount() {
        return exempt_vat_taxable_amount;
    }

    public void setExempt_vat_taxable_amount(double exempt_vat_taxable_amount) {
        this.exempt_vat_taxable_amount = exempt_vat_taxable_amount;
    }

    public double getReverse_vat_taxable_amount() {
        return reverse_vat_taxable_amount;
    }

    public void setReverse_vat_taxable_amount(double reverse_vat_taxable_amount) {
        this.reverse_vat_taxable_amount = reverse_vat_taxable_amount;
    }

    public double getNontaxable_amount() {
        return nontaxable_amount;
    }

    public void setNontaxable_amount(double nontaxable_amount) {
        this.nontaxable_amount = nontaxable_amount;
    }

    public double getSpecial_tax_rules_amount() {
        return special_tax_rules_amount;
    }

    public void setSpecial_tax_rules_amount(double special_tax_rules_amount) {
        this.special_tax_rules_amount = special_tax_rules_amount;
    }

    public double getOther_taxes_amount() {
        return other_taxes_amount;
    }

    public void setOther_taxes_amount(double other_taxes_amount) {
        this.other_taxes_amount = other_taxes_amount;
    }

    public String getSeller_tax_number() {
        return seller_tax_number;
    }

    public void setSeller_tax_number(String seller_tax_number) {
        this.seller_tax_number = seller_tax_number;
    }

    /**
     * The order of children follows the call order here: every fu:VAT first, then ExemptVAT,
     * ReverseVAT, Nontaxable, SpecialTaxRules and OtherTaxes amounts, and last SellerTaxNumber.
     * Reordering these lines reorders the output.
     */
    public Element toXml(Document xmlDocument, CustomXmlNamespaceManager xmlNamespace) {
        Element xmlRoot = xmlNamespace.createElement("fu", "TaxesPerSeller");
        for (SFurs_VAT vat : vat_list)
            xmlRoot.appendChild(vat.toXml(xmlDocument, xmlNamespace));
        appendAmount(xmlRoot, xmlNamespace, "ExemptVATTaxableAmount", exempt_vat_taxable_amount);
        appendAmount(xmlRoot, xmlNamespace, "ReverseVATTaxableAmount", reverse_vat_taxable_amount);
        appendAmount(xmlRoot, xmlNamespace, "NontaxableAmount", nontaxable_amount);
        appendAmount(xmlRoot, xmlNamespace, "SpecialTaxRulesAmount", special_tax_rules_amount);
        appendAmount(xmlRoot, xmlNamespace, "OtherTaxesAmount", other_taxes_amount);
        if (seller_tax_number != null && !seller_tax_number.isEmpty())
            SFurs_VAT.append(xmlRoot, xmlNamespace, "SellerTaxNumber", seller_tax_number);
        return xmlRoot;
    }

    /**
     * Only an exact 0.0 is skipped, and -0.0 compares equal to it, so it is skipped too. A small
     * nonzero value such as 0.004 still writes an element, whose text rounds to 0.00.
     */
    private static void appendAmount(Element parent, CustomXmlNamespaceManager xmlNamespace, String name, double value) {
        if (value != 0.0)
            SFurs_VAT.append(parent, xmlNamespace, name, SFurs_VAT.amount(value));
    }
}

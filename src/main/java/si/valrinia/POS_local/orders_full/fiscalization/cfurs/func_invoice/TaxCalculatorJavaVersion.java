/*
 * Splits grouped order amounts into the tax categories of one seller's tax block and returns them
 * as an SFurs_TaxesPerSeller. calculate walks each GroupedData once. Classifications 0, 1, 2 and 4
 * add their gross sum to the non-taxable, exempt, other-taxes and special-rules totals. Every
 * other classification is treated as VAT-rated and split into a net base and VAT by its rate. When
 * storno is true every amount is negated, so a cancellation yields the same figures with the
 * opposite sign, and only non-zero totals are placed in the result.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import java.util.ArrayList;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_VAT;

public class TaxCalculatorJavaVersion {

    /**
     * VAT rates in percent that calculate recognises besides 0; a VAT-rated record must carry one
     * of these exactly, since they are matched with ==.
     */
    private static final double DDVV = 22.0, DDVM = 9.5, DDVS = 5.0;

    public SFurs_TaxesPerSeller calculate(ArrayList<GroupedData> records, boolean storno) throws Exception {
        // Sign multiplier: 1 for a normal sale, -1 for a storno.
        double k = 1;
        if (storno)
            k = -1;

        double sumNonTaxable = 0.0;
        double sumSpecialTaxRules = 0.0;
        double sumOtherTaxes = 0.0;
        double sumExemptVATTaxable = 0.0;
        double taxableAmountV = 0.0;
        double taxableAmountM = 0.0;
        double taxableAmountS = 0.0;
        double taxableAmount0 = 0.0;
        double taxAmountV = 0.0;
        double taxAmountM = 0.0;
        double taxAmountS = 0.0;
        double taxAmount0 = 0.0;
        boolean oproscenaDobava = false;
        double sum76aClen = 0.0;


        for (GroupedData record : records) {
            boolean prejemnikPlacnik=false;
            boolean kupecFizicnaOseba=false;
            if(kupecFizicnaOseba && prejemnikPlacnik)
                prejemnikPlacnik=false;
            if (oproscenaDobava) {
                sumExemptVATTaxable += Math.round(Math.round(record.getSumOfZnesek() / (1 + record.getDavek() / 100) * 100) * k / 100);
                continue;
            }else if(prejemnikPlacnik){
                sum76aClen += Math.round(Math.round(record.getSumOfZnesek() / (1 + record.getDavek() / 100) * 100) * k / 100);
                continue;
            }
            if (record.getRazvrstitev() == 0) {
                // Rounds the gross sum to whole cents before applying the sign, e.g. 3.456 becomes
                // 346 cents, then -346 for a storno, so -3.46.
                sumNonTaxable += Math.round(Math.round(record.getSumOfZnesek() * 100) * k) / 100.0;
            } else if (record.getRazvrstitev() == 1) {
                double tmp = Math.round(record.getSumOfZnesek() * 100);
                sumExemptVATTaxable += Math.round(k * tmp) / 100.0;
            } else if (record.getRazvrstitev() == 2) {
                sumOtherTaxes += Math.round(Math.round(record.getSumOfZnesek() * 100) * k) / 100.0;
            } else if (record.getRazvrstitev() == 4) {
                sumSpecialTaxRules += Math.round(Math.round(record.getSumOfZnesek() * 100) * k) / 100.0;
            } else {
                // Net base is the gross divided by one plus the rate, e.g. 12.20 at 22 percent
                // gives 10.00 net and 12.20 minus 10.00 = 2.20 VAT; taking VAT as the remainder
                // makes base and VAT add back to the gross rounded to cents.
                double net = (record.getSumOfZnesek() / (1 + record.getDavek() / 100));
                double taxableAmount = Math.round(net * 100) / 100.0;
                if (record.getDavek() == DDVV) {
                    taxableAmountV += taxableAmount;
                    taxAmountV += Math.round((record.getSumOfZnesek() - taxableAmount) * 100) / 100.0;
                } else if (record.getDavek() == DDVM) {
                    taxableAmountM += taxableAmount;
                    taxAmountM += Math.round((record.getSumOfZnesek() - taxableAmount) * 100) / 100.0;
                } else if (record.getDavek() == 0.0) {
                    taxableAmount0 += taxableAmount;
                    taxAmount0 += Math.round((record.getSumOfZnesek() - taxableAmount) * 100) / 100.0;
                } else if (record.getDavek() == DDVS) {
                    taxableAmountS += taxableAmount;
                    taxAmountS += Math.round((record.getSumOfZnesek() - taxableAmount) * 100) / 100.0;
                } else {
                    // Any rate other than 22, 9.5, 5 or 0 aborts the whole calculation, and no
                    // partial result is returned.
                    throw new Exception("Critical error '927' during confirmation at FURS! Please call support immediately!");
                }
            }
        }

        // The VAT bases and amounts were summed unsigned in the loop, so the storno sign is
        // applied here once, unlike the other totals, which were signed per record.
        taxableAmountV *= k;
        taxableAmountM *= k;
        taxableAmountS *= k;
        taxableAmount0 *= k;
        taxAmountV *= k;
        taxAmountM *= k;
        taxAmountS *= k;
        taxAmount0 *= k;

        SFurs_VAT vat_22;
        SFurs_VAT vat_95;
        SFurs_VAT vat_0;
        SFurs_VAT vat_5;

        SFurs_TaxesPerSeller taxesPerSeller = new SFurs_TaxesPerSeller();

        // A VAT rate gets an entry only when its base is non-zero, and entries are added in the
        // order 22, 9.5, 0, 5; an entry whose base is zero is left out even if its tax is not.
        if (taxableAmountV != 0.0) {
            vat_22 = new SFurs_VAT(22.0, taxableAmountV, taxAmountV);
            taxesPerSeller.vatAdd(vat_22);
        }

        if (taxableAmountM != 0.0) {
            vat_95 = new SFurs_VAT(9.5, taxableAmountM, taxAmountM);
            taxesPerSeller.vatAdd(vat_95);
        }

        if (taxableAmount0 != 0.0) {
            vat_0 = new SFurs_VAT(0.0, taxableAmount0, taxAmount0);
            taxesPerSeller.vatAdd(vat_0);
        }

        if (taxableAmountS != 0.0) {
            vat_5 = new SFurs_VAT(5.0, taxableAmountS, taxAmountS);
            taxesPerSeller.vatAdd(vat_5);
        }

        // The remaining totals are set only when non-zero, so a zero category leaves that field of
        // SFurs_TaxesPerSeller at the value its constructor gives it.
        if (sumExemptVATTaxable != 0.0) {
            taxesPerSeller.setExempt_vat_taxable_amount(sumExemptVATTaxable);
        }

        if (sumNonTaxable != 0.0) {
            taxesPerSeller.setNontaxable_amount(sumNonTaxable);
        }

        if (sumSpecialTaxRules != 0.0) {
            taxesPerSeller.setSpecial_tax_rules_amount(sumSpecialTaxRules);
        }

        if (sumOtherTaxes != 0.0) {
            taxesPerSeller.setOther_taxes_amount(sumOtherTaxes);
        }
        if (sum76aClen != 0.0) {
            taxesPerSeller.setReverse_vat_taxable_amount(sum76aClen);
        }

        String sellerTaxNumber = "";

        if (!sellerTaxNumber.isEmpty()) {
            taxesPerSeller.setSeller_tax_number(sellerTaxNumber);
        }

        return taxesPerSeller;
    }
}

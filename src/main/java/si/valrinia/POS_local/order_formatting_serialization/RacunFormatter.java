/*
 * Builds the printable lines of a fiscal receipt from an order model. The header formatter gets
 * the persisted header map together with the FURS data. The item section uses the issuer's
 * tax-payer flag. Next come the VAT exemption clause lines, and last the footer formatter that the
 * factory picks from the payment method.
 */
package si.valrinia.POS_local.order_formatting_serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.persistent.PersistentMap;
import si.valrinia.POS_local.order_formatting_serialization.formatting.FormatterFactory;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderList;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class RacunFormatter {
    FormatterFactory factory;
    FursFiscalData fursFiscalData;
    Map<String,String> headerMap, footerMap;
    int row_width;

    public RacunFormatter(FursFiscalData fursFiscalData,int row_width) {
        this.fursFiscalData = fursFiscalData;
        this.factory = new FormatterFactory(true);
        // Both maps are read once, when the formatter is built, so later changes to the stored
        // content do not reach this instance.
        this.headerMap =PersistentMap.Get("persistInvoiceHeaderContent");
        this.footerMap =PersistentMap.Get("persistInvoiceFooterContent");
        this.row_width = row_width;
    }

    public ArrayList<String> Format(OrderViewModel mdl) throws Exception {
        ArrayList<Row> lst = mdl.getOriginalOrderList();
        new OrderList(lst,mdl.getOriginalHeaderRow());
        final var kupecRow = mdl.getOriginalPartner() == null ? null : mdl.getOriginalPartner().getRow();

        List<String> result = new ArrayList<>();

        // glava z identifikacijo računa in podatki o naročniku
        result.addAll(factory.GetHeaderFormatter(headerMap, fursFiscalData)
                .Format(mdl, kupecRow, row_width));

        // postavke
        result.addAll(new SpecificationFormatter(row_width, fursFiscalData.isDavcniZavezanec(), factory).Format(mdl));

        // This adds nothing when the clause is switched off or when the issuer is a tax payer.
        result.addAll(VatExemptionClause.lines(fursFiscalData, row_width));
        // The footer variant depends only on whether the payment method is exactly "Dobavnica".
        result.addAll(factory.GetFooterFormatter(mdl.getPaymentMethod().equals("Dobavnica"), fursFiscalData)
                .Format(mdl, row_width));

        return (ArrayList<String>)result;
    }

}

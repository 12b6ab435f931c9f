/*
 * Turns the rows shown on the order screen into tax totals: each non-separator row becomes a
 * Specifikacija, which TotalPrice_ByTaxClass groups and passes to the tax calculation. Two static
 * helpers then read totals back from the result: the sum of VAT, and the net sum of VAT-rated plus
 * exempt amounts.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import java.util.ArrayList;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_VAT;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class TotalPrice_ByTaxClass_OrderViewModel {

    public TotalPrice_ByTaxClass_OrderViewModel() {

    }

    public static double getTotalDdv(SFurs_TaxesPerSeller taxesPerSeller) {
        double total_ddv = 0;
        for (SFurs_VAT x : taxesPerSeller.getVat_list()) {
            total_ddv += x.getTaxAmount();
        }
        double total = total_ddv;
        return total;
    }

    /**
     * Adds the VAT bases and the exempt amount; non-taxable, other-taxes, special-rules and
     * reverse-charge amounts are not included.
     */
    public static double getTotalNoDdv(SFurs_TaxesPerSeller taxesPerSeller) {
        double total_no_ddv = 0;
        for (SFurs_VAT x : taxesPerSeller.getVat_list()) {
            total_no_ddv += x.getTaxableAmount();
        }
        total_no_ddv += taxesPerSeller.getExempt_vat_taxable_amount();
        double total = total_no_ddv;
        return total;
    }

    public SFurs_TaxesPerSeller Execute(OrderViewModel model) throws Exception {
        return Execute(model.getOriginalOrderList(), model.getOriginalHeaderRow());
    }

    public SFurs_TaxesPerSeller Execute(ArrayList<Row> model, Row headerRow) throws Exception{

        ArrayList<Specifikacija> specs = prepareSpecs(model, headerRow);

        SFurs_TaxesPerSeller taxesPerSeller = new TotalPrice_ByTaxClass().Execute(specs);

        return taxesPerSeller;

    }

    private ArrayList<Specifikacija> prepareSpecs(ArrayList<Row> rows, Row headerRow){
        ArrayList<Specifikacija> specs = new ArrayList<>();

        for(int i = 0; i < rows.size(); ++i){
            Row header = headerRow;
            Row curr = rows.get(i);

            if(!OrderLines.isSeparator(curr)) {
                // Cells are read by column name from the header row, with "Koli" matched as a
                // prefix. Commas become dots so that Double.parseDouble accepts decimal commas,
                // and text that still is not a number throws NumberFormatException.
                String tmp = OrderListHelper.GetValue_ByColumnName(curr, header, "Cena z davkom").replace(",", ".");
                String kol = OrderListHelper.GetValue_ByColumnNamePrefix(curr, header, "Koli").replace(",", ".");

                double sumofvalue = Double.parseDouble(tmp) * Double.parseDouble(kol);

                String tmp1 = OrderListHelper.GetValue_ByColumnName(curr, header, "Razvrstitev").replace(",", ".");
                // A blank classification becomes -1, which TaxCalculatorJavaVersion treats as
                // VAT-rated.
                if(tmp1.equals("")){
                    tmp1 = "-1";
                }

                String tmp2 = OrderListHelper.GetValue_ByColumnName(curr, header, "Davek").replace(",", ".");

                // The discount column is a percentage turned into a factor, e.g. price 2,50 times
                // quantity 3 with discount 10 gives 7.50 times 0.9 = 6.75.
                double popust = 1.0 - Double.parseDouble(OrderListHelper.GetValue_ByColumnName(curr, header, "Popust").replace(",", ".")) / 100.0;

                Specifikacija spec = new Specifikacija(sumofvalue * popust, Integer.parseInt(tmp1), Double.parseDouble(tmp2));

                specs.add(spec);
            }
        }

        return specs;
    }

}

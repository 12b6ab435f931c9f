/*
 * Groups order specifications by tax rate and classification and hands the groups to
 * TaxCalculatorJavaVersion as a normal, non-storno sale.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;

class TotalPrice_ByTaxClass {

    public TotalPrice_ByTaxClass() {

    }

    public SFurs_TaxesPerSeller Execute(ArrayList<Specifikacija> order) throws Exception{
        ArrayList<GroupedData> data = groupData(order);
        boolean storno = false;
        return new TaxCalculatorJavaVersion().calculate(data, storno);
    }

    public ArrayList<GroupedData> groupData(ArrayList<Specifikacija> specifications) {
        // Group the data by davek and razvrstitev, and sum up znesek
        Map<String, GroupedData> groupedResult = new HashMap<>();
        for (Specifikacija spec : specifications) {
            // The key joins the double rate and the int classification, e.g. 9.5 and 1 give
            // "9.5_1", so lines share a group only when both match exactly.
            String key = spec.getDavek() + "_" + spec.getRazvrstitev();
            // A new group starts at zero and is stored by the put below, and later lines with the
            // same key add to it.
            GroupedData currentData = groupedResult.getOrDefault(key, new GroupedData(0.0, spec.getDavek(), spec.getRazvrstitev()));
            double updatedSum = currentData.getSumOfZnesek() + spec.getZnesek();
            currentData.setSumOfZnesek(updatedSum);
            groupedResult.put(key, currentData);
        }

        // Convert the grouped data to a list
        return new ArrayList<>(groupedResult.values());
    }

}

/*
 * Frames the Osnovni item list by appending to the caller's list and returning it. Header adds
 * Naziv/Količina and Barkoda/Cena title rows between two rules. Footer adds a single SKUPAJ line
 * between rules, followed by a blank line.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;

class OsnovniWrapperFormatter implements IWrapperFormatter {
	RowFormatter rf;
	public OsnovniWrapperFormatter(RowFormatter rf) {
		this.rf = rf;
	}
	@Override
	public List<String> Header(List<String> lines) {
		lines.add(RowFormatter.hr(rf.row_length));
		lines.add(rf.Fit2StringsToNCharsSpaceAround("Naziv", "Količina"));
		lines.add(rf.Fit2StringsToNCharsSpaceAround("Barkoda", "Cena")); 
		lines.add(RowFormatter.hr(rf.row_length));

		return lines;
	}
	@Override
	public List<String> Footer(List<String> result, OrderViewModel model, double skupaj) throws Exception {

		SFurs_TaxesPerSeller ftps = new TotalPrice_ByTaxClass_OrderViewModel().Execute(model);		
		// The total is recomputed from the model's tax breakdown as tax plus net. "%5.2f" pads it
		// to at least five characters, so 3.5 prints as " 3.50".
		double total = TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(ftps) + TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(ftps);
		result.add(RowFormatter.hr(rf.row_length));
		result.add("SKUPAJ: " + String.format(RowFormatter.PRINT_LOCALE, "%5.2f", total) + " EUR");
		result.add(RowFormatter.hr(rf.row_length));
		result.add("");
		return result;
	}

}

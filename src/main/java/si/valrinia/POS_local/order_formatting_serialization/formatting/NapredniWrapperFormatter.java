/*
 * Frames the Napredni item list by appending to the caller's list and returning that same list.
 * Header adds the column titles between two rules, with a tax-rate column only for a zavezanec.
 * Footer computes a tax breakdown of the whole model with TotalPrice_ByTaxClass_OrderViewModel.
 * For a zavezanec it adds one row per VAT rate, an exempt-base row, and the net and tax totals.
 * Every order then ends with the amount to pay wrapped in brace markers.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.TotalPrice_ByTaxClass_OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_TaxesPerSeller;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_VAT;

class NapredniWrapperFormatter implements IWrapperFormatter {
	boolean zavezanec;
	RowFormatter rf;
	public NapredniWrapperFormatter(RowFormatter rf, boolean zavezanec) {
		this.zavezanec = zavezanec;
		this.rf = rf;
	}
	@Override
	public List<String> Header(List<String> lines) {
		lines.add(RowFormatter.hr(rf.row_length));
		lines.add(rf.Fit2StringsToNCharsSpaceAround("Naziv", "Količina"));
		if(zavezanec)
			lines.add(rf.Fit3StringsToNCharsSpaceAround("St.DDV", "Cena", "Znesek"));
		else 
			lines.add(rf.Fit2StringsToNCharsSpaceAround("Cena", "Znesek"));
		lines.add(RowFormatter.hr(rf.row_length));

		return lines;
	}
	@Override
	public List<String> Footer(List<String> list, OrderViewModel model, double skupaj) throws Exception {
		SFurs_TaxesPerSeller ftps = new TotalPrice_ByTaxClass_OrderViewModel().Execute(model);
		double total_ddv = TotalPrice_ByTaxClass_OrderViewModel.getTotalDdv(ftps);		
		double total_no_ddv = TotalPrice_ByTaxClass_OrderViewModel.getTotalNoDdv(ftps);	

		ArrayList<String> byDdvLines = extractByDDV(ftps);
		
		list.add(RowFormatter.hr(rf.row_length));
		if(zavezanec){
			list.add(rf.Fit4StringsToNCharsSpaceAround("Davek", "St.DDV", "Osnova", "Zn.DDV"));
			list.addAll(byDdvLines);
			list.add(rf.Fit2StringsToNCharsSpaceAround("Neto brez DDV:", String.format(RowFormatter.PRINT_LOCALE,"%.2f", total_no_ddv)));
			list.add(rf.Fit2StringsToNCharsSpaceAround("SKUPAJ DAVEK EUR:", String.format(RowFormatter.PRINT_LOCALE,"%.2f", total_ddv)));
			list.add(RowFormatter.hr(rf.row_length));
		}

		// The total to pay is recomputed from the breakdown as tax plus net, e.g. 3.30 + 15.00
		// gives 18.30.
		String total = "ZA PLAČILO EUR: " + String.format(RowFormatter.PRINT_LOCALE, "%.2f", (total_ddv + total_no_ddv));
		list.add("{!{!{" + total + "}!}!}");
		
		return list;
	}
	private ArrayList<String> extractByDDV(SFurs_TaxesPerSeller ftps) {
		ArrayList<String> byDdvLines = new ArrayList<>();
		// Each VAT entry gives one row of rate, taxable base and tax amount, each formatted to two
		// decimals with PRINT_LOCALE.
		for(SFurs_VAT vat : ftps.getVat_list()) {

			byDdvLines.add(
					rf.Fit4StringsToNCharsSpaceAround(
							"DDV",
							String.format(RowFormatter.PRINT_LOCALE, "%.2f", vat.getTaxRate()),
							String.format(RowFormatter.PRINT_LOCALE, "%.2f", vat.getTaxableAmount()),
							String.format(RowFormatter.PRINT_LOCALE, "%.2f", vat.getTaxAmount())
							));
		}
		
		
		double exempt_VAT = ftps.getExempt_vat_taxable_amount();
		// osnova, oproščena DDV
		if(Math.abs(exempt_VAT)  >= 0.005) {
		byDdvLines.add(
				rf.Fit4StringsToNCharsSpaceAround("DDV",
						String.format(RowFormatter.PRINT_LOCALE, "%.2f", 0.0),
						String.format(RowFormatter.PRINT_LOCALE, "%.2f", exempt_VAT),
						String.format(RowFormatter.PRINT_LOCALE, "%.2f", 0.0))
				);
		}
		return byDdvLines;
	}
	
	
}

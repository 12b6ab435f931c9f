package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;

/**
 * Frames the item table: the table head before the items, the totals after them.
 */
public interface IWrapperFormatter {
	List<String> Header(List<String> lines);
	List<String> Footer(List<String> lines, OrderViewModel model, double skupaj) throws Exception;
}

package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;

/**
 * The lines after the item table: payment, operator, fiscal data or signature.
 */
public interface IFooterFormatter {
	List<String> Format(OrderViewModel mdl, int row_width);
}

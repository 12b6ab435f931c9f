/*
 * The Osnovni layout has no footer: Format returns a new empty list and ignores its arguments.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;

class OsnovniFooterFormatter implements IFooterFormatter {
	public List<String> Format(OrderViewModel mdl, int row_width) {
		return new ArrayList<>();
	}
}

/*
 * Contract for per-item formatters: SetRowFormatter returns the formatter itself for chaining and
 * has to precede Format, which reads that formatter.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.List;

import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;

public interface IPostavkaFormatter {
	IPostavkaFormatter SetRowFormatter(RowFormatter rf);
	List<String> Format();
	default boolean spacedFromPrevious() { return false; }
	Postavka GetPostavka();
}

/*
 * Produces the item section of a ticket or receipt. The factory's body wrapper adds the heading
 * lines first. Each order row then becomes either a centred dash separator or the lines of a
 * per-row item formatter, and the item total is summed along the way. The wrapper's footer
 * receives that total at the end. The tax-payer flag chooses both the wrapper and each item
 * formatter.
 */
package si.valrinia.POS_local.order_formatting_serialization;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderLines;
import si.valrinia.POS_local.order_formatting_serialization.formatting.FormatterFactory;
import si.valrinia.POS_local.order_formatting_serialization.formatting.IPostavkaFormatter;
import si.valrinia.POS_local.order_formatting_serialization.formatting.IWrapperFormatter;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

public class SpecificationFormatter {
    int row_width;
    RowFormatter rf;
    FormatterFactory factory;
    boolean davcniZavezanec;

    public SpecificationFormatter(int row_width,boolean davcniZavezanec,FormatterFactory factory) {
        this.row_width = row_width;
        this.rf = new RowFormatter(row_width);
        this.factory = factory;
        this.davcniZavezanec = davcniZavezanec;
    }

    public List<String> Format(OrderViewModel mdl) throws Exception {
        double skupaj = 0;
        IWrapperFormatter wrapper = factory.GetBodyWrapper(rf,davcniZavezanec);
        List<String> lines = new ArrayList<String>();
        lines = wrapper.Header(lines);
        // ali je zadnja izpisana vrstica postavka (za razmik med postavkami)
        boolean afterItem = false;

        for (int i = 0; i < mdl.getOriginalOrderList().size(); i++) {
            final Row row = mdl.getOriginalOrderList().get(i);
            if (OrderLines.isSeparator(row)) {
                // With a row length of 32, this gives 16 dashes centred by 8 spaces on each side.
                lines.add(
                        rf.FitStringToNChars(
                                RowFormatter.hr(rf.row_length/2)));
                // Resetting the flag stops a blank line from appearing right after a separator.
                afterItem = false;
                continue;
            }
            IPostavkaFormatter pf = factory.GetPostavkaFormatter(row, mdl.getOriginalHeaderRow(), davcniZavezanec)
                    .SetRowFormatter(rf);
            // Only item rows count toward the total. For example, 2 × 1.50 plus 1 × 3.00 gives
            // 6.00.
            skupaj+=pf.GetPostavka().cenaZDDV  * pf.GetPostavka().kol;
            // A blank line goes in only between two consecutive items, and only when the item's
            // formatter asks for spacing.
            if (afterItem && pf.spacedFromPrevious())
                lines.add("");
            lines.addAll(pf.Format());
            afterItem = true;
        }

        // The footer gets the lines built so far, the model and the summed total, and it returns
        // the final list.
        return wrapper.Footer(lines,mdl,skupaj);
    }

}

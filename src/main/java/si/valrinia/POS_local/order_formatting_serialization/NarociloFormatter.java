/*
 * Builds the printable lines of an order ticket, using the markup tokens that the other formatters
 * use. The lines come in a fixed order: a centred title, then the header block from the factory's
 * header formatter with the partner row. After that come the table and operator lines, then the
 * item section from SpecificationFormatter, and last the trimmed comment. The factory is built
 * with the flag false, where RacunFormatter passes true.
 */
package si.valrinia.POS_local.order_formatting_serialization;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.formatting.FormatterFactory;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;
import si.valrinia.POS_local.till.TillTables;

public class NarociloFormatter {
    private final int rowWidth;
    private final FormatterFactory factory;

    public NarociloFormatter(int rowWidth) {
        this.factory = new FormatterFactory(false);
        this.rowWidth = rowWidth;
    }

    public ArrayList<String> Format(OrderViewModel mdl) throws Exception {
        // The partner row stays null when the order has no partner, and the header formatter is
        // then given null.
        final Row kupecRow = mdl.getOriginalPartner() == null ? null : mdl.getOriginalPartner().getRow();

        List<String> result = new ArrayList<>();

        // naslov
        result.add("{C{C{NAROČILO}C}C}");

        // glava z informacijami o kupcu
        result.addAll(factory.GetHeaderFormatter(null, null)
                .Format(mdl, kupecRow, rowWidth));

        // The table and operator lines must come after the header and before the items.
        appendMizaAndOperater(result, mdl);

        // postavke
        result.addAll(new SpecificationFormatter(rowWidth, false, factory).Format(mdl));

        // komentar, če je vnesen
        var comment = mdl.getComment();
        // The comment is added only when it is not blank. It goes in trimmed, after the items.
        if (comment != null && !comment.trim().isEmpty())
            result.add(comment.trim());

        // The cast holds because result was created as an ArrayList.
        return (ArrayList<String>) result;
    }

    // Izpiše mizo in operaterja v glavo naročila; prazni vnosi se izpustijo.
    private static void appendMizaAndOperater(List<String> result, OrderViewModel mdl) {
        // Miza: številska oznaka se prevede v ime mize, sicer se izpiše kot je
        var table = mdl.getTableName();
        if (table != null && !table.trim().isEmpty()) {
            String miza;
            try {
                // A numeric table name is turned into a label, so " 5 " becomes
                // TillTables.label(5). A name such as "Terrace" throws NumberFormatException and
                // is printed as it is.
                miza = TillTables.label(Integer.parseInt(table.trim()));
            } catch (NumberFormatException e) {
                miza = table.trim();
            }
            // Only the table line is wrapped in the {!{!{ }!}!} tokens; the operator line stays
            // plain text.
            result.add("{!{!{Miza: " + miza + "}!}!}");
        }
        // Operater: uporabniško ime izstavljalca
        var operater = mdl.getIzstavljalecUsername();
        if (operater != null && !operater.trim().isEmpty())
            result.add("Operater: " + operater.trim());
    }
}

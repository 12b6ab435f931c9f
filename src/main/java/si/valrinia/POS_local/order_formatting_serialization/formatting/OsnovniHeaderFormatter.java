/*
 * Builds the Osnovni header: the issue date as dd.MM.yyyy HH:mm:ss fitted to the row width, then
 * the buyer block. Unlike the Napredni header, it prints the buyer block under its Kupec heading.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

class OsnovniHeaderFormatter implements IHeaderFormatter{
	@Override
	public ArrayList<String> Format(OrderViewModel mdl, Row id, int row_width) {
		ArrayList<String> lines = new ArrayList<>();
		
		RowFormatter rf = new RowFormatter(row_width);

		// SimpleDateFormat is not thread-safe, so a new instance per call keeps concurrent calls
		// apart.
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		final Date date = mdl.getDate();
		final String datum = formatter.format(date);
		lines.add(rf.FitStringToNChars(datum));
		IHeaderFormatter.appendKupec(lines, id, true);
		
		return lines;
	}

}

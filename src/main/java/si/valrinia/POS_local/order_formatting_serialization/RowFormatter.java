package si.valrinia.POS_local.order_formatting_serialization;

import java.util.ArrayList;
import java.util.Locale;

public class RowFormatter {
	public static final Locale PRINT_LOCALE = new Locale("sl", "SI");

	public int row_length;
	private String fitted;
	public RowFormatter(int row_width) {
		this.row_length = row_width;
	}

	/**
	 * Centres term. A term longer than the row is returned unchanged, not cut. At width 10, "abc"
	 * gets 3 spaces on the left and 4 on the right, so an odd spare space goes to the right.
	 */
	public String FitStringToNChars(String term) {
		if(term.length() > row_length)
			return term;
		int lws = (row_length - term.length()) / 2;
		int rws = row_length - term.length() - lws;

		return whitespace(lws) + term + whitespace(rws);
	}

	/**
	 * Splits the free space into left, middle and right gaps, and the middle takes the remainder.
	 * At width 20, terms of 4 and 5 chars get gaps of 3, 5 and 3. Terms that are too long are
	 * joined by one space and may run past the row.
	 */
	public String Fit2StringToNChars(String term1, String term2) {
		if(term1.length() + term2.length() > row_length)
			return term1 + " " + term2;

		int lws = (row_length - term1.length() - term2.length()) / 3;
		int rws = lws;
		int mws = row_length - term1.length() - term2.length() - lws - rws;

		return whitespace(lws) + term1 + whitespace(mws) + term2 + whitespace(rws);
	}
	public String Fit2StringsToNCharsSpaceAround(String term1, String term2) {

		// When the two terms fill the row exactly, they are joined with no space.
		if (term1.length() + term2.length() > row_length)
			return term1 + " " + term2;

		int mws = row_length - term1.length() - term2.length();

		return term1 + whitespace(mws) + term2;

	}

	public String Fit3StringsToNCharsSpaceAround(String term1, String term2, String term3) {

		int totalLength = term1.length() + term2.length() + term3.length();

		// At width 20, terms of 3, 4 and 5 chars leave 8 spaces, split 4 and 4. With 7 spaces, the
		// second gap gets 4.
		if (totalLength + 2 > row_length) // +2 zaradi vsaj enega presledka med tremi besedami
			return term1 + " " + term2 + " " + term3;

		int totalSpace = row_length - totalLength;
		int spaceBetweenWords = totalSpace / 2;  // Razdelimo preostanek presledkov na dve točki med besedami

		// Ustvarimo presledke
		String space1 = whitespace(spaceBetweenWords);
		String space2 = whitespace(totalSpace - spaceBetweenWords);

		// Združimo besede in presledke
		return term1 + space1 + term2 + space2 + term3;
	}


	// Metoda za poravnavo besedila na sredino
	public  String centerString(String term) {

		// Če je dolžina terma večja od dolžine vrstice, vrnemo term takšen, kot je
		if (term.length() > row_length)
			return term;

		// Izračunamo presledke na levi in desni strani, da je term poravnan na sredino
		int lws = (row_length - term.length()) / 2;
		int rws = row_length - term.length() - lws;

		// Združimo presledke na levi in term ter presledke na desni strani in vrnemo rezultat
		return whitespace(lws) + term + whitespace(rws);
	}

	// Metoda za poravnavo besedila na desno
	public  String rightAlignString(String term) {

		// Če je dolžina terma večja od dolžine vrstice, vrnemo term takšen, kot je
		if (term.length() > row_length)
			return term;

		// Izračunamo presledke na levi strani, da je term poravnan na desno
		int lws = row_length - term.length();

		// Združimo presledke na levi in term in vrnemo rezultat
		return whitespace(lws) + term;
	}



	/**
	 * At width 30, terms totalling 20 chars get gaps of 3, 3 and 4 spaces.
	 */
	public String Fit4StringsToNCharsSpaceAround(String term1, String term2, String term3, String term4) {

		int totalLength = term1.length() + term2.length() + term3.length() + term4.length();

		if (totalLength + 3 > row_length) // +3 zaradi vsaj enega presledka med štirimi besedami
			return term1 + " " + term2 + " " + term3 + " " + term4;

		int totalSpace = row_length - totalLength;
		int spaceBetweenWords = totalSpace / 3;  // Prvi razmik dobi tretjino presledkov, preostanek se razdeli na druga dva

		// Ustvarimo presledke med besedami
		String space1 = whitespace(spaceBetweenWords);
		String space2 = whitespace((totalSpace - spaceBetweenWords) / 2);
		String space3 = whitespace((totalSpace - spaceBetweenWords - (totalSpace - spaceBetweenWords) / 2));


		// Združimo besede in presledke
		return term1 + space1 + term2 + space2 + term3 + space3 + term4;
	}



	public String FitLessThan4WordsToNChars(String line) {
		if (line.length() > row_length)
			return line;

		if (FitOneWordToNChars(line))
			return fitted;
		if (FitTwoWordsToNChars(line))
			return fitted;
		if (FitThreeWordsToNChars(line))
			return fitted;

		return line;
	}

	private boolean FitOneWordToNChars(String line) {

		String[] parts = getWordsFromLine(line);
		parts = concatenatePercentSignToPreviousOrNextTerm(parts);

		if (parts.length != 1)
			return false;
		int lws = (row_length - parts[0].length())/2;
		int rws = row_length - lws - parts[0].length();

		fitted = whitespace(lws) + parts[0] + whitespace(rws);
		return true;
	}

	private boolean FitTwoWordsToNChars(String line) {

		String[] parts = getWordsFromLine(line);
		parts = concatenatePercentSignToPreviousOrNextTerm(parts);
		if (parts.length != 2)
			return false;

		int wslen = row_length - parts[0].length() - parts[1].length();
		if (wslen < 0)
			return false;

		fitted = parts[0] + whitespace(wslen) + parts[1];
		return true;
	}

	private boolean FitThreeWordsToNChars(String line) {

		String[] parts = getWordsFromLine(line);
		parts = concatenatePercentSignToPreviousOrNextTerm(parts);
		if (parts.length != 3)
			return false;

		int ws = row_length - parts[0].length() - parts[1].length() - parts[2].length();

		fitted = parts[0] + whitespace(ws/2) + parts[1] + whitespace(ws/2 + (ws % 2 == 0 ? 0 : 1)) + parts[2];
		return true;
	}

	/**
	 * Unlike the instance methods, this takes the width as an argument. A negative gap falls back
	 * to a single space.
	 */
	public static String FitTwoWordsToNChars(String term1, String term2, int chars) {
		int wslen = chars - term1.length() - term2.length();
		if (wslen < 0)
			return term1 + " " + term2;
		return term1 + whitespace(wslen) + term2;
	}

	/**
	 * A lone "%" token is joined to the previous word, or to the next word if it comes first. For
	 * example, ["10","%","DDV"] gives ["10%","DDV"]. A "%" with no word on either side is dropped.
	 */
	public static String[] concatenatePercentSignToPreviousOrNextTerm(String[] parts) {
		var filtered = new ArrayList<String>();

		String leftover = "";
		for (int i = 0; i < parts.length; i++) {

			if ("%".equals(parts[i])) {
				if (filtered.size() > 0)
					filtered.set(filtered.size() - 1,  filtered.get(filtered.size() - 1) + "%");
				else
					leftover = "%";
			}
			else {
				filtered.add(leftover + parts[i]);
				leftover = "";
			}

		}

		var result = new String[filtered.size()];
		for (int i = 0; i < filtered.size(); i++)
			result[i] = filtered.get(i);

		return result;
	}

	/**
	 * A zero or negative count gives an empty string.
	 */
	public static String whitespace(int chars) {

		String spaces = "";
		for (int i = 0; i < chars; i++) {
			spaces = spaces + " ";
		}
		return spaces;
	}

	/**
	 * A zero or negative count gives an empty string.
	 */
	public static String hr(int chars) {
		String dashes = "";
		for (int i = 0; i < chars; i++) {
			dashes = dashes + "-";
		}
		return dashes;
	}

	public static String[] getWordsFromLine(String line)
	{
		String [] parts = line.split("\\s+");
		var resultList = new ArrayList<String>();
		for (String part : parts) {
			if (part == null || part.isEmpty() || part.equals(" ") || part.equals("\t") || part.equals("\n"))
				continue;
			resultList.add(part);
		}

		String [] result = new String[resultList.size()];
		for (int i = 0; i < resultList.size(); i++)
			result[i] = resultList.get(i);
		return result;
	}
}

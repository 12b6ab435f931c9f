/*
 * Adjusts receipt text to a printer's code page and line width. forCodePage keeps each encodable
 * character, spells the euro sign as "EUR", and otherwise tries Utils.toSicnik before falling back
 * to '?'. fitToWidth handles lines whose encoded bytes exceed the width only because some
 * characters take more than one byte. It deletes spaces, one at a time, from the widest run of
 * spaces.
 */
package si.valrinia.POS_local.printing.printer;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import si.valrinia.POS_local.printing.printer.utils.Utils;

/** Prilagoditev besedila kodni strani in širini tiskalnika. */
public final class PrinterText {

    /**
     * The euro sign, U+20AC.
     */
    private static final char EURO = '\u20AC';

    private PrinterText() {}

    /** Znake, ki jih kodna stran ne pozna, nadomesti z "EUR", znakom brez strešice ali '?'. */
    public static String forCodePage(String text, Charset charset) {
        CharsetEncoder encoder = charset.newEncoder();
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (encoder.canEncode(c)) {
                out.append(c);
            } else if (c == EURO) {
                // One character becomes three here, so the result can be longer than the input.
                out.append("EUR");
            } else {
                char plain = Utils.toSicnik(c);
                out.append(encoder.canEncode(plain) ? plain : '?');
            }
        }
        return out.toString();
    }

    /** Večbajtne znake izravna z odstranjevanjem presledkov iz najširših vrzeli. */
    public static String fitToWidth(String line, Charset charset, int width) {
        // over is the number of bytes beyond the width and extra is the number of bytes added by
        // multibyte characters. The line is changed only when both are positive, and at most
        // min(over, extra) spaces are removed. Example: width 32 and a 32-character line with two
        // 2-byte characters encodes to 34 bytes, so over is 2 and extra is 2, and two spaces are
        // removed, giving 32 bytes.
        int over = line.getBytes(charset).length - width;
        int extra = line.getBytes(charset).length - line.length();
        if (over <= 0 || extra <= 0) {
            return line;
        }
        StringBuilder sb = new StringBuilder(line);
        for (int i = 0; i < Math.min(over, extra); i++) {
            // Stops early once no run of two or more spaces is left, so the result can stay wider
            // than width.
            if (!removeOneSpaceFromWidestGap(sb)) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Only runs of two or more spaces qualify, because bestLength starts at 1 and a run must be
     * strictly longer, so single spaces between words are never removed. On a tie the first widest
     * run wins, and its first space is deleted.
     */
    private static boolean removeOneSpaceFromWidestGap(StringBuilder sb) {
        int bestStart = -1;
        int bestLength = 1;
        int i = 0;
        while (i < sb.length()) {
            if (sb.charAt(i) != ' ') {
                i++;
                continue;
            }
            int start = i;
            while (i < sb.length() && sb.charAt(i) == ' ') {
                i++;
            }
            if (i - start > bestLength) {
                bestStart = start;
                bestLength = i - start;
            }
        }
        if (bestStart < 0) {
            return false;
        }
        sb.deleteCharAt(bestStart);
        return true;
    }
}

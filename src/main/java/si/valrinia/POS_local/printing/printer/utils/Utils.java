package si.valrinia.POS_local.printing.printer.utils;

/**
 * Šumniki for printers that can't print them: č, š, ž, ć, đ and their capitals become the plain
 * letter.
 */
public final class Utils {

    private static final String SUMNIKI = "čšžćđČŠŽĆĐ";
    private static final String PLAIN = "cszcdCSZCD";

    private Utils() {}

    /** The plain letter for a šumnik; any other character unchanged. */
    public static char toSicnik(char c) {
        int i = SUMNIKI.indexOf(c);
        return i < 0 ? c : PLAIN.charAt(i);
    }

    public static String RemoveSumniks(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            out.append(toSicnik(text.charAt(i)));
        }
        return out.toString();
    }
}

/*
 * Builds the lines of a printer test page: the app name, a title, the printer description, a line
 * of non-ASCII letters, the current date and a digit ruler 32 columns wide. Centered lines are
 * wrapped in the same markers that DocumentPreviewText centers, so the same list can be both
 * previewed and printed.
 */
package si.valrinia.POS_local.printing;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.printing.printer.PrinterChooser;
import si.valrinia.POS_local.printing.printer.PrinterCodePage;
import si.valrinia.POS_local.printing.printer.PrinterType;

public final class TestDocument {

    private static final int WIDTH = 32;
    /**
     * Holds non-ASCII letters in lower and upper case, so the printed page shows how the selected
     * code page renders them.
     */
    private static final String SUMNIKI = "Sumniki: \u0161\u010d\u017e\u0111\u0107 \u0160\u010c\u017d\u0110\u0106";

    private TestDocument() {
    }

    public static ArrayList<String> lines(Context context) {
        ArrayList<String> lines = new ArrayList<>();
        lines.add(centered(context.getString(R.string.app_name)));
        lines.add(centered("PREIZKUSNI TISK"));
        lines.add("");
        lines.add(repeated('-'));
        lines.add("");
        lines.add("Tiskalnik:");
        lines.add(PrinterType.describe());
        // The selected device and code page lines are added only for Bluetooth printers; any other
        // printer type gets one blank line in their place.
        if (PrinterType.isBluetooth()) {
            lines.add(PrinterChooser.describeSelected());
            lines.add("");
            lines.add("Kodna stran: " + PrinterCodePage.describe());
        } else {
            lines.add("");
        }
        lines.add(SUMNIKI);
        lines.add("Datum: " + now());
        lines.add("");
        lines.add(ruler());
        lines.add(repeated('-'));
        lines.add("");
        lines.add(centered("Tiskalnik deluje"));
        return lines;
    }

    private static String centered(String text) {
        return "{C{C{" + text + "}C}C}";
    }

    private static String ruler() {
        StringBuilder sb = new StringBuilder();
        // Prints the last digit of each column number, so 32 columns give "1234567890" three times
        // followed by "12", and a line that wraps early shows the column where it was cut.
        for (int i = 1; i <= WIDTH; i++) {
            sb.append(i % 10);
        }
        return sb.toString();
    }

    private static String repeated(char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < WIDTH; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}

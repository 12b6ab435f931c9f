package si.valrinia.POS_local.printing;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.function.Consumer;

import si.valrinia.POS_local.printing.printer.PrinterCodePage;
import si.valrinia.POS_local.printing.printer.PrinterText;
import si.valrinia.POS_local.printing.printer.ThermalPrinter2;

/**
 * Finds the code page that prints the Slovene letters correctly on THIS
 * printer.
 *
 * A thermal printer turns a byte into a letter by looking it up in a code
 * page table, and the same byte is a different letter in different tables.
 * So the SAME three letters are printed through every {@code ESC t} table and
 * in every column's encoding: the row and column where they appear correctly
 * is the right one.
 *
 * The sweep writes raw ESC/POS, so it tests the {@code ESC t} command itself.
 */
public final class CodePageTest {

    private static final byte ESC = 0x1B;
    private static final byte LF = 0x0A;

    /**
     * The ESC t byte runs from 0 to 63, which gives 64 rows. Each row prints "tNN " and then the
     * letters in the three columns.
     */
    private static final int FIRST = 0;
    private static final int LAST = 63;

    /** The three letters printed in each column. */
    private static final String SLOVENE = "ščž";

    /**
     * This array runs in step with COLUMN_LABELS: index i names the same column in both.
     */
    private static final String[] COLUMNS = {"IBM852", "windows-1250", "ISO-8859-2"};

    private static final String[] COLUMN_LABELS = {"852", "1250", "8859-2"};

    /** Lower and upper case letters for the baseline lines. */
    private static final String SAMPLE = "ščžđć ŠČŽĐĆ";

    private CodePageTest() {
    }

    /** Prints the test page on the thermal printer. */
    public static void go(Activity host, Runnable onSuccess, Consumer<Exception> onFailure) {
        PrinterTask.go(host, "Tiskam...", new PrinterTask.Work() {
            public void run() throws Exception {
                ThermalPrinter2.getInstance().printRaw(page());
            }
        }, onSuccess, onFailure);
    }

    /** The test page, as ESC/POS. */
    public static byte[] page() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // ESC @ — start from the printer's defaults.
        write(out, new byte[]{ESC, '@'});

        // All fixed text is plain ASCII, because ascii() would print š, č or ž as '?' before any
        // table is chosen.
        line(out, "PREIZKUS KODNIH STRANI");
        line(out, "");
        line(out, "Brez ukaza ESC t:");
        baseline(out, "ASCII", "US-ASCII");
        baseline(out, "UTF8 ", "UTF-8");
        line(out, "");
        line(out, "Stolpci: 852 1250 8859-2");
        // Name the columns this phone cannot encode.
        missingColumns(out);
        line(out, "Poiscite stolpec, kjer so vse");
        line(out, "tri crke pravilne:");
        line(out, "");

        for (int t = FIRST; t <= LAST; t++) {
            sweep(out, t);
        }

        line(out, "");
        line(out, "Prazna vrstica pomeni, da");
        line(out, "tiskalnik te tabele nima.");
        line(out, "Sporocite stevilko vrstice in");
        line(out, "stolpec, ki je pravilen.");

        // Leave the printer on the configured code page.
        restore(out);
        // Feed a few lines so the last one comes out of the printer.
        write(out, new byte[]{LF, LF, LF});
        return out.toByteArray();
    }

    private static void sweep(ByteArrayOutputStream out, int t) {
        // The label is written before ESC t, while the printer is still on its defaults after the
        // last reset, so the digits print correctly in every row.
        write(out, ascii(String.format(Locale.US, "t%02d ", t)));
        write(out, selectCodePage(t));
        for (int i = 0; i < COLUMNS.length; i++) {
            if (supported(COLUMNS[i])) {
                // The same three letters are encoded in each column's charset. Their bytes then
                // differ, and only the matching table shows them right.
                write(out, SLOVENE.getBytes(Charset.forName(COLUMNS[i])));
            } else {
                // Three hyphens in place of the three letters.
                write(out, ascii("---"));
            }
            write(out, ascii(" "));
        }
        write(out, new byte[]{LF});

        // Reset the printer after every row.
        write(out, new byte[]{ESC, '@'});
    }

    /**
     * What the bytes look like with NO {@code ESC t} at all — the printer's
     * own default.
     */
    private static void baseline(ByteArrayOutputStream out, String label, String charsetName) {
        if (!supported(charsetName)) {
            line(out, " " + label + " (ni na voljo)");
            return;
        }
        Charset charset = Charset.forName(charsetName);
        write(out, ascii(" " + label + " "));
        String forPrinter = PrinterText.forCodePage(SAMPLE, charset);
        // Bytes in the charset's own encoding, with no table selected, show what the printer does
        // by default.
        write(out, forPrinter.getBytes(charset));
        write(out, new byte[]{LF});
        // Reset the printer again.
        write(out, new byte[]{ESC, '@'});
    }

    private static void missingColumns(ByteArrayOutputStream out) {
        StringBuilder missing = new StringBuilder();
        for (int i = 0; i < COLUMNS.length; i++) {
            if (!supported(COLUMNS[i])) {
                if (missing.length() > 0) {
                    missing.append(" ");
                }
                missing.append(COLUMN_LABELS[i]);
            }
        }
        if (missing.length() > 0) {
            line(out, "Telefon nima tabele: " + missing);
        }
    }

    /**
     * Leave the printer on the configured code page, instead of on whatever
     * row the sweep ended on.
     */
    private static void restore(ByteArrayOutputStream out) {
        // -1 means no table is configured. The printer then stays on the defaults from the last
        // ESC @.
        int current = PrinterCodePage.escPosId();
        if (current != -1) {
            write(out, selectCodePage(current));
        }
    }

    /**
     * isSupported throws for an illegal charset name. Catching it turns such a name into "not
     * supported".
     */
    private static boolean supported(String charsetName) {
        try {
            return Charset.isSupported(charsetName);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] selectCodePage(int t) {
        // The ESC t argument is one byte. Values 0 to 63 fit without wrapping.
        return new byte[]{ESC, 't', (byte) t};
    }

    private static void line(ByteArrayOutputStream out, String text) {
        write(out, ascii(text));
        write(out, new byte[]{LF});
    }

    private static byte[] ascii(String text) {
        return text.getBytes(Charset.forName("US-ASCII"));
    }

    /** Writes the whole array. */
    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}

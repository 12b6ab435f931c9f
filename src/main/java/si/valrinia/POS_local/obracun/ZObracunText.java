package si.valrinia.POS_local.obracun;

import android.content.Context;

import java.util.ArrayList;

import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.printing.DocumentComposerWrapper;
import si.valrinia.POS_local.printing.DocumentPreviewText;

/**
 * The shared composition of a Z-obracun into report lines and rendered
 * preview text.
 */
public final class ZObracunText {

    /** Receipt width in characters. */
    private static final int WIDTH = 32;

    private ZObracunText() {
    }

    /** The title line: the Z-obracun number, or the X-obracun marker. */
    public static String headerLine(Obracun obracun) {
        // Id 0 marks the X-obracun. Its number is not shown.
        return obracun.getId() == 0L
                ? "X Obračun"
                : "Z Obračun št.: " + obracun.getNumber();
    }

    /** The report lines of {@code obracun}, header included. */
    public static ArrayList<String> lines(Context context,
                                          Obracun obracun,
                                          FursFiscalData fd) throws Exception {
        // A new formatter is built per call, always at WIDTH characters whatever the printer.
        return new ZObracunFormatter(WIDTH, fd).Format(context, obracun, headerLine(obracun));
    }

    /** The report, rendered through the document composer. */
    public static String of(Context context, Obracun obracun, FursFiscalData fd)
            throws Exception {
        ArrayList<String> lines = lines(context, obracun, fd);
        try {
            // Only IllegalStateException falls back to the plain lines. Other composer errors, and
            // any failure from lines(), propagate to the caller.
            return DocumentPreviewText.of(new DocumentComposerWrapper().compose(lines));
        } catch (IllegalStateException ex) {
            return DocumentPreviewText.of(lines); // composer unavailable: show the plain lines
        }
    }
}

/*
 * Turns a printer transcript into a standalone HTML page whose body sits in one styled pre block.
 * The single-string overload escapes the whole text. The list overload checks each line for FURS
 * or UPN QR content and replaces such a line with an inline SVG; other lines go through
 * DocumentPreviewText and are escaped. Both QR kinds share svg(), which draws the dark modules as
 * one path over a white square with a quiet-zone margin.
 */
package si.valrinia.POS_local.mail;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.util.Collections;
import java.util.List;

import si.valrinia.POS_local.printing.DocumentPreviewText;
import si.valrinia.POS_local.printing.printer.FursQrCodeRenderer;
import si.valrinia.POS_local.printing.printer.FursQrMatrix;
import si.valrinia.POS_local.printing.printer.UpnQrCode;

/**
 * Printer transcript to an HTML document. QR code lines are inlined as SVG.
 */
public final class DocumentHtml {

    /**
     * Displayed width and height of the FURS QR in pixels; the viewBox scales the module grid to
     * fit this size.
     */
    private static final int QR_PIXELS = 180;
    private static final int UPN_QR_PIXELS = 260;

    private DocumentHtml() {
    }

    public static String of(String title, String transcript) {
        // A null transcript yields a page with an empty body.
        return page(title, escape(transcript == null ? "" : transcript));
    }

    public static String of(String title, List<String> transcriptLines) {
        StringBuilder body = new StringBuilder();
        for (String line : transcriptLines) {
            String fursQr = FursQrCodeRenderer.contentOf(line);
            String upnQr = UpnQrCode.contentOf(line);
            // FURS content wins over UPN, and empty FURS content counts as none. If encoding
            // fails, qr stays null and the line is rendered as text instead.
            String qr = fursQr != null && !fursQr.isEmpty()
                    ? qrSvg(fursQr)
                    : upnQr == null ? null : upnSvg(upnQr);
            if (qr != null) {
                // The block-level centred span keeps the SVG on its own row inside the pre text.
                body.append("<span style=\"display:block;text-align:center;\">")
                        .append(qr).append("</span>");
            } else {
                // Each line is rendered on its own, and the result is escaped because page()
                // inserts the body unchanged.
                body.append(escape(DocumentPreviewText.of(Collections.singletonList(line))));
            }
        }
        return page(title, body.toString());
    }

    /** An SVG of the FURS QR; null when it cannot be encoded (caller keeps the text line). */
    static String qrSvg(String data) {
        ByteMatrix matrix;
        try {
            matrix = FursQrMatrix.encode(data);
        } catch (Exception e) {
            return null;
        }
        // FURS codes get a four-module quiet zone, and a ByteMatrix cell counts as dark when it
        // holds 1.
        return svg(matrix.getWidth(), 4, (x, y) -> matrix.get(x, y) == 1, QR_PIXELS, "FURS QR");
    }

    static String upnSvg(String content) {
        BitMatrix matrix;
        try {
            matrix = UpnQrCode.encode(content);
        } catch (Exception e) {
            return null;
        }
        // UPN codes get a two-module quiet zone, and the BitMatrix already reports dark modules as
        // booleans.
        return svg(matrix.getWidth(), 2,
                (x, y) -> matrix.get(x, y), UPN_QR_PIXELS, "UPN QR");
    }

    private interface Modules {
        boolean dark(int x, int y);
    }

    /**
     * Draws all dark modules as a single path instead of one rect per module.
     */
    private static String svg(int size, int quiet, Modules modules, int pixels, String label) {
        // For a 21-module code with quiet zone 4, the viewBox is 29 units square, and module (0,0)
        // is drawn as "M4 4h1v1h-1z".
        int total = size + quiet * 2;
        StringBuilder path = new StringBuilder();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (modules.dark(x, y)) {
                    // Each dark module becomes a closed unit-square subpath offset by the quiet
                    // zone, and all of them are joined into one path string.
                    path.append('M').append(x + quiet).append(' ').append(y + quiet).append("h1v1h-1z");
                }
            }
        }
        // crispEdges stops anti-aliased seams from showing between neighbouring module squares.
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + pixels
                + "\" height=\"" + pixels + "\" viewBox=\"0 0 " + total + " " + total
                + "\" shape-rendering=\"crispEdges\" role=\"img\" aria-label=\"" + label + "\">"
                + "<rect width=\"" + total + "\" height=\"" + total + "\" fill=\"#ffffff\"/>"
                + "<path fill=\"#000000\" d=\"" + path + "\"/></svg>";
    }

    private static String page(String title, String body) {
        // Only the title is escaped here; the body must already be safe markup, which both of()
        // overloads ensure.
        return "<!DOCTYPE html>\n"
                + "<html lang=\"sl\">\n"
                + "<head>\n"
                + "<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + escape(title) + "</title>\n"
                + "</head>\n"
                + "<body style=\"margin:0;padding:16px;background:#f4f4f7;\">\n"
                + "<pre style=\"display:inline-block;margin:0;padding:16px 20px;"
                + "background:#ffffff;border:1px solid #e0e0e8;"
                + "font-family:'Courier New',Courier,monospace;font-size:14px;line-height:1.35;"
                + "color:#222222;\">" + body + "</pre>\n"
                + "</body>\n"
                + "</html>\n";
    }

    /**
     * Replaces &, <, > and " with entities one character at a time, so nothing is escaped twice.
     * Single quotes pass through unchanged. A null text throws, which is why of() maps a null
     * transcript to "".
     */
    static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }
}

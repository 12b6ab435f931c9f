package si.valrinia.POS_local.printing.printer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import si.valrinia.POS_local.upn_qr.UpnQrContent;

/**
 * Encodes the UPN QR code, rasterises it for the printer and packs its content
 * into a single document line and back.
 *
 * @see UpnQrContent
 */
public final class UpnQrCode {

    /** QR code version of the UPN QR code. */
    public static final int VERSION = 15;
    /**
     * 4 × 15 + 17 = 77 modules a side.
     */
    public static final int MODULES = 4 * VERSION + 17;

    /**
     * Modules of the quiet zone around the code.
     */
    public static final int QUIET_ZONE_MODULES = 2;

    /** Printed width of the code in dots. */
    public static final int WIDTH_DOTS = 384;

    /** Bytes in one raster row. */
    public static final int ROW_BYTES = WIDTH_DOTS / 8;

    /** Markers around the content in a document line. */
    private static final String OPEN = "<upnqr>";
    private static final String CLOSE = "</upnqr>";

    /** Escape character for backslashes and new lines in the packed content. */
    private static final char ESCAPE = '\\';

    private UpnQrCode() {
    }

    /**
     * Dot coordinates of the module edges across the printed width, rounded.
     */
    public static int[] moduleEdges() {
        // 384 / 77 ≈ 4.99 dots per module. Rounding each edge makes every module 4 or 5 dots wide,
        // with edges[0] = 0 and edges[77] = 384.
        int[] edges = new int[MODULES + 1];
        for (int i = 0; i <= MODULES; i++) {
            edges[i] = (int) Math.round(WIDTH_DOTS * (double) i / MODULES);
        }
        return edges;
    }

    /**
     * Dots of the quiet zone above and below the code.
     */
    public static int quietDots() {
        // round(384 × 2 / 77) = round(9.97) = 10 dots.
        return moduleEdges()[QUIET_ZONE_MODULES];
    }

    /**
     * Height of the raster in dots.
     */
    public static int heightDots() {
        // 10 × 2 + 384 = 404 rows.
        return quietDots() * 2 + WIDTH_DOTS;
    }

    /**
     * Encodes the content as a QR code of the fixed version.
     *
     * @throws WriterException when the content is too long
     */
    public static BitMatrix encode(String content) throws WriterException {
        // The limit is counted in bytes of the UPN charset, not in characters. Content over it is
        // rejected as WriterException, so printUpnQr skips the code.
        int bytes = content.getBytes(UpnQrContent.CHARSET).length;
        if (bytes > 411) {
            throw new WriterException("Vsebina UPN QR ima " + bytes + " bajtov, najve\u010d 411.");
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, UpnQrContent.CHARSET.name());
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.QR_VERSION, VERSION);
        // With no margin and size 0 × 0, the matrix is exactly 77 × 77, and raster() adds the
        // quiet zone itself.
        hints.put(EncodeHintType.MARGIN, 0);
        return new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
    }

    /**
     * Packs the content into one centred document line, escaping backslashes
     * and new lines.
     */
    public static String lineOf(String content) {
        // The centred markers make printInvoiceLine centre the line. contentOf finds the UPN
        // markers anywhere in it.
        StringBuilder line = new StringBuilder("{C{C{").append(OPEN);
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == ESCAPE) {
                line.append(ESCAPE).append(ESCAPE);
            } else if (c == '\n') {
                // Keeps the content on one line: "a", a newline, then "b" is packed as a\nb with a
                // literal backslash.
                line.append(ESCAPE).append('n');
            } else {
                line.append(c);
            }
        }
        return line.append(CLOSE).append("}C}C}").toString();
    }

    /**
     * Returns the unescaped content packed in the line, or {@code null} when the
     * line holds none.
     */
    public static String contentOf(String line) {
        if (line == null) {
            return null;
        }
        int open = line.indexOf(OPEN);
        int close = line.lastIndexOf(CLOSE);
        // No content when the closer is missing or comes before the opener. Markers with nothing
        // between them give "".
        if (open < 0 || close < open + OPEN.length()) {
            return null;
        }
        String text = line.substring(open + OPEN.length(), close);
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A trailing lone backslash is kept as is. Any other escaped character stands for
            // itself.
            if (c == ESCAPE && i + 1 < text.length()) {
                char next = text.charAt(++i);
                content.append(next == 'n' ? '\n' : next);
            } else {
                content.append(c);
            }
        }
        return content.toString();
    }

    /**
     * Draws the code into a 1-bit raster, one bit per dot, most significant bit first.
     */
    public static byte[] raster(BitMatrix matrix) {
        int[] edges = moduleEdges();
        int quiet = quietDots();
        // The zero-filled array is all white, so only black modules are drawn.
        byte[] bitmap = new byte[heightDots() * ROW_BYTES];

        for (int my = 0; my < MODULES; my++) {
            for (int mx = 0; mx < MODULES; mx++) {
                if (!matrix.get(mx, my)) {
                    continue;
                }
                // Rows are shifted down by the quiet zone. Columns are not, because the code spans
                // the whole width.
                for (int y = edges[my] + quiet; y < edges[my + 1] + quiet; y++) {
                    for (int x = edges[mx]; x < edges[mx + 1]; x++) {
                        // Dot 0 is bit 0x80 of byte 0, and dot 9 is bit 0x40 of byte 1.
                        bitmap[y * ROW_BYTES + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Tells whether the dot of the raster is black.
     */
    public static boolean isBlack(byte[] bitmap, int x, int y) {
        return (bitmap[y * ROW_BYTES + x / 8] & (0x80 >> (x % 8))) != 0;
    }
}
